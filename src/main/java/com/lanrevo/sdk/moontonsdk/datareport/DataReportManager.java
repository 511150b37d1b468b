/*
 * Lazily created singleton that forwards analytics setup and named events to native methods,
 * catching any Throwable they raise. initApp records the current activity and passes the user
 * identity and app ID. send serialises a parameter map to JSON for each event, and crash reports
 * also arrive here through send. Errors are logged only while mDebug is set.
 */
package com.lanrevo.sdk.moontonsdk.datareport;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.lanrevo.sdk.tools.ActivityUtil;
import com.lanrevo.sdk.tools.JsonUtil;

import java.util.HashMap;

public class DataReportManager {

    private static DataReportManager mInstance = null;

    private final String TAG = "DataReport";

    private boolean mDebug = false;

    /**
     * Shares the LanrevoSDK library with LanrevoSDKManager. Loading an already loaded library
     * again is a no-op.
     */
    private DataReportManager() {

        try {
            System.loadLibrary("LanrevoSDK");
        } catch (Throwable error) {
            Log.e(TAG, "loadLibrary, LanrevoSDK, Throwable: " + error.toString());
        }
    }

    public static DataReportManager getInstance() {

        if (null == mInstance) {
            mInstance = new DataReportManager();
        }

        return mInstance;
    }

    public void setDebug(boolean isDebug) {

        // Set before the native call, so a failure of nativeSetDebug is logged when debug is being
        // turned on.
        mDebug = isDebug;

        try {
            nativeSetDebug(isDebug);
        } catch (Throwable error) {
            if (mDebug)
                Log.e(TAG, "setDebug, Throwable: " + error.toString());
        }
    }

    public void initApp(Activity activity, String userIdentity, String appID) {

        // A null app ID or identity becomes an empty string, so the native call never receives
        // null.
        if (null == appID) {
            appID = "";
        }

        if (null == userIdentity) {
            userIdentity = "";
        }

        ActivityUtil.getInstance().setCurrentActivity(activity);
        
        try {
            nativeInitApp(userIdentity, appID);
        } catch (Throwable error) {
            if (mDebug)
                Log.e(TAG, "initApp, Throwable: " + error.toString());
        }
    }

    public void send(String eventName, HashMap<String, String> data) {

        // Events without a name are dropped and always logged, whatever mDebug is.
        if (TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "send, eventName is null or empty");
            return;
        }

        String dataJson = JsonUtil.MapToJson(data);

        // A null JSON result is sent as an empty string.
        if (null == dataJson) {
            dataJson = "";
        }

        try {
            nativeSend(eventName, dataJson);
        } catch (Throwable error) {
            if (mDebug)
                Log.e(TAG, "send, Throwable: " + error.toString());
        }
    }

    // native
    private static native void nativeSetDebug(boolean isDebug);

    private static native void nativeInitApp(String userIdentity, String appID);

    private static native void nativeSend(String eventName, String data);
}
