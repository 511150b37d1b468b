/*
 * Keeps the debug flag and context that every analytics backend shares, and declares the five
 * calls a backend implements. Subclasses read isDebug to gate their logging and, for Adjust, to
 * choose the environment.
 */
package com.lanrevo.sdk.analytics.base;

import android.content.Context;

import java.util.HashMap;

/**
 * A subclass is created by reflection and must declare getInstance and init(Context, HashMap).
 */
public abstract class AnalyticsBase {

    /**
     * Both start unset: debug is off and there is no context until init calls setContext.
     */
    private boolean mDebug = false;
    private Context mContext = null;

    public AnalyticsBase() {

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

    public abstract void init(Context context, HashMap<String, Object> params);

    public abstract void trackEvent(String eventToken, HashMap<String, Object> params);

    public abstract void resume();

    public abstract void pause();

    public abstract void destroy();

}
