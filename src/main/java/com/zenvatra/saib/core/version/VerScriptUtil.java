/*
 * Static helpers that store, read, remove and clear string entries in one private
 * SharedPreferences file. Every method rebuilds the same file name, so all of them share one
 * store, and every write uses a synchronous commit.
 */
package com.zenvatra.saib.core.version;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;

import java.util.Map;

@Keep
public class VerScriptUtil {
    @Keep
	public static void clear(Context _context)
	{
		// Dots are stripped from the package name, so "a.b" gives the file "abVERSCRIPTUTIL"; a
		// method building the name differently would use a separate file.
		SharedPreferences.Editor obj_edit = _context.getSharedPreferences(
                _context.getPackageName().replace(".","") + "VERSCRIPTUTIL"
				, Context.MODE_PRIVATE).edit();
		if(obj_edit != null)
		{
			obj_edit.clear();
			// commit blocks until the data is written, so a read that follows sees the cleared
			// file.
			obj_edit.commit();
		}
	}

	public static Map<String, ?> getAllEntries(Context _context)
	{
		SharedPreferences prefs = _context.getSharedPreferences(
                _context.getPackageName().replace(".","") + "VERSCRIPTUTIL"
				, Context.MODE_PRIVATE);

		return prefs.getAll();
	}

	@Keep
	public static String getPrefData(Context _context, String preFix, String def){
		SharedPreferences prefs = _context.getSharedPreferences(
                _context.getPackageName().replace(".","") + "VERSCRIPTUTIL"
				, Context.MODE_PRIVATE
		);

		// Returns def when the key is absent; a non-string value stored under the key makes
		// getString throw ClassCastException.
		return prefs.getString(preFix, def);
	}

	@Keep
	public static void removePref(Context _context, String preFix){
		SharedPreferences.Editor obj_edit = _context.getSharedPreferences(
                _context.getPackageName().replace(".","") + "VERSCRIPTUTIL"
				, Context.MODE_PRIVATE).edit();
		if(obj_edit != null)
		{
			obj_edit.remove(preFix);
			obj_edit.commit();
		}
	}

	@Keep
	public static void setPrefData(Context _context, String preFix, String sData){
		SharedPreferences.Editor obj_edit = _context.getSharedPreferences(
                _context.getPackageName().replace(".","") + "VERSCRIPTUTIL"
				, Context.MODE_PRIVATE).edit();
		if(obj_edit != null)
		{
			// Replaces any earlier value stored under the same key.
			obj_edit.putString(preFix, sData);
			obj_edit.commit();
		}

	}



}
