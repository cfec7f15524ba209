package com.ellazo.android.vo;

import android.content.Context;
import android.os.Environment;

/**
 * Where the CMP helpers keep certificates: the shared NPKI folder, or the app's own NPKI folder.
 * Both end with a separator; each issuer has its folder below (e.g. "KICA/").
 */
public class CertPath {
    public static String certpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NPKI/";

    public static String getCertpathInternal(Context context) {
        return context.getApplicationInfo().dataDir + "/NPKI/";
    }
}
