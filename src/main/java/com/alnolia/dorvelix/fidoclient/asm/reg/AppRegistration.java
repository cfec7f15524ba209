package com.alnolia.dorvelix.fidoclient.asm.reg;

/**
 * One app's key IDs on an authenticator, as a GetRegistrations reply lists them.
 */
public class AppRegistration {
    private String appID;
    private String[] keyIDs;

    public String getAppID() {
        return appID;
    }

    public String[] getKeyIDs() {
        return keyIDs;
    }
}
