// Stand-in for Firebase Crashlytics (crash reporting service, not rebuilt): keeps the calls the app makes
// and prints what it would report, one line each.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean enabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUserId(String id) {
    }

    public void log(String message) {
        if (enabled) System.out.println("crashlytics log: " + message);
    }

    public void recordException(Throwable e) {
        if (enabled) System.out.println("crashlytics exception: " + e);
    }
}
