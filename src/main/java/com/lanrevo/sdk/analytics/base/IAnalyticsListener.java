package com.lanrevo.sdk.analytics.base;

/**
 * Callbacks of an analytics backend, each with its fields as a JSON object string.
 */
public interface IAnalyticsListener {

    void onSessionSuccess(AnalyticsType analyticsType, String parametersJSONStr);

    void onSessionFailure(AnalyticsType analyticsType, String parametersJSONStr);

    void onEventSuccess(AnalyticsType analyticsType, String parametersJSONStr);

    void onEventFailure(AnalyticsType analyticsType, String parametersJSONStr);

    void onAttributionChanged(AnalyticsType analyticsType, String parametersJSONStr);
}
