/*
 * Holds option values filled in through its nested Builder and reads them back through getters, or
 * all at once as one JSON object from toString.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionsElement {
    private boolean excludeDeletedApps;
    private boolean excludeExceptionsApps;
    private int timeout;
    private int rootCheckScope;

    public boolean isExcludeDeletedApps() { return excludeDeletedApps; }
    public boolean isExcludeExceptionsApps() { return excludeExceptionsApps; }
    public int getTimeout() { return timeout; }
    public int getRootCheckScope() { return rootCheckScope; }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("excludeDeletedApps", excludeDeletedApps);
            json.put("excludeExceptionsApps", excludeExceptionsApps);
            json.put("timeout", timeout);
            json.put("rootCheckScope", rootCheckScope);
        } catch (JSONException e) {
            // The keys are constants and the values are booleans or ints, so put should not fail
            // here; a JSONException is wrapped in an unchecked error rather than declared.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    public static class Builder {
        /**
         * Each builder has exactly one element, and build returns that same object every time, so
         * setters called after build still change an element already handed out.
         */
        private final OptionsElement element = new OptionsElement();

        /**
         * The context is not used.
         */
        public Builder(Context ctx) {
        }

        public Builder setExcludeDeletedApps(boolean value) { element.excludeDeletedApps = value; return this; }
        public Builder setExcludeExceptionApps(boolean value) { element.excludeExceptionsApps = value; return this; }
        public Builder setTimeOut(int value) { element.timeout = value; return this; }
        public Builder setRootCheckScope(int value) { element.rootCheckScope = value; return this; }

        public OptionsElement build() {
            return element;
        }
    }
}
