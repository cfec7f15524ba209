/*
 * Keeps one lazily created, synchronized instance that adds a debugger flag to a JSON result
 * string.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.os.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public class DebuggerManager {
    private static DebuggerManager instance;

    public static synchronized DebuggerManager getInstance() {
        if (instance == null) {
            instance = new DebuggerManager();
        }
        return instance;
    }

    /** Adds this process's debugger state to a root check result. */
    public String checkDebugger(String info) {
        try {
            JSONObject json = new JSONObject(info);
            // The flag is stored as 1 or 0, not as a boolean, and it overwrites any "debugger" key
            // that is already there.
            json.put("debugger", Debug.isDebuggerConnected() ? 1 : 0);
            return json.toString();
        } catch (JSONException e) {
            // If info is not a JSON object, it comes back unchanged and has no debugger field.
            return info;
        }
    }
}
