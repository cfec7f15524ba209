/*
 * Eager singleton that holds the app's context and a single ZentetroEngine. getEngine returns null
 * until init runs, and the callback methods do nothing while there is no engine.
 */
package com.zentetro.sdk;

import android.content.Context;

import com.zentetro.sdk.core.ZentetroEngine;
import com.zentetro.sdk.utils.SharedPref;

/**
 * SDK 진입점: 엔진을 만들고 콜백을 엔진에 건다.
 */
public class ZentetroSDK {
    private static final ZentetroSDK INSTANCE = new ZentetroSDK();

    private Context context;
    private ZentetroEngine engine;

    public static ZentetroSDK getInstance() {
        return INSTANCE;
    }

    /**
     * Calling init again keeps the existing engine and only adds the new callback; init does not
     * call initEngine.
     */
    public void init(Context context, ZentetroEngine.Callback callback) {
        this.context = context;
        SharedPref.getInstance().init(context);
        if (engine == null) {
            engine = new ZentetroEngine(context);
        }
        if (callback != null) {
            engine.addCallBack(callback);
        }
    }

    public Context getContext() {
        return context;
    }

    public ZentetroEngine getEngine() {
        return engine;
    }

    /**
     * After clearEngine, the next init builds a new engine; addCallBack and removeCallBack calls
     * made before that are ignored.
     */
    public void clearEngine() {
        if (engine != null) {
            engine.release();
        }
        engine = null;
    }

    public void addCallBack(ZentetroEngine.Callback callback) {
        if (engine != null) engine.addCallBack(callback);
    }

    public void removeCallBack(ZentetroEngine.Callback callback) {
        if (engine != null) engine.removeCallBack(callback);
    }
}
