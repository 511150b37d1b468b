/*
 * Static helpers shared by the crash reporters, with no state apart from one debug flag. They
 * format stack traces and memory figures into text. They keep a dump in a single cache file that
 * readFromCacheFile can hand out once, and pass toasts to ActivityUtil for the UI thread. They
 * also read device and package facts such as the ABI list, app label, signing digest, foreground
 * state and whether Google Play services is installed. The package lookups catch any failure and
 * return null, "" or a fixed code instead of throwing.
 */
package com.lanrevo.sdk.crashlytics.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.widget.Toast;

import com.lanrevo.sdk.tools.ActivityUtil;
import com.lanrevo.sdk.tools.ContextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers of the crash reporters: logging, stack traces, the cache-file dump and device facts.
 */
public class LanrevoCrashlyticsUtil {

    private static final String TAG = "LanrevoCrashlyticsUtil";
    /**
     * Multiplying a byte count by this gives megabytes. For example, 3221225472 bytes × MB =
     * 3072.0, which the dumps round with Math.round.
     */
    private static final float MB = 1.0f / (1024.0f * 1024.0f);

    /**
     * Static, so one setDebug call turns LogDebug on or off for every caller. The cache-file
     * helpers log their errors regardless.
     */
    private static boolean mDebug = false;

    public static void setDebug(boolean debug) {
        mDebug = debug;
    }

    public static void LogDebug(String tag, String msg) {
        if (mDebug) {
            Log.d(tag, msg);
        }
    }

    /**
     * The printed stack trace, causes included.
     */
    public static String getStackTrace(Throwable e) {
        // A null throwable gives "", so the result can be concatenated without a check.
        if (null == e) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // printStackTrace writes the trace plus each Caused by section into the StringWriter.
        // flush makes sure all of it is there before toString.
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }

    /**
     * Writes the file in the context's cache dir, replacing it.
     */
    public static void saveToCacheFile(Context context, String content, String fileName) {
        if (null == context || null == content || null == fileName) {
            return;
        }
        FileOutputStream output = null;
        try {
            // append false truncates any earlier dump, so the file holds only the last content
            // saved.
            output = new FileOutputStream(new File(context.getCacheDir(), fileName), false);
            output.write(content.getBytes("UTF-8"));
        }
        catch (Throwable tw) {
            Log.e(TAG, "saveToCacheFile, Throwable: " + tw.toString());
        }
        // Closed outside the try so the stream is released even when the write failed. A close
        // error is ignored.
        if (null != output) {
            try {
                output.close();
            }
            catch (Throwable tw) {
            }
        }
    }

