/*
 * Wraps the Tencent Bugly crash reporter behind the shared CrashlyticsBase interface as a lazily
 * created singleton. init reads an enable flag and an app id from the parameter map, then posts
 * Bugly's start-up to the UI thread with the application context. SendUncaughtException hands a
 * thread and throwable to Bugly as a caught exception. Failures inside either method are
 * swallowed, and they are logged only when debug is on.
 */
package com.lanrevo.sdk.crashlytics.bugly;

import android.content.Context;
import android.util.Log;

import com.lanrevo.sdk.crashlytics.base.CrashlyticsBase;
import com.lanrevo.sdk.tools.ActivityUtil;
import com.lanrevo.sdk.tools.ContextUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;

public class ShareCrashlyticsBugly extends CrashlyticsBase {

    private final String	TAG = "ShareCrashlyticsBugly";
    private static ShareCrashlyticsBugly mInstance = null;

    private ShareCrashlyticsBugly() {
    }

    /**
     * Get instance of the singleton.
     * @return a ShareCrashlyticsBugly instance
     */
    public static ShareCrashlyticsBugly getInstance() {
        // Double-checked locking: the unlocked test skips the lock once the instance exists, and
        // the second test inside the lock stops two racing first callers from each building one.
        if (null == mInstance) {
            synchronized(ShareCrashlyticsBugly.class) {
                if (null == mInstance) {
                    mInstance = new ShareCrashlyticsBugly();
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
        // A null map returns before setContext, so any context stored by an earlier call stays in
        // place.
        if (null == params) {
            if (isDebug()) {
                Log.e(TAG, "init, parameters is null");
            }
            return;
        }

        setContext(context);

        try {
            // Only the exact string "0" disables; any other value lets init go on. A key mapped to
            // null throws on toString and lands in the catch below.
            if (params.containsKey("Enabled")) {
                String enabled = params.get("Enabled").toString();
                if (enabled.equals("0")) {
                    return;
                }
            }

            String appId = "";
            // "app_id" wins when both keys are present; with neither, appId stays empty and only
            // the debug log below runs.
            if (params.containsKey("app_id")) {
                appId = params.get("app_id").toString();
            }
            else if (params.containsKey("AppId")) {
                appId = params.get("AppId").toString();
            }

            if (null != appId && !appId.isEmpty()) {
                // Copied into a final local because appId is reassigned above, and the anonymous
                // Runnable can only capture a variable that never changes.
                final String realAppId = appId;

                ActivityUtil.getInstance().runTaskOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Bugly gets the application context from ContextUtil, not the context
                        // argument.
                        Context realContext = ContextUtil.getApplicationContext();
                        CrashReport.initCrashReport(realContext, realAppId, isDebug());
                    }
                });
            }
            else {
                if (isDebug()) {
                    Log.e(TAG, "init, appId is null");
                }
            }

            // Runs on the calling thread with the passed context, so it may take effect before the
            // posted initCrashReport does.
            if (isDebug()) {
                CrashReport.setIsDevelopmentDevice(context, true);
            }
        }
        catch (Exception e) {
            if (isDebug()) {
                Log.e(TAG, "init, Exception" + e.toString());
            }
        }
    }

    @Override
    public void SendUncaughtException(Thread t, Throwable e) {
        if (null == t || null == e) {
            return;
        }

        try {
            // Bugly takes the throwable first, then the thread.
            CrashReport.postCatchedException(e, t);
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
