package com.lanrevo.sdk.tools;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the game's current activity and posts tasks to the main looper.
 */
public class ActivityUtil {

    private static ActivityUtil mInstance = null;

    private Activity mCurrentActivity = null;

    private ActivityUtil() {
    }

    public static ActivityUtil getInstance() {
        if (null == mInstance) {
            synchronized (ActivityUtil.class) {
                if (null == mInstance) {
                    mInstance = new ActivityUtil();
                }
            }
        }
        return mInstance;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * Posted even when called on the main thread, so a task that throws reaches the main-looper
     * guard of LanrevoSDKManager.
     */
    public static void runTaskOnUIThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
