/*
 * Groups logging calls by severity from verbose through error. Each severity has a message-only
 * form and a form that also takes a Throwable. There is also a priority-based println form and a
 * tag-plus-throwable form, so callers can match several logging call styles.
 */
package unnamed;

/**
 * Logging entry points; every call is a no-op that returns 0.
 */
public final class Logger {

    public static int logVerbose(String tag, String msg) {
        return 0;
    }

    public static int logVerboseError(String tag, String msg, Throwable tr) {
        return 0;
    }

    public static int logDebug(String tag, String msg) {
        return 0;
    }

    public static int logDebugError(String tag, String msg, Throwable tr) {
        return 0;
    }

    public static int logInfo(String tag, String msg) {
        return 0;
    }

    public static int logInfoError(String tag, String msg, Throwable tr) {
        return 0;
    }

    public static int logWarn(String tag, String msg) {
        return 0;
    }

    public static int logWarnError(String tag, String msg, Throwable tr) {
        return 0;
    }

    public static int logError(String tag, String msg) {
        return 0;
    }

    /**
     * No argument is read, so null tag, message or throwable are all accepted.
     */
    public static int logErrorThrowable(String tag, String msg, Throwable tr) {
        return 0;
    }

    /**
     * Any int priority is accepted; it has no effect on the result.
     */
    public static int logPrintln(int priority, String tag, String msg) {
        return 0;
    }

    public static int logThrowable(String tag, Throwable tr) {
        return 0;
    }

    public static int logWtfError(String tag, String msg, Throwable tr) {
        return 0;
    }

}
