package com.obvatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.dalronia.certmanager.AndroidKeyStoreStandIn;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import mp_common.MpCommonCore;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import servers.LocalServers;

/**
 * Starts an Activity under Robolectric from a command line, prints its view tree and saves a PNG.
 * Before the Activity it installs the device key store stand-in and starts the server replacements of stubs/
 * (servers.LocalServers, the cloud service on the manifest's port); the app's start waits for its screen script.
 * Not matched by surefire's default includes, so `mvn test` skips it. Run it with
 *   mvn -q test -Dtest=ActivityLauncher [-Dlaunch.activity=com.example.proof.MainActivity]
 * or, through main() in a JVM of its own,
 *   mvn -q test-compile exec:exec@launch [-Dlaunch.activity=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ActivityLauncher.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("launch.activity", "com.obvatro.HeroMtsMainActivity");
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        AndroidKeyStoreStandIn.install();
        Context app = RuntimeEnvironment.getApplication();
        LocalServers.start(app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        long end = System.currentTimeMillis() + 60000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (activity instanceof MainActivity && MpCommonCore.replayed == null && System.currentTimeMillis() < end);

        View root = activity.getWindow().getDecorView();
        System.out.println("launched " + name);
        dump(root, 1);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("launch.png", "target/screenshots/launch.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + png.getAbsolutePath() + " " + root.getWidth() + "x" + root.getHeight());
    }

    private static void dump(View v, int depth) {
        String id = (v.getId() >>> 24) == 0x7f || (v.getId() >>> 24) == 0x01 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println("  ".repeat(depth) + v.getClass().getSimpleName() + id + text
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1);
            }
        }
    }
}
