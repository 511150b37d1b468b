/*
 * A broadcast receiver that logs the intent's "referrer" extra and then hands the intent to
 * AnalyticsManager.onReceive, which offers it to each analytics provider. The two steps use
 * separate try blocks, so a failure while logging does not stop the forwarding.
 */
package com.lanrevo.sdk.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try
        {
            Bundle extras = intent.getExtras();
            String referrer = "";
            if (extras != null)
            {
                referrer = extras.getString("referrer");
            }
            Log.d("InstallReferrerReceiver", "Referrer is: " + referrer);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        try
        {
            AnalyticsManager.getInstance().onReceive(context, intent);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
}
