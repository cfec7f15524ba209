// Stand-in for the page engine libmp_common.so (a whole engine, not rebuilt). The C natives in
// stubs/native/mp_common hand each DCoreInterface call to the static method of the same name here.
// It keeps the DNativeInterface it is handed, answers checkDefaultFiles() by unpacking the assets' chartdata.zip
// into <dir>/mapData/ (through the app's unZipAssetsFileThread) and then endCheckDefaultFiles("END"),
// and on startApp() replays a screen script (JSON; path from the system property mp_common.script,
// default stubs/mp_common/start.json) as calls through DNativeInterface's own methods. What the app sends
// back (sendEvent, callCoreMethod, receivedCoreNoti, setViewLinkData, onRotationFinished) it prints, one line each.
//
// Script: {"steps":[ step, ... ]}, each step one of
//   {"new":"DButton","as":"ok"}           creates a component (com.obvatro.component.<name> or a full name)
//   {"call":"setCompAttributes","args":["@ok",{"attributes":{...}},1,1]}
//                                        calls that DNativeInterface method; "@name" is a created object,
//                                        a JSON object/array is passed as its text (or bytes for byte[])
//   {"on":"@body","call":"addComponent","args":["@ok"]}
//                                        calls that component's own method, as the engine puts a child
//                                        in its parent layout
//   {"after":"NOTI_CERT_ISSUE"}         the steps after it run once the app sends back a line holding that text
//   {"wait":1000}                        waits that many milliseconds (for work the app does on a thread of its own)
// "${name}" in the script is the system property of that name (the server addresses of servers.LocalServers).
// A manager call (callNativeMethodWithClassName) that returns a value prints it: "mp_common result <class>.<method> <value>".
package mp_common;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.obvatro.interfaces.DFunctionResult;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MpCommonCore {
    static Object platform;
    static String dirPath = "";
    static int crntViewId = 0;
    static final Map<String, Object> objects = new HashMap<>();
    /** What the app sent back, one line each as printed; the script last replayed. */
    public static final List<String> sent = new CopyOnWriteArrayList<>();
    public static volatile String replayed;
    /** The text an "after" step waits for, and the steps that then run. */
    static volatile String awaited;
    static Runnable rest;

    private MpCommonCore() {
    }

    public static void setMobilePlatformNative(Object nativeInterface) {
        platform = nativeInterface;
    }

    public static void setDirPath(String path) {
        dirPath = path == null ? "" : path;
    }

    public static void checkDefaultFiles() {
        new File(getContentsPath()).mkdirs();
        // the app's default files that the engine unpacks: the chart's indicator files into its map folder
        try {
            Thread unzip = (Thread) platform.getClass().getMethod("unZipAssetsFileThread", String.class, String.class, kotlin.jvm.functions.Function1.class)
                    .invoke(platform, "chartdata.zip", dirPath + "/mapData/", (kotlin.jvm.functions.Function1<Integer, kotlin.Unit>) p -> kotlin.Unit.INSTANCE);
            unzip.start();
            unzip.join();
        } catch (ReflectiveOperationException | InterruptedException e) {
            System.out.println("mp_common checkDefaultFiles: " + e);
        }
        invoke("endCheckDefaultFiles", new JSONArray().put("END"));
    }

    public static void initPlatformCore() {
    }

    public static void startApp() {
        replay(System.getProperty("mp_common.script", "stubs/mp_common/start.json"));
    }

    public static void reloadScreen(boolean clear, String path) {
        replay(path != null && !path.isEmpty() ? path : System.getProperty("mp_common.script", "stubs/mp_common/start.json"));
    }

    public static String getContentsPath() {
        return dirPath + "/contents";
    }

    public static String getThemePath() {
        return getContentsPath() + "/theme";
    }

    public static int getMapId(int localId) {
        return localId;
    }

    public static int getCrntViewId() {
        return crntViewId;
    }

    public static String getUserId() {
        return "";
    }

    public static boolean isDevMode() {
        return false;
    }

    public static String getDataString(String data, String col, String key) {
        return null;
    }

    public static String getIdData(String domain, String id) {
        return null;
    }

    public static String getPlainIdData(String domain, String id) {
        return null;
    }

    public static void sendEvent(int event, int title, int data, String str) {
        print("mp_common sendEvent " + event + " " + title + " " + data + " " + str);
    }

    public static void callCoreMethod(int uiKind, int scrNo, String name, String value) {
        print("mp_common callCoreMethod " + uiKind + " " + scrNo + " " + name + " " + value);
    }

    public static void receivedCoreNoti(int serviceId, int msgId, byte[] data) {
        print("mp_common receivedCoreNoti " + serviceId + " " + msgId + " " + (data == null ? 0 : data.length));
    }

    public static void setViewLinkData(int uiKind, String data) {
        print("mp_common setViewLinkData " + uiKind + " " + data);
    }

    public static void onRotationFinished() {
        print("mp_common onRotationFinished");
    }

    public static void onExtendViewVisible(boolean visible) {
    }

    public static void clearJsCache() {
    }

    public static void saveDataFile() {
    }

    public static void deletePlatformCore() {
        objects.clear();
    }

    static void print(String line) {
        sent.add(line);
        System.out.println(line);
        String text = awaited;
        if (text != null && line.contains(text)) {
            awaited = null;
            rest.run();
        }
    }

    /** The component the script created under that name. */
    public static Object get(String name) {
        return objects.get(name);
    }

    /** Replays the script at path; a missing or unreadable script builds nothing. */
    static void replay(String path) {
        awaited = null;
        try {
            String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\\$\\{([\\w.]+)}").matcher(text);
            StringBuilder script = new StringBuilder();
            while (m.find()) m.appendReplacement(script, Matcher.quoteReplacement(System.getProperty(m.group(1), m.group())));
            replay(path, new JSONObject(m.appendTail(script).toString()).getJSONArray("steps"), 0);
        } catch (Exception e) {
            System.out.println("mp_common script " + path + ": " + e);
            replayed = path;
        }
    }

    static void replay(String path, JSONArray steps, int from) {
        try {
            for (int i = from; i < steps.length(); i++) {
                JSONObject step = steps.getJSONObject(i);
                if (step.has("after")) {
                    int next = i + 1;
                    rest = () -> replay(path, steps, next);
                    awaited = step.getString("after");
                    return;
                } else if (step.has("wait")) {
                    Thread.sleep(step.getLong("wait"));
                } else if (step.has("new")) {
                    String name = step.getString("new");
                    Class<?> cls = Class.forName(name.contains(".") ? name : "com.obvatro.component." + name);
                    objects.put(step.getString("as"), cls.getConstructor().newInstance());
                } else if (step.has("on")) {
                    Object target = convert(step.getString("on"), Object.class);
                    invoke(target, step.getString("call"), step.optJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args"));
                } else {
                    if ("setCrntViewId".equals(step.getString("call"))) crntViewId = step.getJSONArray("args").getInt(0);
                    JSONArray args = step.optJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
                    Object result = invoke(step.getString("call"), args);
                    if (step.getString("call").equals("callNativeMethodWithClassName") && result instanceof DFunctionResult
                            && ((DFunctionResult) result).getResultType() != 0) {
                        print("mp_common result " + args.get(1) + "." + args.get(2) + " " + resultText((DFunctionResult) result));
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("mp_common script " + path + ": " + e);
        }
        replayed = path;
    }

    static String resultText(DFunctionResult r) {
        switch (r.getResultType()) {
            case 1: return String.valueOf(r.getResultInt());
            case 2: return String.valueOf(r.getResultFloat());
            case 3: return String.valueOf(r.getResultBool());
            case 4: return r.getResultString();
            case 5: return Arrays.toString(r.getResultStringArray());
            default: return Arrays.deepToString(r.getResultStringArrayArray().toArray());
        }
    }

    /** Calls the DNativeInterface method of that name and argument count, converting each argument. */
    static Object invoke(String name, JSONArray args) {
        return invoke(platform, name, args);
    }

    static Object invoke(Object target, String name, JSONArray args) {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length()) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) values[i] = convert(args.opt(i), types[i]);
            try {
                return m.invoke(target, values);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name + ": " + (e.getCause() != null ? e.getCause() : e), e);
            }
        }
        throw new IllegalArgumentException("no method " + name + "/" + args.length());
    }

    static Object convert(Object v, Class<?> type) {
        if (v instanceof String && ((String) v).startsWith("@")) return objects.get(((String) v).substring(1));
        if (type == byte[].class) return String.valueOf(v).getBytes(StandardCharsets.UTF_8);
        if (type == String.class) return v == JSONObject.NULL ? null : String.valueOf(v);
        if (type == int.class) return ((Number) v).intValue();
        if (type == long.class) return ((Number) v).longValue();
        if (type == float.class) return ((Number) v).floatValue();
        if (type == double.class) return ((Number) v).doubleValue();
        if (type == boolean.class) return (Boolean) v;
        if (type == Object[].class && v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            Object[] out = new Object[a.length()];
            for (int i = 0; i < out.length; i++) out[i] = convert(a.opt(i), Object.class);
            return out;
        }
        return v;
    }
}
