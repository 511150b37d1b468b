/*
 * Plugs the in-house ExceptionHandler into the shared CrashlyticsBase interface as a lazily
 * created singleton. init reads the same enable flag and app id keys as the Bugly provider. When
 * an id is present, it posts ExceptionHandler.install with the application context to the UI
 * thread; the id itself is only checked for being non-empty. setDebug keeps the handler's debug
 * flag in step with this class, and the static Uninstall turns saving off.
 */
package com.lanrevo.sdk.crashlytics.lanrevo;

import android.content.Context;
import android.util.Log;

import com.lanrevo.sdk.crashlytics.base.CrashlyticsBase;
import com.lanrevo.sdk.tools.ActivityUtil;
import com.lanrevo.sdk.tools.ContextUtil;

import java.util.HashMap;

public class ShareCrashlyticsLanrevo extends CrashlyticsBase {

    private final String	TAG = "ShareCrashlyticsLanrevo";
    private static ShareCrashlyticsLanrevo mInstance = null;

    private ShareCrashlyticsLanrevo() {
    }

    /**
     * Get instance of the singleton.
     * @return a ShareCrashlyticsLanrevo instance
     */
    public static ShareCrashlyticsLanrevo getInstance() {
        if (null == mInstance) {
            synchronized(ShareCrashlyticsLanrevo.class) {
                if (null == mInstance) {
                    mInstance = new ShareCrashlyticsLanrevo();
                }
            }
        }
        return mInstance;
    }

    /**
     * debug indicator.
     * @param debug true for enable debug.
     */
    @Override
    public void setDebug(boolean debug) {
        super.setDebug(debug);

        // getInstance builds ExceptionHandler if needed, which replaces the thread default
        // uncaught handler even before init runs.
        ExceptionHandler.getInstance().setDebug(debug);
    }

    /**
     * Initialization method.
     * @param context application context.
     * @param params dictionary parameters.
     */
    @Override
    public void init(Context context, HashMap<String, Object> params) {
        // A null map returns before setContext, so an earlier context stays.
        if (null == params) {
            if (isDebug()) {
                Log.e(TAG, "init, parameters is null");
            }
            return;
        }

        setContext(context);

        try {
            if (params.containsKey("Enabled")) {
                String enabled = params.get("Enabled").toString();
                // Only the exact string "0" disables, and install is then never posted; a key
                // mapped to null throws and is caught below.
                if (enabled.equals("0")) {
                    return;
                }
            }

            String appId = "";
            if (params.containsKey("app_id")) {
                appId = params.get("app_id").toString();
            }
            else if (params.containsKey("AppId")) {
                appId = params.get("AppId").toString();
            }

            // The id value is not passed on; any non-empty string leads to install.
            if (null != appId && !appId.isEmpty()) {
                ActivityUtil.getInstance().runTaskOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        Context realContext = ContextUtil.getApplicationContext();
                        ExceptionHandler.getInstance().install(realContext);
                    }
                });
            }
            else {
                if (isDebug()) {
                    Log.e(TAG, "init, appId is null");
                }
            }
        }
        catch (Exception e) {
            if (isDebug()) {
                Log.e(TAG, "init, Exception" + e.toString());
            }
        }
    }

    /**
     * Uninstall the exception handler.
     */
    public static void Uninstall() {
        // Stops saving but leaves the default-handler hook in place; crashes are still saved if
        // getUncaughtException has enabled reporting.
        ExceptionHandler.getInstance().uninstall();
    }

    /**
     * Crashes reach ExceptionHandler through its default-handler hook rather than through this
     * method.
     */
    @Override
    public void SendUncaughtException(Thread t, Throwable e) {
        // Intentionally does nothing
    }

    @Override
    public String getSDKVersion() {
        return "";
    }
}
