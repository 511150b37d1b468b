/*
 * Picks a writable persistent storage directory and offers a simple alert dialog.
 * GetPersistentDataPath tries a cached path, then one remembered in shared preferences, then the
 * external files directory, then the internal one. It probes each candidate with a throwaway file
 * and stores the choice in a static field and in preferences. GetPersistentAssetsDataPath appends
 * a fixed subfolder and creates it.
 */
package com.lanrevo.sdk.moontonsdk.deviceutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.lanrevo.sdk.tools.ActivityUtil;

import java.io.File;

public class DeviceEnvironment {

    private static boolean checkSDCardStatus()
    {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED;
    }

    /**
     * Counts a path as writable unless it is null or empty or the probe steps throw; the boolean
     * results of createNewFile and delete are not consulted.
     */
    private static boolean IsPathWriteable(String rwPath)
    {
        boolean isWriteable = true;

        try
        {
            if (rwPath != null && !rwPath.isEmpty())
            {
                File writeTestFile = new File(rwPath,"____x_y_z____");

                // A leftover probe from an earlier run is removed first, so createNewFile starts
                // from a clean state.
                if (writeTestFile.exists())
                {
                    writeTestFile.delete();
                }

                writeTestFile.createNewFile();

                writeTestFile.delete();
            }
            else
            {
                isWriteable = false;
            }
        }
        catch (Throwable th)
        {
            isWriteable = false;

            Log.e("Native",th.toString());
        }

        return isWriteable;
    }

    private static void SavePersistentDataPathToSharedPreferences(SharedPreferences sharedPreferences, String pathName, String path)
    {
        try
        {
            if (null != sharedPreferences &&
                    pathName != null &&
                    path != null &&
                    !pathName.isEmpty() &&
                    !path.isEmpty()) {
                // apply writes asynchronously; null or empty arguments are skipped without a log.
                sharedPreferences.edit().putString(pathName, path).apply();
            }
        }
        catch (Throwable th)
        {
            Log.e("Native",th.toString());
        }
    }

    /**
     * Once non-empty, this cached path is returned directly for the rest of the process, whichever
     * activity asks.
     */
    private static String mPersistentDataPath = "";
    private static String GetPersistentDataPath(Activity activity)
    {
        if (!mPersistentDataPath.isEmpty())
        {
            return mPersistentDataPath;
        }

        SharedPreferences sharedPreferences = null;

        try
        {
            // If this throws, sharedPreferences stays null and the later saves are skipped, but a
            // path is still chosen.
            sharedPreferences = activity.getSharedPreferences("DeviceSettings", Context.MODE_PRIVATE);
            String persistentDataPath = sharedPreferences.getString("__x__PersistPath_x__KEY__", "");
            if (!persistentDataPath.isEmpty())
            {
                // A remembered path is reused only while it stays writable; otherwise the search
                // falls through to the external directory.
                if (IsPathWriteable(persistentDataPath))
                {
                    mPersistentDataPath = persistentDataPath;
                    return mPersistentDataPath;
                }
            }
        }
        catch (Throwable th)
        {
            Log.e("Native",th.toString());
        }

        try
        {
            // getExternalFilesDir can return null when external storage is unavailable; the
            // resulting exception is caught and the internal directory is used.
            String sdNewPath = activity.getExternalFilesDir("").getAbsolutePath();
            if (!sdNewPath.isEmpty())
            {
                if (IsPathWriteable(sdNewPath))
                {
                    mPersistentDataPath = sdNewPath;

                    SavePersistentDataPathToSharedPreferences(sharedPreferences,"__x__PersistPath_x__KEY__", mPersistentDataPath);

                    return mPersistentDataPath;
                }
            }
        }
        catch (Throwable th)
        {
            Log.e("Native",th.toString());
        }

        // Final fallback, taken without a writability probe.
        mPersistentDataPath = activity.getFilesDir().getAbsolutePath();

        SavePersistentDataPathToSharedPreferences(sharedPreferences,"__x__PersistPath_x__KEY__", mPersistentDataPath);

        return mPersistentDataPath;
    }

    public static String GetPersistentAssetsDataPath(Activity activity)
    {
        String path = GetPersistentDataPath(activity);
        // The result always ends with a slash and is returned even if mkdirs fails or throws.
        path += "/lanrevo_sdk/";

        try
        {
            File file = new File(path);

            if (!file.exists())
            {
                file.mkdirs();
            }
        }
        catch (Throwable throwable)
        {
            Log.e("Native", throwable.toString());
        }

        return path;
    }

    public void ShowAlertDialog(final String sTitle, final String sContent)
    {
        // Builds the alert on the UI thread against the current activity; any failure is swallowed
        // and no dialog appears.
        ActivityUtil.runTaskOnUIThread(new Runnable() {
            @Override
            public void run() {

                try
                {
                    new AlertDialog.Builder(ActivityUtil.getInstance().getCurrentActivity())
                            .setTitle(sTitle)
                            .setMessage(sContent)
                            .setPositiveButton("Confirm",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {

                                        }
                                    }).create().show();
                }
                catch (Throwable th)
                {

                }
            }
        });
    }
}
