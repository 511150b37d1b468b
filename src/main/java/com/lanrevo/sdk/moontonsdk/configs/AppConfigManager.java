/*
 * Reads the app_config.json asset through the application context and returns its full text, or an
 * empty string when any step fails.
 */
package com.lanrevo.sdk.moontonsdk.configs;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.lanrevo.sdk.tools.ContextUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AppConfigManager {
    
    private static final String TAG = "AppConfigManager";

    public static String GetLocalAppConfig() {

        String appConfigJson = "";

        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        
        try {

            Context context = ContextUtil.getApplicationContext();
            AssetManager assetManager = context.getResources().getAssets();

            inputStream = assetManager.open("app_config.json");

            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];

            int byteRead;

            // Copies in 1024-byte chunks until read returns -1; a 2500-byte asset takes reads of
            // 1024, 1024 and 452 bytes.
            while ((byteRead = inputStream.read(buff)) != -1) {
                byteArrayOutputStream.write(buff, 0, byteRead);
            }

            byteArrayOutputStream.flush();
            // The file is JSON, so it is decoded as UTF-8.
            appConfigJson = new String(byteArrayOutputStream.toByteArray(), "UTF-8");

        } catch (Throwable error) {
            // Any failure, including a missing asset, leaves the result as the empty string.
            Log.e(TAG, "GetLocalAppConfig, Exception: " + error.toString());
        }

        // Both streams are closed after the try, each in its own catch, so a failed close of one
        // does not skip the other.
        if (null != byteArrayOutputStream) {

            try {
                byteArrayOutputStream.close();
            } catch (Throwable error) {
                Log.e(TAG, "GetLocalAppConfig, close, Exception: " + error.toString());
            }
        }

        if (null != inputStream) {

            try {
                inputStream.close();
            } catch (Throwable error) {
                Log.e(TAG, "GetLocalAppConfig, close, Exception: " + error.toString());
            }
        }

        return appConfigJson;
    }
}
