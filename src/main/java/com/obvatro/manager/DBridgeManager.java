/*
 * Singleton that forwards the cloud-login flag query and the cloud sign-cache call unchanged to
 * DCloudCertificationManager.INSTANCE and returns its results as they are.
 */
package com.obvatro.manager;

public final class DBridgeManager {

    public static final DBridgeManager INSTANCE = new DBridgeManager();

    private DBridgeManager() {}

    public final boolean getCloudCertLoginUse() {
        return DCloudCertificationManager.INSTANCE.getCloudLoginD();
    }

    public final byte[] koscomCloudSignCache(byte[] tbsData, boolean isOnlyLogin) {
        return DCloudCertificationManager.INSTANCE.koscomCloudSignCache(tbsData, isOnlyLogin);
    }
}
