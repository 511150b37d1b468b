/*
 * Singleton that starts crash-reporting backends and passes each crash to all of them. Callers set
 * debug, may call initApp for the native layer, then call init once per backend type. init finds
 * the backend class by reflection from its CrashlyticsType, sets its debug flag, runs its init and
 * stores it in mCrashlytics under the type name. sendUncaughtException hands a crash to every
 * stored backend, then gives a thread and stack-trace summary to the static ReportCallback if one
 * is set. Failures are swallowed and logged only in debug mode, except a failed library load in
 * the constructor.
 */
package com.lanrevo.sdk.crashlytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.lanrevo.sdk.crashlytics.base.CrashlyticsBase;
import com.lanrevo.sdk.crashlytics.base.CrashlyticsType;
import com.lanrevo.sdk.crashlytics.base.LanrevoCrashlyticsUtil;
import com.lanrevo.sdk.tools.ActivityUtil;
import com.lanrevo.sdk.tools.ContextUtil;
import com.lanrevo.sdk.tools.JsonUtil;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CrashlyticsManager {

    private final String TAG = "CrashlyticsManager";
    private static CrashlyticsManager mInstance = null;
    private static ReportCallback mReportCallback;

    private boolean mDebug = false;
    private Context mContext = null;
    /**
     * Backends that finished init, keyed by the lowercase type name; isAvailable and the duplicate
     * check in init read these keys.
     */
    private Map<String, CrashlyticsBase>  mCrashlytics = null;
    private Map<String, String> mConfigs = null;
    /**
     * Reused across crashes, so each report overwrites the previous values and the callback gets
     * the same map object every time.
     */
    private HashMap<String, String> eventDescMap = null;

    static Thread testThread;
    public interface ReportCallback{
        public void onCallback(String eventID, HashMap<String, String> eventParams);
    }

    private CrashlyticsManager() {
        try {
            // A load failure is always logged, even when debug is off, and construction still goes
            // on.
            System.loadLibrary("LanrevoSDK");
        } catch (Throwable e) {
            Log.e(TAG, "loadLibrary, LanrevoSDK, Throwable: " + e.toString());
        }
        if (mCrashlytics == null) {
            mCrashlytics = new HashMap<String, CrashlyticsBase>();
        }
        if (mContext == null) {
            mContext = ContextUtil.getApplicationContext();
        }
    }

    public void setCrashReportCallback(ReportCallback callback){
        mReportCallback = callback;
    }

    public static CrashlyticsManager getInstance() {
        if (mInstance == null) {
            mInstance = new CrashlyticsManager();
        }
        return mInstance;
    }

    public void setDebug(boolean value) {
        this.mDebug = value;
        LanrevoCrashlyticsUtil.setDebug(value);
    }

    /**
     * Null ids become empty strings before reaching native code; the native library must load here
     * before nativeInitApp can be called.
     */
    public void initApp(Activity activity, String appId, String appKey) {
        if (appId == null) {
            appId = "";
        }
        if (appKey == null) {
            appKey = "";
        }
        ActivityUtil.getInstance().setCurrentActivity(activity);
        try {
            System.loadLibrary("LanrevoCrashlytics");
            CrashlyticsManager.nativeInitApp(appId, appKey);
        } catch (Throwable e) {
            if(this.mDebug)
                Log.e(TAG, "initApp, Throwable: " + e.toString());
        }
    }

    /*
     * @param crashlyticsType : one of { bugly, firebase, lanrevo }
     *        parametersJsonStr : paramter map with key and value, in json string format
     */
    public void init(String crashlyticsType, String parametersJsonStr) {
        if (crashlyticsType == null || crashlyticsType.isEmpty()) {
            if(this.mDebug)
                Log.e(TAG, "init, crashlyticsType is null or empty");
            return;
        }
        if (parametersJsonStr == null || parametersJsonStr.isEmpty()) {
            if(this.mDebug)
                Log.e(TAG, "init, parametersJsonStr is null or empty");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(parametersJsonStr);
            HashMap<String, Object> parameters = JsonUtil.jsonToHashMap(jsonObject);
            // The enum constants are lowercase, so "Bugly" becomes "bugly" and matches
            // CrashlyticsType.bugly; an unknown name throws from valueOf and is only logged.
            init(Enum.valueOf(CrashlyticsType.class, crashlyticsType.toLowerCase(Locale.ROOT)), parameters);
        } catch (Throwable e) {
            if(this.mDebug)
                Log.e(TAG, "init, Throwable: " + e.toString());
        }
    }

    /*
     * @param crashlyticsType : CrashlyticsType :: bugly, firebase, lanrevo
     *        parameters : paramter map with key and value
     */
    public void init(CrashlyticsType crashlyticsType, HashMap<String, Object> parameters) {
        if (crashlyticsType == null) {
            if(this.mDebug)
                Log.e(TAG, "init, crashlyticsType is null");
            return;
        }
        if (parameters == null || parameters.isEmpty()) {
            if(this.mDebug)
                Log.e(TAG, "init, parameters is null or empty");
            return;
        }
        if (this.mContext == null) {
            this.mContext = ContextUtil.getApplicationContext();
        }
        String typeName = crashlyticsType.getName();
        // A type that already started returns early, so repeated init calls never start a second
        // instance.
        if (this.mCrashlytics.containsKey(typeName)) {
            if(this.mDebug)
                Log.w(TAG, "init, type: " + typeName + " is inited");
            return;
        }
        String clazzName = crashlyticsType.getClazzName();
        try {
            // For bugly this builds com.lanrevo.sdk.crashlytics.bugly.ShareCrashlyticsBugly.
            Class<?> clazz = Class.forName("com.lanrevo.sdk.crashlytics." + typeName + "." + clazzName);
            Object crashlyticsObject = null;
            Method clazzActionMethod = clazz.getDeclaredMethod("getInstance");
            if (clazzActionMethod != null) {
                // getInstance is static, so the receiver passed to invoke is ignored; a null
                // result falls back to the no-argument constructor.
                crashlyticsObject = clazzActionMethod.invoke(clazz);
            }
            if (crashlyticsObject == null) {
                crashlyticsObject = clazz.newInstance();
            }

            try {
                // 部分 setDebug 前置, 以达到初始化前设置 Debug 模式
                Method setDebugMethod = clazz.getMethod("setDebug", boolean.class);
                if (setDebugMethod != null) {
                    setDebugMethod.invoke(crashlyticsObject, this.mDebug);
                }
            } catch (Throwable e) {
                if (this.mDebug)
                    Log.e(TAG, "init, setDebug, Throwable: " + e.toString());
            }

            clazzActionMethod = clazz.getDeclaredMethod("init", Context.class, HashMap.class);
            // The backend is stored only after its init returns, so a type whose init threw stays
            // out of the map and can be tried again.
            clazzActionMethod.invoke(crashlyticsObject, this.mContext, parameters);
            // If the class does not extend CrashlyticsBase the cast throws after init has already
            // run, and the type is not stored.
            this.mCrashlytics.put(typeName, (CrashlyticsBase)crashlyticsObject);
        } catch (Throwable e) {
            if(this.mDebug)
                Log.e(TAG, "init, can not init: " + typeName + ", from: " + clazzName + ", Throwable: " + e.toString());
        }
    }

    public boolean isAvailable(String crashlyticsType) {
        if (crashlyticsType == null || crashlyticsType.isEmpty()) {
            return false;
        }
        // Lowercased to match the keys, which come from CrashlyticsType names.
        crashlyticsType = crashlyticsType.toLowerCase(Locale.ROOT);
        if (this.mCrashlytics.containsKey(crashlyticsType)) {
            return true;
        }
        return false;
    }

    public void sendUncaughtException(Thread thread, Throwable ex) {
        if (thread == null) {
            thread = Thread.currentThread();
        }
        if (this.mCrashlytics != null && this.mCrashlytics.size() > 0) {
            Iterator<CrashlyticsBase> iter = this.mCrashlytics.values().iterator();
            while (iter.hasNext()) {
                try {
                    CrashlyticsBase crashlytics = iter.next();
                    // Each backend is wrapped on its own, so an Exception from one does not stop
                    // the rest from getting the crash.
                    crashlytics.SendUncaughtException(thread, ex);
                } catch (Exception e) {
                    if(this.mDebug)
                        Log.e(TAG, "sendUncaughtException, Exception: " + e.toString());
                }
            }
        }
        // Runs even when no backend is stored, so the callback still hears about the crash.
        sendUncaughtExceptionToServer(thread, ex);
    }

    private void sendUncaughtExceptionToServer(Thread thread, Throwable ex) {
        String stackTraceString = LanrevoCrashlyticsUtil.getStackTrace(ex);
        if (eventDescMap == null) {
            eventDescMap = new HashMap<String, String>();
        }
        eventDescMap.put("thread", thread.toString());
        eventDescMap.put("tid", String.valueOf(thread.getId()));
        eventDescMap.put("stackTrace", stackTraceString);
        // Lists the key order for whoever reads the map, since HashMap keeps no order.
        eventDescMap.put("rank", "thread,tid,stackTrace");

        if(mReportCallback != null){
            mReportCallback.onCallback("CrashInfo", eventDescMap);
        }
    }

    /**
     * Test helper that makes the UI thread crash by posting a task that throws.
     */
    public static void  MainThreadThrowable(){
        ActivityUtil.getInstance().runTaskOnUIThread(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("Test MainThread Crash, " + new Date().toGMTString());
            }
        });
    }

    public static void threadThrowable()
    {
        // Kept in a static field so the test thread stays reachable after this method returns; the
        // thread dies with an uncaught exception.
        testThread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("Test Thread Crash, " + new Date().toGMTString());
            }
        });
        testThread.start();
    }

    private static native void nativeInitApp(String appId, String appKey);
}
