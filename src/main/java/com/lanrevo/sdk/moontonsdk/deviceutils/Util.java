/*
 * Static device lookups: Android id, MD5 text digests, MAC address, telephony device id, ABIs,
 * memory info and the advertising id. The lookups that catch their errors return null or ""
 * instead of throwing. The advertising id and tracking flag come from Google Play services'
 * AdvertisingIdClient through reflection, so that library need not be on the classpath.
 */
package com.lanrevo.sdk.moontonsdk.deviceutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;

/**
 * Device facts that ShareDeviceUtils reads.
 */
public class Util {

    /**
     * A MAC equal to this is treated like a missing one, so getMacAddress goes on to the sysfs
     * file.
     */
    private static final String UNKNOWN_MAC = "02:00:00:00:00:00";

    public static String getAndroidId(Context context) {
        return AndroidIdUtil.getAndroidId(context);
    }

    /**
     * The lowercase hex MD5 of the string's UTF-8 bytes.
     */
    public static String md5(String text) {
        try {
            // A null text throws inside the try and gives null.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x with b & 0xFF gives two lowercase digits per byte, so byte 10 becomes "0a"
                // and the 16-byte digest becomes 32 characters.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * The wlan0 MAC address, "" when unknown.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getMacAddress(Context context) {
        try {
            // The WifiManager is fetched from the application context, not from the caller's
            // context.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String mac = wifiInfo.getMacAddress();
            if (mac != null && !mac.isEmpty() && !mac.equals(UNKNOWN_MAC)) {
                return mac;
            }
        } catch (Throwable error) {
        }

        BufferedReader reader = null;
        String mac = "";
        try {
            // Only the first line is used, trimmed. An unreadable or empty file leaves mac as "".
            reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
            String line = reader.readLine();
            if (line != null) {
                mac = line.trim();
            }
        } catch (Throwable error) {
        }
        // Closed after the try, with close errors ignored, so the reader is released even when
        // readLine threw.
        if (reader != null) {
            try {
                reader.close();
            } catch (Throwable error) {
            }
        }
        return mac;
    }

    /**
     * The TelephonyManager device id, null when the platform refuses it.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    @SuppressWarnings("deprecation")
    public static String getDeviceId(Activity activity) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // A SecurityException from a missing permission, or any other error, gives null.
            return telephonyManager.getDeviceId();
        } catch (Throwable error) {
            return null;
        }
    }

    public static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }

    @SuppressWarnings("deprecation")
    public static String getCpuAbi() {
        // Returns a single ABI name, unlike the list from getSupportedAbis.
        return Build.CPU_ABI;
    }

    public static MemoryInfo GetMemoryInfo(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        MemoryInfo memoryInfo = new MemoryInfo();
        // Fills a fresh MemoryInfo on each call. There is no catch, so a failing ActivityManager
        // call throws to the caller.
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * The advertising id from Google Play services' ads-identifier library, null when the library
     * or the service is absent.
     */
    public static String getPlayAdId(Context context) {
        // getPlayAdId and isPlayTrackingEnabled each do their own reflective lookup, so calling
        // both runs AdvertisingIdClient.getAdvertisingIdInfo twice.
        Object info = getAdvertisingIdInfo(context);
        if (info == null) {
            return null;
        }
        try {
            Object id = info.getClass().getMethod("getId").invoke(info);
            return id == null ? null : id.toString();
        } catch (Throwable error) {
            return null;
        }
    }

    public static Boolean isPlayTrackingEnabled(Context context) {
        Object info = getAdvertisingIdInfo(context);
        if (info == null) {
            return null;
        }
        try {
            Object limited = info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
            // The limit flag is inverted, so true becomes false. A null result stays null, and a
            // non-Boolean result throws a ClassCastException that becomes null.
            return limited == null ? null : !((Boolean) limited);
        } catch (Throwable error) {
            return null;
        }
    }

    private static Object getAdvertisingIdInfo(Context context) {
        try {
            // Loaded by name, so a missing library throws ClassNotFoundException, which is caught
            // as null. The static method is invoked with a null receiver. Any error it raises
            // arrives wrapped in InvocationTargetException and is also caught.
            Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getInfo = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
            return getInfo.invoke(null, context);
        } catch (Throwable error) {
            return null;
        }
    }
}
