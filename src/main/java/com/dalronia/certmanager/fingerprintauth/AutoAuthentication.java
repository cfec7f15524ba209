/*
 * Keeps a time window after an operation runs, inside which fingerprint authentication is skipped.
 * execute() stamps the current time and then runs the wrapped executor. authenticate() reports
 * success at once while getRemainingTime() is positive, and otherwise defers to the wrapped
 * authenticator. setExecutor must be called before execute().
 */
package com.dalronia.certmanager.fingerprintauth;

import android.hardware.fingerprint.FingerprintManager;

class AutoAuthentication implements Executor, Authenticator {

    private static final int MAX_INTERVAL = 86400;

    private Authenticator authenticator;

    private long lastExecutedTime;
    private int interval; /* sec 단위 */

    private Executor executor;

    public AutoAuthentication() {
        lastExecutedTime = 0;
        interval = 0;
    }

    public AutoAuthentication(Authenticator authenticator) {
        this.authenticator = authenticator;
        lastExecutedTime = 0;
        interval = 0;
    }

    public void setInterval(int interval) {
        if (interval < 0) throw new IllegalArgumentException();
        // Values above 86400 seconds are clamped, so 100000 becomes 86400; negative values throw.
        this.interval = interval > MAX_INTERVAL ? MAX_INTERVAL :interval;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    private boolean isAuthenticated() {
        if (getRemainingTime() > 0) return true;
        else return false;
    }

    /**
     * 인증허용시간 잔여시간 System.currentTimeMillis 기준
     * @return 잔여 시간(밀리세컨드), 남은 시간이 없으면 -1
     */
    public long getRemainingTime() {
        long interval_ = interval * 1000;
        // With interval 60 and the last run 20 s ago, 60000 - 20000 = 40000 ms remain; before any
        // run lastExecutedTime is 0, so the result is negative and becomes -1.
        long time = interval_ - (System.currentTimeMillis() - lastExecutedTime);
        time = time > 0 ? time : -1;
        return time;
    }

    @Override
    public FingerprintCertManager.ExecutionResult execute() {
        // The stamp is taken before the executor runs, so the window opens even if execution
        // throws.
        lastExecutedTime = System.currentTimeMillis();
        return executor.execute();
    }

    @Override
    public void authenticate(FingerprintManager.AuthenticationCallback callback) {
        // Inside the window the callback gets a null AuthenticationResult and no prompt is shown.
        if (isAuthenticated()) callback.onAuthenticationSucceeded(null);
        else authenticator.authenticate(callback);
    }
}
