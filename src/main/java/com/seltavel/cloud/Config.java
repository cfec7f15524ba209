package com.seltavel.cloud;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Cloud service settings. Client.init reads them from the application's manifest meta-data
 * ("Cloud NPKI Server Host", "Cloud NPKI Server Port", "Cloud NPKI Api Key", "Cloud NPKI Site Code").
 */
public class Config {
    private static final Config instance = new Config();

    public String host = "127.0.0.1";
    public int port = 9480;
    public String apiKey = "";
    public String siteCode = "";
    public String protocolVersion = "1.1.0";
    public int timeoutMillis = 30000;

    public static Config getInstance() {
        return instance;
    }

    void load(Context context) throws PackageManager.NameNotFoundException {
        Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        if (meta == null) return;
        host = meta.getString("Cloud NPKI Server Host", host);
        port = meta.getInt("Cloud NPKI Server Port", port);
        apiKey = meta.getString("Cloud NPKI Api Key", apiKey);
        siteCode = meta.getString("Cloud NPKI Site Code", siteCode);
    }
}
