/*
 * Lazily created singleton that sends app setup, user data, pause state, log level and the debug
 * flag to a native library. It catches every Throwable from native calls, so a missing or failing
 * library never reaches the caller. initApp is the entry point. It installs a main-thread loop
 * that reports uncaught errors and records the current activity. It then hands the native side a
 * storage path, passes the setup map as JSON and starts a 200 ms update tick.
 */
package com.lanrevo.sdk.moontonsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanrevo.sdk.crashlytics.CrashlyticsManager;
import com.lanrevo.sdk.moontonsdk.datareport.DataReportManager;
import com.lanrevo.sdk.moontonsdk.deviceutils.DeviceEnvironment;
import com.lanrevo.sdk.tools.ActivityUtil;
import com.lanrevo.sdk.tools.JsonUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton front end to the native LanrevoSDK library. Every native call is wrapped so that a
 * missing or failing library is logged instead of thrown.
 */
public class LanrevoSDKManager {

    private static final String TAG = "LanrevoSDKManager";

    private static LanrevoSDKManager mInstance = null;

    /**
     * Created by the first initApp call whose nativeInitApp does not throw; later calls reuse it,
     * so only one tick stream runs.
     */
    private Timer mNativeUpdateTimer = null;

    /**
     * Gates error logging in every wrapper; native failures stay silent while it is false.
     */
    private boolean mDebug = false;

    private LanrevoSDKManager() {

        try {
            // If loading fails, each later native call throws and is caught by its wrapper.
            System.loadLibrary("LanrevoSDK");
        } catch (Throwable error) {
            Log.e(TAG, "loadLibrary, LanrevoSDK, Throwable: " + error.toString());
        }
    }

    public static LanrevoSDKManager getInstance() {

        if (null == mInstance) {
            mInstance = new LanrevoSDKManager();            
        }

        return mInstance;
    }

    public void setLogLevel(int logLevel) {

        try {
            nativeSetLogLevel(logLevel);
        } catch (Throwable error) {

            if (mDebug)
                Log.e(TAG, "setLogLevel, Throwable: " + error.toString());
        }
    }

    public void setDebug(boolean isDebug) {

        // Set before the native call, so a failure of nativeSetDebug itself is logged when debug
        // is being turned on.
        mDebug = isDebug;

        try {
            nativeSetDebug(isDebug);
        } catch (Throwable error) {

            if (mDebug)
                Log.e(TAG, "setDebug, Throwable: " + error.toString());
        }
    }

    public void initApp(final Activity context, final HashMap<String, String> data) {

        // Installed first; the nested loop starts once the current main-thread message finishes,
        // in time to catch errors from later timer ticks.
        SetMainThreadLooper();
        ActivityUtil.getInstance().setCurrentActivity(context);
        // The storage path is handed to the native side before nativeInitApp runs.
        initReadWritePath(context);
        
        // A null or empty map skips both native init and the update timer.
        if (data != null && !data.isEmpty()) {

            try {

                String dataJson = JsonUtil.MapToJson(data);
                nativeInitApp(dataJson);

                // Drive the native update loop every 200 ms on the UI thread
                if (null == mNativeUpdateTimer)
                {
                    mNativeUpdateTimer = new Timer();
                    // First tick after 1000 ms, then every 200 ms. Each tick passes a fixed 0.2 s
                    // delta, not the measured elapsed time, so five ticks always report one
                    // second.
                    mNativeUpdateTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            // The Timer fires on its own background thread; runOnUiThread moves
                            // the native update onto the UI thread of the activity captured here.
                            context.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    LanrevoSDKManager.getInstance().update(0.2f);
                                }
                            });
                        }
                    }, 1000, 200);
                }

            } catch (Throwable error) {

                if (mDebug)
                    Log.e(TAG, "initApp, Throwable: " + error.toString());
            }
        }
    }

    public void setUserInfomation(HashMap<String, String> data) {

        try {

            if (data != null && !data.isEmpty())
            {
                String userInfoJson = JsonUtil.MapToJson(data);
                nativeSetUserInformation(userInfoJson);
            }

        } catch (Throwable error) {

            if (mDebug)
                Log.e(TAG, "setUserInfomation, Throwable: " + error.toString());
        }
    }

    public void onApplicationPause(final boolean isPaused) {
        
        try
        {
            nativeOnApplicationPause(isPaused);
        }
        catch (Throwable error)
        {
            if(mDebug)
                Log.e(TAG, "onApplicationPause, Throwable: " + error.toString());
        }
    }

    /**
     * Lookup and native-call failures are caught separately, so a lookup error still reaches the
     * empty-path log below.
     */
    private void initReadWritePath(Activity context) {

        String rwPath = null;
        try {
            rwPath = DeviceEnvironment.GetPersistentAssetsDataPath(context);
        } catch (Throwable error){
            if(mDebug)
                Log.e(TAG, "initReadWritePath, Throwable: " + error.toString());
        }

        if (rwPath != null && !rwPath.isEmpty())
        {
            try
            {
                nativeSetReadWritePath(rwPath);
            }
            catch (Throwable error)
            {
                if(mDebug)
                    Log.e(TAG, "initReadWritePath, nativeSetReadWritePath, Throwable: " + error.toString());
            }
        }
        else
        {
            // Logged even when mDebug is false.
            Log.e(TAG, "initReadWritePath, rwPath is null or empty");
        }
    }

    private void update(float deltaTime)
    {
        try
        {
            nativeUpdate(deltaTime);
        }
        catch (Throwable error)
        {
            if(mDebug)
                Log.e(TAG, "update, Throwable: " + error.toString());
        }
    }

    private void SetMainThreadLooper() {

        // Forwards crash-report events to DataReportManager.send, so they leave through the native
        // event path.
        CrashlyticsManager.ReportCallback reportCallback = new CrashlyticsManager.ReportCallback(){

            @Override
            public void onCallback(String eventID, HashMap<String, String> eventParams) {
                DataReportManager.getInstance().send(eventID, eventParams);
            }
        };
        CrashlyticsManager.getInstance().setCrashReportCallback(reportCallback);

        // Re-enter the main looper after any uncaught exception and report it
        Handler handler = new Handler(Looper.getMainLooper());
        // The posted runnable nests Looper.loop inside itself on the main thread. A Throwable from
        // any later main-thread message unwinds only to this catch and is reported. The while loop
        // then re-enters the loop, so message processing continues.
        handler.post(new Runnable() {            
            @Override
            public void run() {
                
                while(true)
                {
                    try
                    {
                        Looper.loop();
                    }
                    catch (Throwable error)
                    {
                        if (mDebug)
                            Log.e(TAG, "SetMainThreadLooper, Throwable: " + error.toString());
                        
                        try
                        {
                            // A failure while reporting is caught too, so the loop can always
                            // restart.
                            CrashlyticsManager.getInstance().sendUncaughtException(null, error);
                        }
                        catch (Throwable ex)
                        {
                            if (mDebug)
                                Log.e(TAG, "SetMainThreadLooper, sendUncaughtException, Throwable: " + ex.toString());
                        }
                    }
                }
            }
        });
    }

    //native
    private static native void nativeSetLogLevel(int logLevel);

    private static native void nativeSetDebug(boolean isDebug);

    private static native void nativeInitApp(String data);

    private static native void nativeSetReadWritePath(String RWPath);

    private static native void nativeSetUserInformation(String userInfo);

    private static native void nativeOnApplicationPause(boolean paused);

    private static native void nativeUpdate(float deltaSeconds);


}
