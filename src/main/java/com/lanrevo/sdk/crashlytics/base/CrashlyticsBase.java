/*
 * Abstract base that every backend extends. It holds the debug flag and a context, and leaves
 * version reporting, init and crash forwarding to subclasses, which the manager calls in that
 * init-then-report order.
 */
package com.lanrevo.sdk.crashlytics.base;

import android.content.Context;

import java.util.HashMap;

public abstract class CrashlyticsBase {

    private boolean mDebug = false;
    private Context mContext = null;

    public CrashlyticsBase() {

    }

    public void setDebug(boolean value) {
        this.mDebug = value;
    }

    public void setContext(Context value) {
        this.mContext = value;
    }

    public boolean isDebug() {
        return this.mDebug;
    }

    public Context getContext() {
        return this.mContext;
    }

    public abstract String getSDKVersion();

    public abstract void init(Context context, HashMap<String, Object> params);

    /**
     * Called by the manager for each crash, after init has succeeded for this backend.
     */
    public abstract void SendUncaughtException(Thread thread, Throwable ex);

}
