/*
 * Keeps one app-wide controller that forwards start, stop, permission, root-check and threat-scan
 * requests to the ContentProviderManager singleton and returns its codes. The licence from a
 * successful phase-1 start is remembered, so isV3MobileRunning can compare callers against it. The
 * option of the last root check started is kept for getRootcheckScope. There are four listener
 * lists: registration drops nulls and duplicates, and the getters hand out copies.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telsarix.v3mobileplus.contentprovider.ContentProviderConst;
import com.telsarix.v3mobileplus.contentprovider.ContentProviderManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's handle on the V3 app: every command goes through {@link ContentProviderManager} to the
 * V3 app's content provider, and the results come back to the registered listeners.
 */
public class V3MobilePlusCtl {
    private static V3MobilePlusCtl instance;

    private final Context mCtx;
    private final Utils utils = new Utils();
    private final ArrayList<V3MobilePlusResultListener> resultListeners = new ArrayList<>();
    private final ArrayList<V3MobilePlusMalwareDetectListener> malwareListeners = new ArrayList<>();
    private final ArrayList<V3MobilePlusRootCheckResultListener> rootCheckListeners = new ArrayList<>();
    private final ArrayList<V3MobilePlusThreatAppListener> threatAppListeners = new ArrayList<>();
    private String runningLicense;
    private int rootcheckScope;

    private V3MobilePlusCtl(Context ctx) {
        // The application context is kept when there is one, so this long-lived singleton does not
        // hold the caller's own context.
        mCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static synchronized V3MobilePlusCtl getInstance(Context ctx) {
        if (instance == null) {
            instance = new V3MobilePlusCtl(ctx);
        }
        return instance;
    }

    /**
     * Looked up on every call rather than stored in a field.
     */
    private ContentProviderManager manager() {
        return ContentProviderManager.getInstance(mCtx);
    }

    /** phase 1 starts the real-time check with the licence, phase 2 stops it. */
    public int RmCtlV3MobilePlus(int phase, String license) {
        // Any phase other than 1 is treated as a stop: phase 2 and phase 0 both finish the
        // provider and return 0.
        if (phase == 1) {
            int ret = manager().requestTryContentProvider(license, phase, new Bundle(), null);
            // Only a zero result records the licence; a failed start leaves the earlier licence in
            // place.
            if (ret == 0) {
                runningLicense = license;
            }
            return ret;
        }
        // The finish request's result is ignored; the state is then marked not running and the
        // licence is cleared, so isV3MobileRunning returns false for every licence.
        manager().requestTryFinishContentProvider(license, phase);
        manager().setContentProvider(false);
        runningLicense = null;
        return 0;
    }

    public boolean isV3MobileRunning(String license) {
        // Both must hold: the provider reports running, and the licence equals the one from the
        // last successful start; a null licence gives false.
        return manager().isContentProvider() && license != null && license.equals(runningLicense);
    }

    public int startProductMarketInstaller() {
        // Opens the store page for the V3 package through a market: URI; FLAG_ACTIVITY_NEW_TASK is
        // needed because mCtx is normally the application context, not an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Utils.V3_PACKAGE_NAME));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mCtx.startActivity(intent);
            return 0;
        } catch (ActivityNotFoundException e) {
            // Returns -1 when no app on the device handles market: links.
            return -1;
        }
    }

    /** The V3 app's version and state, or null when it is not installed. */
    public String getDeviceInfo() {
        try {
            PackageInfo info = mCtx.getPackageManager().getPackageInfo(Utils.V3_PACKAGE_NAME, 0);
            JSONObject json = new JSONObject();
            // ret is the string "0", not a number, and running comes from the provider state only,
            // not from the licence check.
            json.put("ret", "0");
            json.put("version", info.versionName);
            json.put("running", manager().isContentProvider());
            return json.toString();
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            // Returns null both when the package is missing and when building the JSON fails.
            return null;
        }
    }

    public int checkRootCheckerPermission() {
        return manager().checkRootCheckerPermissionWithCp();
    }

    public int requestRootCheckerPermission() {
        return manager().requestRootCheckerPermissionWithCp();
    }

    public int startRootcheck(int option) {
        // 112 means the V3 package is not installed; nothing is started and rootcheckScope keeps
        // its old value.
        if (utils.isV3MPLowerVersion(mCtx)) {
            return 112;
        }
        // Stored before the request, so getRootcheckScope gives the option of the latest check
        // that passed the install test.
        rootcheckScope = option;
        manager().startRootCheckWithCp(option);
        return 0;
    }

    public int getRootcheckScope() {
        return rootcheckScope;
    }

    public int startThreatAppScan(int option) {
        // The type constant selects the threat-app scan; option is passed through unchanged, and
        // the manager's code is returned as it is.
        return manager().startThreatAppScanWithCP(ContentProviderConst.TYPE_THREATAPPSCAN, option);
    }

    /** Whether TeamViewer hosts are left out of the check: they are not. */
    public boolean getTeamViewerHostExclude() {
        return false;
    }

    /** Integrity is confirmed by the TDS server from an auth token; without one nothing is sent. */
    public void requestIntegrityCheck() {
    }

    public void removeSecureViewOnMainThread() {
        // Posted to the main looper, so the id is set later on the UI thread, and this method
        // returns before that happens.
        new Handler(Looper.getMainLooper()).post(() -> SecureViewController.getInstance(mCtx).setDeviceId(-999));
    }

    public void registerResultListener(V3MobilePlusResultListener l) { add(resultListeners, l); }
    /**
     * Removing a listener that is not registered, or a null one, changes nothing.
     */
    public void unRegisterResultListener(V3MobilePlusResultListener l) { resultListeners.remove(l); }
    public void registerMalwareDetectListener(V3MobilePlusMalwareDetectListener l) { add(malwareListeners, l); }
    public void unRegisterMalwareDetectListener(V3MobilePlusMalwareDetectListener l) { malwareListeners.remove(l); }
    public void registerRootCheckResultListener(V3MobilePlusRootCheckResultListener l) { add(rootCheckListeners, l); }
    public void unRegisterRootCheckResultListener(V3MobilePlusRootCheckResultListener l) { rootCheckListeners.remove(l); }
    public void registerThreatAppListener(V3MobilePlusThreatAppListener l) { add(threatAppListeners, l); }
    public void unRegisterThreatAppListener(V3MobilePlusThreatAppListener l) { threatAppListeners.remove(l); }

    /**
     * Ignores null and listeners already present by equals, so each listener is held at most once
     * even if it registers twice.
     */
    private static <T> void add(ArrayList<T> list, T l) {
        if (l != null && !list.contains(l)) {
            list.add(l);
        }
    }

    /**
     * Each call returns a new copy, so changing the returned list leaves the registered listeners
     * as they are.
     */
    public ArrayList<V3MobilePlusResultListener> getV3MobilePlusResultListener() { return new ArrayList<>(resultListeners); }
    public ArrayList<V3MobilePlusMalwareDetectListener> getV3MobilePlusMalwareDetectListener() { return new ArrayList<>(malwareListeners); }
    public ArrayList<V3MobilePlusRootCheckResultListener> getV3MobilePlusRootCheckResultListener() { return new ArrayList<>(rootCheckListeners); }
    public ArrayList<V3MobilePlusThreatAppListener> getV3MobilePlusThreatAppListener() { return new ArrayList<>(threatAppListeners); }
}
