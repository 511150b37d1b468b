/*
 * Starts the SDK's managers when the activity is created and reports pause and resume to two of
 * them. onCreate fills a small config map, turns debug on, and calls initApp on LanrevoSDKManager,
 * DataReportManager, CrashlyticsManager and AnalyticsManager in that order. It then picks a
 * backend by name for the crash and analytics managers. onResume and onPause pass the pause state
 * to LanrevoSDKManager and AnalyticsManager.
 */
package com.lanrevo.example;

import android.app.Activity;
import android.os.Bundle;

import com.lanrevo.sdk.analytics.AnalyticsManager;
import com.lanrevo.sdk.crashlytics.CrashlyticsManager;
import com.lanrevo.sdk.moontonsdk.LanrevoSDKManager;
import com.lanrevo.sdk.moontonsdk.datareport.DataReportManager;

import java.util.HashMap;

/**
 * The game's part: sets the SDK going in onCreate and tells it of pauses.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HashMap<String, String> config = new HashMap<String, String>();
        config.put("app_id", "example-app");
        config.put("channel", "robolectric");

        // setDebug comes before initApp for each manager that takes it, so the flag is already on
        // while that manager initializes.
        LanrevoSDKManager.getInstance().setDebug(true);
        LanrevoSDKManager.getInstance().initApp(this, config);

        DataReportManager.getInstance().initApp(this, "player-1", "example-app");

        CrashlyticsManager.getInstance().setDebug(true);
        CrashlyticsManager.getInstance().initApp(this, "example-app", "example-key");
        CrashlyticsManager.getInstance().init("lanrevo", "{\"app_id\": \"example-app\"}");

        AnalyticsManager.getInstance().setDebug(true);
        AnalyticsManager.getInstance().initApp(this, "example-android-key", "example-ios-key");
        // The name adjust matches AnalyticsType.adjust. app_token is the first of the two keys
        // ShareAdjust.init reads its token from.
        AnalyticsManager.getInstance().init("adjust", "{\"app_token\": \"exampletoken\"}");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LanrevoSDKManager.getInstance().onApplicationPause(false);
        AnalyticsManager.getInstance().onApplicationPause(false);
    }

    @Override
    protected void onPause() {
        // The SDK hears of a pause before super.onPause runs. In onResume it is told only after
        // super.onResume.
        LanrevoSDKManager.getInstance().onApplicationPause(true);
        AnalyticsManager.getInstance().onApplicationPause(true);
        super.onPause();
    }
}
