/*
 * A single static lookup of the device's ANDROID_ID, which Util.getAndroidId passes straight
 * through.
 */
package com.lanrevo.sdk.moontonsdk.deviceutils;

import android.content.Context;
import android.provider.Settings;

public class AndroidIdUtil {

    /**
     * Settings.Secure ANDROID_ID, null on failure.
     */
    public static String getAndroidId(Context context) {
        // Catching Throwable also covers a null context, so callers only have to handle a null
        // result.
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable error) {
            return null;
        }
    }
}
