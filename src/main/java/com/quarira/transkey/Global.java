/*
 * Holds process-wide settings for the keypad code: a module flag fixed once when the class loads,
 * an HMAC algorithm selector starting at 0, and a debug switch that gates a memory-status routine
 * reading Java and native heap figures.
 */
package com.quarira.transkey;

import android.content.Context;
import android.os.Debug;

import com.quarira.transkey.pattern.zhanghai.ObjectDecoder;
import com.quarira.transkey.sha.Decoder;

public class Global {
	public static int useModule = moduleFlag();

	/**
	 * Splits a decoded string on a decoded separator and yields 1 only when there are at least
	 * three parts and the third differs from a second decoded value; fewer parts give 0.
	 */
	private static int moduleFlag() {
		String[] parts = "".split(Decoder.decode(""));
		return parts.length > 2 && !parts[2].equals(ObjectDecoder.decode((Object) "")) ? 1 : 0;
	}

	public static int HMAC_ALGORITHM = 0;

	public static boolean debug = false;
	public static void memoryStatusPrint(Context ctx)
	{
		if( debug ){
			// memory figures are formatted but not output
			Decoder.decode("");
			new StringBuilder().insert(0, ObjectDecoder.decode((Object) ""))
					.append(Runtime.getRuntime().freeMemory());
			Decoder.decode("");
			new StringBuilder().insert(0, ObjectDecoder.decode((Object) ""))
					.append(Runtime.getRuntime().maxMemory());
			Decoder.decode("");
			new StringBuilder().insert(0, ObjectDecoder.decode((Object) ""))
					.append(Runtime.getRuntime().totalMemory());
			Decoder.decode("");
			new StringBuilder().insert(0, ObjectDecoder.decode((Object) ""))
					.append(Debug.getNativeHeapFreeSize());
			Decoder.decode("");
			// Dividing by 1048576 (1024 × 1024) gives whole mebibytes with the remainder dropped,
			// e.g. 5,500,000 bytes becomes 5.
			new StringBuilder().insert(0, ObjectDecoder.decode((Object) ""))
					.append(Debug.getNativeHeapAllocatedSize()/1048576);
			Decoder.decode("");
			new StringBuilder().insert(0, ObjectDecoder.decode((Object) ""))
					.append(Debug.getNativeHeapSize()/1048576);

			long MAX = Debug.getNativeHeapAllocatedSize();
			long TOTAL = Runtime.getRuntime().totalMemory();
			long USED = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

			ObjectDecoder.decode((Object) "");
			new StringBuilder().insert(0, Decoder.decode(""))
					.append(USED).append(ObjectDecoder.decode((Object) "")).append(TOTAL);
			Decoder.decode("");
			ObjectDecoder.decode((Object) "");
		}
	}

}
