/*
 * Static helpers for the keypad: converting a map to pairs, dp and pixel conversion, hex encoding,
 * vibration, parsing a text size, and keeping integer lists in SharedPreferences. A list is stored
 * as one string in which each number is followed by a separator, and it is read back by splitting
 * with StringTokenizer. The dummy symbol list is saved together with an int, and
 * loadDummySymbolIndexList returns the saved indexes only when the caller passes a matching value.
 * Preference file names, keys, separators and size suffixes all come from decode calls.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.TypedValue;
import android.widget.EditText;

import com.quarira.transkey.sha.Decoder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Utils {

    /**
     * Map 객체를 int[][] 로 변환 key: [][0], value: [][1]
     */
    public static int[][] convertMapToArray(LinkedHashMap<Integer, Integer> map) {
        // A null map yields an empty array rather than null.
        if (map == null) {
            return new int[0][0];
        }
        int[][] array = new int[map.size()][2];
        int index = 0;
        // LinkedHashMap iterates in insertion order, so row i holds the i-th inserted entry; for
        // example {3=7, 1=2} becomes [[3,7],[1,2]]. A null key or value throws on unboxing.
        for (Map.Entry<Integer, Integer> item : map.entrySet()) {
            array[index][0] = item.getKey();
            array[index++][1] = item.getValue();
        }
        return array;
    }


    @SuppressLint("ApplySharedPref")
    public static void saveIntPrefs(String key, Context context, int value) {
        SharedPreferences.Editor settings = context.getSharedPreferences(LogTags.decode(""), Context.MODE_PRIVATE).edit();
        settings.putInt(key, value);
        // commit writes synchronously, which is why the ApplySharedPref lint warning is
        // suppressed.
        settings.commit();
    }

    /**
     * dp 값을 pixel 값으로 변환
     */
    public static float convertDpToPixel(float dpValue, Context context) {
        // densityDpi divided by the 160 dpi baseline gives the scale; at 480 dpi the scale is 3.0,
        // so 10 dp becomes 30 px.
        float p = context.getResources().getDisplayMetrics().densityDpi / 160.0F;
        return dpValue * p;
    }


    public static void saveDummyTextIndexList(Context context, List<Integer> itemList) {
        saveIntListPrefs(LogTags.decode(""), context, itemList);
    }

    public static float convertPixelsToDp(float px, Context context) {
        float p = context.getResources().getDisplayMetrics().densityDpi / 160.0F;
        // This is the inverse of convertDpToPixel: 30 px at 480 dpi gives 10 dp.
        return px / p;
    }

    public static byte[] hexToByteArray(String hex) {
        // Null or empty input returns null, not an empty array.
        if ((hex == null) || (hex.length() == 0)) {
            return null;
        }

        // Two hex characters make one byte, and with an odd length the last character is ignored;
        // for example "0aff" gives {10, -1}. Non-hex characters throw NumberFormatException.
        byte[] ba = new byte[hex.length() / 2];
        for (int i = 0; i < ba.length; i++) {
            ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return ba;
    }

    public static ArrayList<Integer> loadDummyNumberIndexList(Context context) {
        ArrayList<Integer> list = readIntArrayPrefs(Decoder.decode(""), context);
        if (list == null)
            list = new ArrayList<>();
        return list;
    }

    public static ArrayList<Integer> readIntArrayPrefs(String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LogTags.decode(""), Context.MODE_PRIVATE);
        // A missing key yields "", which has no tokens and so gives an empty list. A token that is
        // not an int throws NumberFormatException.
        String savedString = prefs.getString(key, "");
        StringTokenizer st = new StringTokenizer(savedString, Decoder.decode(""));
        ArrayList<Integer> savedList = new ArrayList<>();
        while (st.hasMoreTokens()) {
            savedList.add(Integer.parseInt(st.nextToken()));
        }
        return savedList;
    }

    public static ArrayList<Integer> loadDummySymbolIndexList(Context context, int rand) {
        ArrayList<Integer> list = null;
        // readIntPref returns -1 when nothing is stored, so before any save only a rand of -1
        // matches; any mismatch returns an empty list.
        if (rand == readIntPref(Decoder.decode(""), context))
            list = readIntArrayPrefs(LogTags.decode(""), context);

        if (list == null)
            list = new ArrayList<>();
        return list;
    }

    public static void saveIntListPrefs(String key, Context context, List<Integer> itemList) {
        SharedPreferences prefs = context.getSharedPreferences(Decoder.decode(""), Context.MODE_PRIVATE);
        String saveString = "";
        // Each item is followed by a separator, and StringTokenizer skips empty tokens on read, so
        // the trailing separator adds no entry.
        for (Integer item : itemList)
            saveString = saveString + item + LogTags.decode("");

        prefs.edit();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, saveString);
        // commit blocks until the write is finished.
        edit.commit();
    }

    public static ArrayList<Integer> loadDummyTextIndexList(Context context) {
        ArrayList<Integer> list = readIntArrayPrefs(LogTags.decode(""), context);

        if (list == null)
            list = new ArrayList<>();
        return list;
    }

    public static String byteArrayToHex(byte[] bytes) {
        // Null or empty input returns null.
        if ((bytes == null) || (bytes.length == 0)) {
            return null;
        }

        StringBuffer hexString = new StringBuffer(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a signed byte into 0..255, so byte -1 gives "ff". Keeping
            // the last two characters of the prefixed string fixes the width of each byte at two
            // characters.
            String hexNumber = Decoder.decode("") + Integer.toHexString(0xFF & bytes[i]);
            hexString.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return hexString.toString();
    }

    public static void saveDummyNumberIndexList(Context context, List<Integer> itemList) {
        saveIntListPrefs(Decoder.decode(""), context, itemList);
    }

    public static void saveDummySymbolIndexList(Context context, List<Integer> itemList, int rand) {
        saveIntListPrefs(Decoder.decode(""), context, itemList);
        // The stored rand is the value that loadDummySymbolIndexList compares before returning
        // this list.
        saveIntPrefs(LogTags.decode(""), context, rand);
    }

    public static byte[] copyOfRange(byte[] src, int start, int end) {
        // Copies src from start inclusive to end exclusive; for example start 2 and end 5 give 3
        // bytes. end below start throws on the negative array size.
        int len = end - start;
        byte[] dest = new byte[len];
        System.arraycopy(src, start, dest, 0, len);
        return dest;
    }

    private static int readIntPref(String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Decoder.decode(""), Context.MODE_PRIVATE);
        // -1 is returned when the key has never been saved.
        return prefs.getInt(key, -1);
    }

    /**
     * vibrate device
     *
     * @param vibrateLevel  Intensity of vibration. should between -1(min) and 255(max)
     * @param vibrateLength How long in ms? [>= 0]
     */
    public static void vibrate(Context context, int vibrateLevel, int vibrateLength) {
        // The level is clamped to [-1, 255] and the length to at least 0, so a level of 300
        // becomes 255. On API 26 and later, -1 is VibrationEffect.DEFAULT_AMPLITUDE.
        if (vibrateLevel < -1) vibrateLevel = -1;
        if (vibrateLevel > 255) vibrateLevel = 255;
        if (vibrateLength < 0) vibrateLength = 0;

        Vibrator vibrator = (Vibrator) context.getSystemService(LogTags.decode(""));
        if (vibrator == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // createOneShot rejects a zero duration or an amplitude of 0, so those cases do not
            // vibrate.
            if (vibrateLevel != 0 && vibrateLength > 0)
                vibrator.vibrate(VibrationEffect.createOneShot(vibrateLength, vibrateLevel));
        } else {
            // Before API 26 only the length is used.
            vibrator.vibrate(vibrateLength);
        }
    }

    public static void setTextSizeFromString(EditText editText, String value) {
        if (editText == null) {
            return;
        }
        if (value != null) {
            // Lowercasing makes the suffix checks case-insensitive.
            value = value.toLowerCase();
            int valLength = value.length();
            int unit;
            if (value.endsWith(Decoder.decode(""))) {
                // The number ends where the decoded marker first occurs, and the size is taken in
                // pixels.
                valLength = value.indexOf(LogTags.decode(""));
                unit = TypedValue.COMPLEX_UNIT_PX;
            } else if (value.endsWith(Decoder.decode(""))) {
                valLength = value.indexOf(LogTags.decode(""));
                unit = TypedValue.COMPLEX_UNIT_DIP;
            } else {
                // Without either earlier suffix the unit is sp, and the whole string is parsed
                // unless the third suffix is present.
                unit = TypedValue.COMPLEX_UNIT_SP;
                if (value.endsWith(Decoder.decode(""))) {
                    valLength = value.indexOf(LogTags.decode(""));
                }
            }

            // A non-numeric number throws NumberFormatException, and a size of zero or below
            // leaves the text size unchanged.
            float newTextSize = Float.parseFloat(value.substring(0, valLength));
            if (newTextSize > 0) {
                editText.setTextSize(unit, newTextSize);
            }
        }
    }
}
