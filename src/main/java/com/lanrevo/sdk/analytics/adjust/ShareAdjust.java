/*
 * Forwards the game's analytics calls to the Adjust SDK and turns Adjust's results into JSON for
 * one listener. init builds an AdjustConfig from the params and registers five callbacks. Each
 * callback copies an Adjust result's fields into a JSONObject and passes its string to mListener
 * with AnalyticsType.adjust. init then starts Adjust with onCreate. trackEvent, resume, pause and
 * destroy call Adjust's static methods directly, and GetReportData reads the current attribution
 * back. setDebug must come before init, because the debug flag picks Adjust's sandbox or
 * production environment and gates the error logs.
 */
package com.lanrevo.sdk.analytics.adjust;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.lanrevo.sdk.analytics.base.AnalyticsBase;
import com.lanrevo.sdk.analytics.base.AnalyticsType;
import com.lanrevo.sdk.analytics.base.IAnalyticsListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics backed by Adjust. It is a lazily created singleton that is configured through init,
 * and hands Adjust's callbacks to the listener as JSON.
 */
public class ShareAdjust extends AnalyticsBase {

    private final String	TAG = "ShareAdjust";
    /**
     * The one instance; getInstance creates it and nothing resets it.
     */
    private static ShareAdjust mInstance = null;

    /**
     * Each Adjust callback reads this when it fires, so setListener may come before or after init.
     * While it is null, results are built and then dropped.
     */
    private IAnalyticsListener mListener = null;

    private ShareAdjust() {
    }

