package com.lanrevo.sdk.tools;

import android.app.Activity;
import android.content.Context;

public class ContextUtil {

    /**
     * The application context of ActivityUtil's current activity, null while none is set.
     */
    public static Context getApplicationContext() {
        Activity activity = ActivityUtil.getInstance().getCurrentActivity();
        if (null == activity) {
            return null;
        }
        return activity.getApplicationContext();
    }
}
