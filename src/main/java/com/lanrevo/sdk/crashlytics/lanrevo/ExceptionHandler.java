/*
 * Keeps one process-wide uncaught exception hook that saves a crash report to a cache file and
 * then lets the earlier default handler run. It saves once install has run or once a caller has
 * asked for the last report. The hook is set in the private constructor, so the first getInstance
 * call replaces the default handler even before install. On a crash, a background thread runs
 * saveException, waits ten seconds, rewrites the dump, notifies the HandleCallback and hands the
 * crash on through defaultHandleUncaughtException. That method either calls the saved handler at
 * once or first forwards to CrashlyticsManager by reflection. getUncaughtException reads the saved
 * dump back.
 */
package com.lanrevo.sdk.crashlytics.lanrevo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.lanrevo.sdk.crashlytics.base.LanrevoCrashlyticsUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ExceptionHandler {
    /** Uncaught exception dump file name **/
    private static final String dumpFilename = "Lanrevo-UncaughtException.temp";
    private static final String TAG = "ExceptionHandler";
    private static ExceptionHandler mInstance = null;
    /**
     * Starts true, so install and crash logging are on until setDebug(false) is called.
     */
    private boolean mDebug = true;
    /**
     * The handler that was the default when the singleton was built; crashes end in it, and when
     * it is null they go no further after logging.
     */
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler = null;
    private HandleCallback mHandleCallback = null;
    /**
     * Set by getUncaughtException and never cleared in this class; while true, crashes are saved
     * even after uninstall.
     */
    private boolean mIsReportEnabled = false;
    /**
     * Only read in this class, so the saved handler is reached after every background save.
     */
    private boolean mPass2DefaultHandler = true;
    private boolean mIsInstalled = false;
    /**
     * Recorded by install together with the two fields below; mContext is also the context for
     * every cache file read and write.
     */
    private int mPid = 0;
    private Thread mThread = null;
    private Context mContext = null;

    private ExceptionHandler() {
        if (null == mDefaultUncaughtExceptionHandler) {
            mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The replacement handler serves every thread that has no handler of its own.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    try {
                        // Before install mThread is null, so building this line throws; the empty
                        // catch skips only the log, and handling still goes on.
                        Log.e(TAG, "Error, pid: " + mPid
                                + ", thread: " + mThread.toString() + ", tid: " + mThread.getId()
                                + ", context: " + mContext
                                + ", catch thread: " + t.toString());
                    }
                    catch (Throwable tw) {}

                    handleUncaughtException(t, e);
                }
            });
        }
    }

    /**
     * Get instance of the singleton.
     * @return a ExceptionHandler instance
     */
    public static ExceptionHandler getInstance() {
        if (null == mInstance) {
            synchronized(ExceptionHandler.class) {
                if (null == mInstance) {
                    mInstance = new ExceptionHandler();
                }
            }
        }
        return mInstance;
    }

    /**
     * Enable/Disable debug log
     * 
     * @param debug true for enable
     */
    public void setDebug(boolean debug) {
        // Only switching on is logged; switching off is silent.
        if (debug) {
            Log.d(TAG, "setDebug: true, pid: " + android.os.Process.myPid()
                    + ", thread: " + Thread.currentThread().toString() + ", tid: " + Thread.currentThread().getId());
        }
        mDebug = debug;
    }

    /**
     * Set uncaught exception notification handler
     * 
     * @param callback HandleCallback instance
     */
    public void setCallback(HandleCallback callback) {
        // Replaces any earlier callback; null stops notifications.
        mHandleCallback = callback;
    }

    /**
     * Install the exception handler
     * 
     * @param context application context
     */
    public void install(Context context) {
        // A repeated install keeps the first pid, thread and context.
        if (mIsInstalled) {
            if (mDebug) {
                Log.w(TAG, "install, pid: " + mPid
                        + ", thread: " + mThread.toString() + ", tid: " + mThread.getId()
                        + ", context: " + mContext
                        + ", is installed");
            }
            return;
        }

        mPid = android.os.Process.myPid();
        mThread = Thread.currentThread();
        mContext = context;
        mIsInstalled = true;

        if (mDebug) {
            Log.d(TAG, "install, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId()
                    +  ", context: " + mContext
                    + ", default uncaught exception handler: " + mDefaultUncaughtExceptionHandler);
        }
    }

    /**
     * Uninstall the exception handler
     */
    public void uninstall() {
        if (!mIsInstalled) {
            if (mDebug) {
                Log.w(TAG, "uninstall, pid: " + android.os.Process.myPid()
                + ", thread: " + Thread.currentThread().toString() + ", tid: " + Thread.currentThread().getId()
                + ", not installed");
            }
            return;
        }

        // Only the flag changes; the hook stays, so later crashes go straight to the saved handler
        // unless reporting has been enabled.
        mIsInstalled = false;

        if (mDebug) {
            Log.d(TAG, "uninstall, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId()
                    + ", context: " + mContext);
        }
    }

    /**
     * Get latest saved uncaught exception stack trace
     *
     * @param isCheckOnly passed on to the cache file reader
     * @return the stack trace if exists, otherwise an empty string
     */
    public String getUncaughtException(boolean isCheckOnly) {
        // Calling this turns reporting on for good, so crashes after an uninstall are still saved.
        mIsReportEnabled = true;

        // Uses the context from install, which is null if install has not run; a null result
        // becomes "" so callers never get null.
        String stackTrace = LanrevoCrashlyticsUtil.readFromCacheFile(mContext, dumpFilename, isCheckOnly);
        if (null == stackTrace) {
            stackTrace = "";
        }

        if (mDebug) {
            LanrevoCrashlyticsUtil.LogDebug(TAG, "getUncaughtException"
                    + ", is report enabled: " + mIsReportEnabled
                    + ", is installed: " + mIsInstalled
                    + "\n" + stackTrace);
        }

        return stackTrace;
    }

    /**
     * Handle uncaught exception
     */
    private void handleUncaughtException(Thread t, Throwable e) {
        // Saving happens if either flag is true. Installed false with reporting false passes the
        // crash straight on; installed false with reporting true still saves.
        if (!mIsInstalled && !mIsReportEnabled) {
            // Exception handler is not active, pass to default handling
            defaultHandleUncaughtException(t, e);
            return;
        }

        if (mDebug) {
            try {
                String msg = "Catch Exception" + ", thread: " + t.toString()
                        + ", stackTrace: " + LanrevoCrashlyticsUtil.getStackTrace(e);
                LanrevoCrashlyticsUtil.toastMakeText(mContext, msg);
            }
            catch (Throwable tw) {}
        }

        // The save runs on a new thread, so the crashing thread's handler returns right after
        // start, and the saved handler is later called from this new thread instead. If the thread
        // cannot be created, the catch only logs and the crash is not handed on.
        try {
            Thread saveThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    }
                    catch (Throwable tw) {
                        if (mDebug) {
                            Log.w(TAG, "handleUncaughtException"
                                    + ", setThreadPriority Throwable: " + tw.toString());
                        }
                    }

                    // Save uncaught exception
                    try {
                        // If saveException throws, the wait and rewrite are skipped, but the
                        // callback and hand-on below still run.
                        saveException(t, e);

                        // Wait, then prefix the saved dump if the process is still alive
                        try {
                            // When the process is still alive after 10000 ms, the dump gets a
                            // leading line saying so; (double)10000/1000 prints as "10.0 seconds".
                            Thread.sleep(10000);
                            if (mDebug) {
                                Log.d(TAG, "handleUncaughtException"
                                        + ", Thread is still running after Thread.sleep: " + (double)10000/1000 + " seconds");
                            }

                            String tmpStackTrace = LanrevoCrashlyticsUtil.readFromCacheFile(mContext, dumpFilename, false);
                            // A null or empty dump leaves the file as it is.
                            if (null != tmpStackTrace && !tmpStackTrace.isEmpty()) {
                                tmpStackTrace = "handleUncaughtException"
                                        + ", Thread is still running after Thread.sleep: " + (double)10000/1000 + " seconds"
                                        + "\n" + tmpStackTrace;
                                LanrevoCrashlyticsUtil.saveToCacheFile(mContext, tmpStackTrace, dumpFilename);
                            }
                        }
                        catch (Throwable tw) {
                            if (mDebug) {
                                Log.e(TAG, "handleUncaughtException"
                                        + ", Thread.sleep Throwable: " + tw.toString());
                            }
                        }
                    }
                    catch (Throwable tw) {
                        if (mDebug) {
                            Log.e(TAG, "handleUncaughtException"
                                    + ", saveException Throwable: " + tw.toString());
                        }
                    }

                    // Notify the callback
                    if (mIsInstalled && null != mHandleCallback) {
                        mHandleCallback.onNotify();
                    }

                    if (mPass2DefaultHandler) {
                        defaultHandleUncaughtException(t, e);
                    }
                }
            }, "ExceptionHandler-saveException");
            saveThread.start();
        }
        catch (Throwable tw) {
            if (mDebug) {
                Log.e(TAG, "handleUncaughtException"
                        + ", saveThread Throwable: " + tw.toString());
            }
        }
    }

    /**
     * Hands the crash on to the saved handler. A handler that would kill the application gets it at
     * once; any other gets it after CrashlyticsManager.
     */
    private void defaultHandleUncaughtException(Thread t, Throwable e) {
        if (mDebug) {
            Log.d(TAG, "defaultHandleUncaughtException"
                    + ", is report enabled: " + mIsReportEnabled
                    + ", is installed: " + mIsInstalled
                    + ", pid: " + android.os.Process.myPid()
                    + ", thread: " + t.toString() + ", tid: " + t.getId()
                    + ", stackTrace: " + LanrevoCrashlyticsUtil.getStackTrace(e));
        }

        try {
            if (null != mDefaultUncaughtExceptionHandler) {
                // Hand on at once when the default handler would kill the application
                try {
                    // Matched case-insensitively. For example, "KillApplicationHandler" lowercases
                    // to "killapplicationhandler", which contains "killapp", so it gets the crash
                    // here.
                    String className = mDefaultUncaughtExceptionHandler.getClass().getSimpleName();
                    // Locale.ROOT keeps the match the same under any device locale.
                    if (null != className && className.toLowerCase(Locale.ROOT).contains("killapp")) {
                        Log.w(TAG, "handleUncaughtException, the default uncaught exception handler is trying to kill the application, now hand it on");
                        mDefaultUncaughtExceptionHandler.uncaughtException(t, e);
                        return;
                    }
                }
                catch (Throwable tw) {
                    // If the name check fails, control falls through to forwarding and the normal
                    // hand-on.
                    if (mDebug) {
                        Log.e(TAG, "handleUncaughtException"
                                + ", getSimpleName, Throwable: " + tw.toString());
                    }
                }

                // Reached only for a handler whose name lacks "killapp", or when the name could
                // not be read.
                sendUncaughtException(t, e);
                mDefaultUncaughtExceptionHandler.uncaughtException(t, e);
            }
        }
        catch (Throwable tw) {
            if (mDebug) {
                Log.e(TAG, "handleUncaughtException"
                        + ", Throwable: " + tw.toString());
            }
        }
    }

    /**
     * Looks up CrashlyticsManager at run time and calls its sendUncaughtException on the
     * singleton; if the class or method is missing, the attempt is logged and skipped.
     */
    private void sendUncaughtException(Thread t, Throwable e) {
        try {
            // Forward to the crashlytics manager by reflection
            Class<?> managerClass = Class.forName("com.lanrevo.sdk.crashlytics.CrashlyticsManager");
            // getDeclaredMethod throws NoSuchMethodException rather than returning null, so a
            // missing method ends in the catch.
            Method getInstanceMethod = managerClass.getDeclaredMethod("getInstance");
            Object inst = null;
            if (null != getInstanceMethod) {
                // getInstance is invoked as a static method, so the receiver argument is ignored.
                inst = getInstanceMethod.invoke(managerClass);
            }

            if (null == inst) {
                // Fallback builds a fresh manager through its no-argument constructor when
                // getInstance returns null.
                inst = managerClass.newInstance();
            }

            // getMethod finds only public methods, inherited ones included.
            Method uncaughtExceptionMethod = managerClass.getMethod("sendUncaughtException", Thread.class, Throwable.class);
            if (null != uncaughtExceptionMethod) {
                uncaughtExceptionMethod.invoke(inst, t, e);
            }
        }
        catch(Exception ee) {
            if (mDebug) {
                Log.e(TAG, "sendUncaughtException"
                        + ", Exception: " + ee.toString());
            }
        }
    }

    /**
     * Builds a multi-line text report of device, app, memory, handler state and stack trace, then
     * writes it with saveToCacheFile under dumpFilename.
     */
    private void saveException(Thread t, Throwable e) {
        long beginTime = System.currentTimeMillis();
        // Three timers: basic info counts from here, stack trace from stackTraceBeginTime, total
        // from beginTime. Each is a millisecond difference, so a start of 1000 and an end of 1040
        // prints "40 ms".
        long basicInfoBeginTime = System.currentTimeMillis();
        StringBuilder exceptionInfo = new StringBuilder();
        // Basic information
        try {
            // Each probe has its own try, so a failing one leaves out only its line.
            exceptionInfo.append("Device model: " + Build.BRAND + ", " + Build.MANUFACTURER + ", " + Build.MODEL
                    + ", " + Build.ID);
        }
        catch (Throwable tw) {
        }

        try {
            exceptionInfo.append("\n" + "Device fingerprint: " + Build.FINGERPRINT);
        }
        catch (Throwable tw) {
        }

        try {
            exceptionInfo.append("\n" + "ABI: " + LanrevoCrashlyticsUtil.getABI());
        }
        catch (Throwable tw) {
        }

        exceptionInfo.append("\n" + "Android OS: " + Build.VERSION.RELEASE
                + ", API: " + Build.VERSION.SDK_INT);

        String applicationName = LanrevoCrashlyticsUtil.getApplicationName();
        if (null != applicationName && !applicationName.isEmpty()) {
            exceptionInfo.append("\n" + "Application: " + applicationName);
        }

        try {
            // A null context or a failed lookup drops both package lines; a failed getPackageInfo
            // drops only the version line.
            String packageName = mContext.getPackageName();
            exceptionInfo.append("\n" + "Package name: " + packageName);

            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
            String apkVersion = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
            exceptionInfo.append("\n" + "Apk version: " + apkVersion);
        }
        catch (Throwable tw) {
        }

        String signature = LanrevoCrashlyticsUtil.getSignature(mContext, "SHA-1");
        if (null != signature && !signature.isEmpty()) {
            exceptionInfo.append("\n" + "Signature: " + signature);
        }

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S z");
            exceptionInfo.append("\n" + "Date: " + dateFormat.format(new Date()));
        }
        catch (Throwable tw) {
        }

        try {
            exceptionInfo.append("\n" + "App in foreground: "
                    + (LanrevoCrashlyticsUtil.isAppInForeground(mContext, mContext.getPackageName())
                    ? "1" : "0"));
        }
        catch (Throwable tw) {
        }

        int errorCode = LanrevoCrashlyticsUtil.isGooglePlayServicesAvailable(mContext);
        exceptionInfo.append("\n" + "Google Play Services availability: " + errorCode
                + "(" + LanrevoCrashlyticsUtil.getGoogleApiAvailability(errorCode) + ")");

        // Basic information elapsed time
        long elapsedTime = System.currentTimeMillis() - basicInfoBeginTime;
        exceptionInfo.append("\n" + "basic info elapsedTime: " + elapsedTime + " ms");

        // Get memory info
        try {
            // All three dumps share one try, so a failure in one skips those after it.
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            LanrevoCrashlyticsUtil.DumpDeviceMemoryInfo(activityManager, exceptionInfo);
            LanrevoCrashlyticsUtil.DumpRuntimeMemoryInfo(activityManager, exceptionInfo);
            LanrevoCrashlyticsUtil.DumpProcessMemoryInfo(mContext, activityManager, exceptionInfo);
        }
        catch (Throwable tw) {
        }

        // This timer also covers the state lines below, not just getStackTrace.
        long stackTraceBeginTime = System.currentTimeMillis();
        exceptionInfo.append("\n" + "installed: " + mIsInstalled
                + ", report enabled: " + mIsReportEnabled);

        exceptionInfo.append("\n" + "caught by pid: " + mPid);
        if (null != mThread) {
            exceptionInfo.append(", thread: " + mThread.toString()
                    + ", tid: " + mThread.getId());
        }
        if (null != mContext) {
            exceptionInfo.append(", context: " + mContext.toString());
        }
        if (null != mDefaultUncaughtExceptionHandler) {
            exceptionInfo.append(", thread default uncaught exception handler: " + mDefaultUncaughtExceptionHandler.toString());
        }

        exceptionInfo.append("\n" + "exception at thread: " + t.toString()
                + ", tid: " + t.getId());

        String stackTrace = LanrevoCrashlyticsUtil.getStackTrace(e);

        // Stack trace information elapsed time
        elapsedTime = System.currentTimeMillis() - stackTraceBeginTime;
        exceptionInfo.append("\n" + "stack trace info elapsedTime: " + elapsedTime + " ms");

        // Total elapsed time
        elapsedTime = System.currentTimeMillis() - beginTime;
        exceptionInfo.append("\n" + "total elapsedTime: " + elapsedTime + " ms");
        // The stack trace goes last, after all the timings.
        exceptionInfo.append("\n" + "stackTrace: " + stackTrace);

        String message = exceptionInfo.toString();

        if (mDebug) {
            Log.e(TAG, "saveException: " + "\n" + message);
        }

        LanrevoCrashlyticsUtil.saveToCacheFile(mContext, message, dumpFilename);
    }

    /**
     * Callback interface notified after an uncaught exception was handled.
     */
    public interface HandleCallback {
        /**
        * Called after an uncaught exception was handled.
        */
        void onNotify();
    }
}