    /**
     * Get instance of the singleton.
     * @return a ShareAdjust instance
     */
    public static ShareAdjust getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (null == mInstance) {
            synchronized(ShareAdjust.class) {
                if (null == mInstance) {
                    mInstance = new ShareAdjust();
                }
            }
        }
        return mInstance;
    }

    public void setListener(IAnalyticsListener listener) {
        mListener = listener;
    }

    /**
     * Initialization method.
     * @param context application context.
     * @param params dictionary parameters.
     */
    @Override
    public void init(Context context, HashMap<String, Object> params) {
        // A null map returns before setContext, so the stored context is left as it was.
        if (null == params) {
            if (isDebug()) {
                Log.e(TAG, "init, parameters is null");
            }
            return;
        }

        setContext(context);

        try {
            // Only the exact string "0" disables tracking.
            if (params.containsKey("Enabled")) {
                // Any value type works through toString: Integer 0 and String "0" both disable,
                // but "false" or "00" does not. A key present with a null value throws, and the
                // catch below ends init without starting Adjust.
                String enabled = params.get("Enabled").toString();
                if (enabled.equals("0")) {
                    return;
                }
            }

            // app_token wins when both spellings are present. With neither, AdjustConfig gets an
            // empty token.
            String appToken = "";
            if (params.containsKey("app_token")) {
                appToken = params.get("app_token").toString();
            }
            else if (params.containsKey("AppToken")) {
                appToken = params.get("AppToken").toString();
            }

            // The debug flag is read once here, so changing it after init does not move Adjust
            // between sandbox and production.
            String environment = isDebug() ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
            AdjustConfig config = new AdjustConfig(context, appToken, environment);

            // Every callback writes its fields through put, so a field that can't be stored does
            // not stop the other fields or the listener call.
            config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
                @Override
                public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess success) {
                    JSONObject json = new JSONObject();
                    put(json, "message", success.message);
                    put(json, "timestamp", success.timestamp);
                    put(json, "adid", success.adid);
                    put(json, "jsonResponse", success.jsonResponse);
                    if (null != mListener) {
                        mListener.onSessionSuccess(AnalyticsType.adjust, json.toString());
                    }
                }
            });
            config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
                @Override
                public void onFinishedSessionTrackingFailed(AdjustSessionFailure failure) {
                    JSONObject json = new JSONObject();
                    put(json, "message", failure.message);
                    put(json, "timestamp", failure.timestamp);
                    put(json, "adid", failure.adid);
                    put(json, "willRetry", failure.willRetry);
                    put(json, "jsonResponse", failure.jsonResponse);
                    if (null != mListener) {
                        mListener.onSessionFailure(AnalyticsType.adjust, json.toString());
                    }
                }
            });
            config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
                @Override
                public void onFinishedEventTrackingSucceeded(AdjustEventSuccess success) {
                    JSONObject json = new JSONObject();
                    put(json, "message", success.message);
                    put(json, "timestamp", success.timestamp);
                    put(json, "adid", success.adid);
                    put(json, "eventToken", success.eventToken);
                    put(json, "jsonResponse", success.jsonResponse);
                    if (null != mListener) {
                        mListener.onEventSuccess(AnalyticsType.adjust, json.toString());
                    }
                }
            });
            config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
                @Override
                public void onFinishedEventTrackingFailed(AdjustEventFailure failure) {
                    JSONObject json = new JSONObject();
                    put(json, "message", failure.message);
                    put(json, "timestamp", failure.timestamp);
                    put(json, "adid", failure.adid);
                    put(json, "eventToken", failure.eventToken);
                    put(json, "willRetry", failure.willRetry);
                    put(json, "jsonResponse", failure.jsonResponse);
                    if (null != mListener) {
                        mListener.onEventFailure(AnalyticsType.adjust, json.toString());
                    }
                }
            });
            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution attribution) {
                    JSONObject json = new JSONObject();
                    put(json, "trackerToken", attribution.trackerToken);
                    put(json, "trackerName", attribution.trackerName);
                    put(json, "network", attribution.network);
                    put(json, "campaign", attribution.campaign);
                    put(json, "adgroup", attribution.adgroup);
                    put(json, "creative", attribution.creative);
                    put(json, "clickLabel", attribution.clickLabel);
                    put(json, "adid", attribution.adid);
                    if (null != mListener) {
                        mListener.onAttributionChanged(AnalyticsType.adjust, json.toString());
                    }
                }
            });

            // Adjust.onCreate runs only after all five listeners are on the config. It is skipped
            // when Enabled is "0" or when anything above threw.
            Adjust.onCreate(config);
        }
        catch (Exception e) {
            if (isDebug()) {
                Log.e(TAG, "init, Exception" + e.toString());
            }
        }
    }

    /**
     * Each parameter is sent as a callback parameter, with its value as a String.
     */
    @Override
    public void trackEvent(String eventToken, HashMap<String, Object> params) {
        // Null params send the event with no callback parameters. A null value is sent as the text
        // "null", and the Integer 5 as "5".
        AdjustEvent event = new AdjustEvent(eventToken);
        if (null != params) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                event.addCallbackParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        Adjust.trackEvent(event);
    }

    @Override
    public void resume() {
        Adjust.onResume();
    }

    @Override
    public void pause() {
        Adjust.onPause();
    }

    /**
     * Adjust 4 has no teardown, and setEnabled(false) would outlive the app's next start.
     */
    @Override
    public void destroy() {
        Adjust.onPause();
    }

    /**
     * Hands the install referrer to Adjust.
     */
    public void onReceive(Context context, Intent intent) {
        // Without a referrer extra, nothing is sent.
        String referrer = intent.getStringExtra("referrer");
        if (null == referrer) {
            return;
        }
        Adjust.setReferrer(referrer, context);
    }

    /**
     * A field of the current attribution, null while there is none.
     */
    public String GetReportData(String key) {
        // Keys are compared exactly, so "Network" returns null just like an unknown key.
        AdjustAttribution attribution = Adjust.getAttribution();
        if (null == attribution || null == key) {
            return null;
        }
        if (key.equals("network")) {
            return attribution.network;
        }
        if (key.equals("campaign")) {
            return attribution.campaign;
        }
        if (key.equals("adgroup")) {
            return attribution.adgroup;
        }
        if (key.equals("creative")) {
            return attribution.creative;
        }
        return null;
    }

    private void put(JSONObject json, String key, Object value) {
        try {
            // JSONObject.put with a null value removes the key, so a null Adjust field is absent
            // from the JSON rather than written as null. Any exception is swallowed here.
            json.put(key, value);
        }
        catch (Exception e) {
            if (isDebug()) {
                Log.e(TAG, "put, Exception" + e.toString());
            }
        }
    }
}
