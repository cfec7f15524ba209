package com.alnolia.dorvelix.authenticator.common.auth.utility;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the authenticator's database files to and from the external storage directory, for
 * backup and restore from the ASM manager screen.
 */
public class AndroidFileHelper {

	/** Copies dbFile to targetName in the external storage directory. */
	public static boolean exportDB(File dbFile, String targetName) {
		return copy(dbFile, new File(Environment.getExternalStorageDirectory(), targetName));
	}

	/** Copies sourceName from the external storage directory over dbFile. */
	public static boolean importDB(String sourceName, File dbFile) {
		return copy(new File(Environment.getExternalStorageDirectory(), sourceName), dbFile);
	}

	private static boolean copy(File from, File to) {
		if (from == null || !from.isFile())
			return false;
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