    /**
     * The file's text, null when the context or the file is missing. Unless isCheckOnly, the file
     * is deleted after reading, so a saved dump is handed out once.
     */
    public static String readFromCacheFile(Context context, String fileName, boolean isCheckOnly) {
        if (null == context || null == fileName) {
            return null;
        }
        File file = new File(context.getCacheDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        String content = null;
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            // The buffer is sized from the file length and filled in a loop, because read may
            // return fewer bytes than asked. For a 10-byte file read as 6 then 4, offset ends at
            // 10. If the file ends early, read returns -1 and only the first offset bytes are
            // decoded.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < data.length && (read = input.read(data, offset, data.length - offset)) != -1) {
                offset += read;
            }
            content = new String(data, 0, offset, "UTF-8");
        }
        catch (Throwable tw) {
            Log.e(TAG, "readFromCacheFile, Throwable: " + tw.toString());
        }
        if (null != input) {
            try {
                input.close();
            }
            catch (Throwable tw) {
            }
        }
        // The file is deleted even when reading threw. A later call then finds no file and also
        // returns null.
        if (!isCheckOnly) {
            file.delete();
        }
        return content;
    }

    public static void toastMakeText(final Context context, final String msg) {
        if (null == context) {
            return;
        }
        // The Toast is created and shown inside the runnable given to
        // ActivityUtil.runTaskOnUIThread, not on the caller's thread. context and msg are final so
        // the runnable can capture them.
        ActivityUtil.runTaskOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static String getABI() {
        // Gives, for example, "[arm64-v8a, armeabi-v7a]", in the order Build lists the ABIs.
        return Arrays.toString(Build.SUPPORTED_ABIS);
    }

    /**
     * The label of the application of ContextUtil's context, null when unknown.
     */
    public static String getApplicationName() {
        // Any failure gives null, including a null context from ContextUtil or an unknown package.
        try {
            Context context = ContextUtil.getApplicationContext();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            return String.valueOf(pm.getApplicationLabel(applicationInfo));
        }
        catch (Throwable tw) {
            return null;
        }
    }

    /**
     * The hex digest of the package's first signing certificate, "" when there is none.
     */
    @SuppressWarnings("deprecation")
    public static String getSignature(Context context, String algorithm) {
        try {
            // Only signatures[0] is hashed, so with several signers the result depends on the
            // order PackageManager returns them.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (null == signatures || signatures.length == 0) {
                return "";
            }
            // An algorithm name MessageDigest doesn't know throws inside the try, so it yields ""
            // just like a missing signature.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xFF turns the signed byte into 0–255, so byte -1 prints as "FF" and every
                // byte takes exactly two uppercase digits.
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        }
        catch (Throwable tw) {
            return "";
        }
    }

    public static boolean isAppInForeground(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (null == processes) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process whose name equals packageName exactly counts, and the first match
            // decides. Any importance other than IMPORTANCE_FOREGROUND, or no match at all, gives
            // false.
            if (process.processName.equals(packageName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * A ConnectionResult-style code: 0 when com.google.android.gms is installed and enabled, 1 when
     * it is missing, 3 when it is disabled.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            // A missing package makes getApplicationInfo throw NameNotFoundException, which the
            // catch turns into 1. Any other failure also gives 1.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            return info.enabled ? 0 : 3;
        }
        catch (Throwable tw) {
            return 1;
        }
    }

    public static String getGoogleApiAvailability(int errorCode) {
        // Names the three codes isGooglePlayServicesAvailable returns; any other value gives
        // "UNKNOWN".
        switch (errorCode) {
            case 0:
                return "SUCCESS";
            case 1:
                return "SERVICE_MISSING";
            case 3:
                return "SERVICE_DISABLED";
            default:
                return "UNKNOWN";
        }
    }

    public static void DumpDeviceMemoryInfo(ActivityManager activityManager, StringBuilder out) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // totalMem, availMem and threshold are in bytes and are rounded to whole MB. lowMemory
        // prints as true or false.
        out.append("\n" + "Device memory: total " + Math.round(memoryInfo.totalMem * MB) + " MB"
                + ", available " + Math.round(memoryInfo.availMem * MB) + " MB"
                + ", threshold " + Math.round(memoryInfo.threshold * MB) + " MB"
                + ", low memory: " + memoryInfo.lowMemory);
    }

    public static void DumpRuntimeMemoryInfo(ActivityManager activityManager, StringBuilder out) {
        Runtime runtime = Runtime.getRuntime();
        // maxMemory, totalMemory and freeMemory are bytes converted with MB. getMemoryClass is
        // already in MB and is printed unchanged.
        out.append("\n" + "Runtime memory: max " + Math.round(runtime.maxMemory() * MB) + " MB"
                + ", total " + Math.round(runtime.totalMemory() * MB) + " MB"
                + ", free " + Math.round(runtime.freeMemory() * MB) + " MB"
                + ", memory class " + activityManager.getMemoryClass() + " MB");
    }

    public static void DumpProcessMemoryInfo(Context context, ActivityManager activityManager, StringBuilder out) {
        // Asks only about this process's pid. The PSS and private dirty totals come back in KB and
        // are appended only when a first entry exists.
        Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
        if (null != memoryInfos && memoryInfos.length > 0 && null != memoryInfos[0]) {
            out.append("\n" + "Process memory: total PSS " + memoryInfos[0].getTotalPss() + " KB"
                    + ", private dirty " + memoryInfos[0].getTotalPrivateDirty() + " KB");
        }
    }
}
