/*
 * Sends crashes to Firebase Crashlytics. init switches collection on unless the params set Enabled
 * to "0". SendUncaughtException records each throwable it is given as a non-fatal report. The
 * debug flag only decides whether this class logs its own errors.
 */
package com.lanrevo.sdk.crashlytics.firebase;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanrevo.sdk.crashlytics.base.CrashlyticsBase;

import java.util.HashMap;

/**
 * Crash reporter backed by FirebaseCrashlytics. It is a lazily created singleton that is
 * configured through init.
 */
public class ShareCrashlyticsFirebase extends CrashlyticsBase {

    private final String	TAG = "ShareCrashlyticsFirebase";
    private static ShareCrashlyticsFirebase mInstance = null;

    private ShareCrashlyticsFirebase() {
    }

    /**
     * Get instance of the singleton.
     * @return a ShareCrashlyticsFirebase instance
     */
    public static ShareCrashlyticsFirebase getInstance() {
        if (null == mInstance) {
            synchronized(ShareCrashlyticsFirebase.class) {
                if (null == mInstance) {
                    mInstance = new ShareCrashlyticsFirebase();
                }
            }
        }
        return mInstance;
    }

    /**
     * Initialization method.
     * @param context application context.
     * @param params dictionary parameters.
     */
    @Override
    public void init(Context context, HashMap<String, Object> params) {
        // A null map returns before setContext and leaves collection untouched.
        if (null == params) {
            if (isDebug()) {
                Log.e(TAG, "init, parameters is null");
            }
            return;
        }

        setContext(context);

        try {
            // Only the exact string "0" disables reporting.
            if (params.containsKey("Enabled")) {
                // A null Enabled value throws here, and the catch skips enabling collection.
                String enabled = params.get("Enabled").toString();
                if (enabled.equals("0")) {
                    return;
                }
            }

            // Collection is only ever switched on here. An Enabled of "0" returns without touching
            // the setting, so whatever Firebase already had stays in force.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }
        catch (Exception e) {
            if (isDebug()) {
                Log.e(TAG, "init, Exception" + e.toString());
            }
        }
    }

    @Override
    public void SendUncaughtException(Thread t, Throwable e) {
        // A null throwable is dropped, and the thread argument is not passed to Firebase.
        if (null == e) {
            return;
        }

        try {
            // An Exception from the Firebase call is caught and logged only in debug.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        catch (Exception ex) {
            if (isDebug()) {
                Log.e(TAG, "SendUncaughtException, Exception" + ex.toString());
            }
        }
    }

    @Override
    public String getSDKVersion() {
        return "";
    }
}
