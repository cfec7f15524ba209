/*
 * Keeps one id per installation: the singleton starts with a random UUID, and load swaps it for
 * the id saved in the "seltavel_cloud" preferences, or stores it when none is saved yet.
 */
package com.seltavel.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** This installation's id, kept in the app's preferences. */
public class DeviceIdentity {
    private static final DeviceIdentity instance = new DeviceIdentity();
    private String uuid = UUID.randomUUID().toString();

    public static DeviceIdentity getInstance() {
        return instance;
    }

    void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("seltavel_cloud", Context.MODE_PRIVATE);
        String saved = prefs.getString("uuid", null);
        // On first run the random id becomes the stored one; getUuid called before load returns an
        // id not yet stored.
        if (saved == null) prefs.edit().putString("uuid", uuid).apply();
        else uuid = saved;
    }

    public String getUuid() {
        return uuid;
    }
}
