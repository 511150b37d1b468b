/*
 * Tests the Adjust backend, ShareAdjust. The first case starts Adjust offline and fires each
 * listener in Adjust's config directly with hand-built result objects. It checks that a recording
 * listener gets each result as JSON under the adjust type, and that the attribution fields become
 * report data. The second case sends an install-referrer broadcast and checks that Adjust stored
 * the referrer in its own preferences.
 */
package com.lanrevo.sdk.analytics;

import static com.lanrevo.sdk.TestSupport.adjust;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.lanrevo.sdk.TestSupport;
import com.lanrevo.sdk.analytics.adjust.ShareAdjust;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Adjust backend and the install referrer broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ShareAdjustTest {

    @Test
    public void adjustCallbacksReachListenersAsJsonAndAttributionIsReported() throws Exception {
        Activity activity = TestSupport.startActivity();
        TestSupport.startAdjust(activity);
        List<String> calls = new ArrayList<String>();
        AnalyticsManager.getInstance().addListener(new AnalyticsManagerTest.RecordingListener("game", calls));
        // Before any attribution is reported, a key has no report data.
        assertNull(ShareAdjust.getInstance().GetReportData("network"));
        AdjustConfig config = adjust().getAdjustConfig();
        AdjustSessionSuccess sessionSuccess = new AdjustSessionSuccess();
        sessionSuccess.message = "session ok";
        AdjustSessionFailure sessionFailure = new AdjustSessionFailure();
        sessionFailure.willRetry = true;
        AdjustEventSuccess eventSuccess = new AdjustEventSuccess();
        eventSuccess.eventToken = "tok1";
        AdjustEventFailure eventFailure = new AdjustEventFailure();
        eventFailure.eventToken = "tok2";
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "net";
        attribution.campaign = "camp";
        attribution.adgroup = "group";
        attribution.creative = "art";

        config.onSessionTrackingSucceededListener.onFinishedSessionTrackingSucceeded(sessionSuccess);
        config.onSessionTrackingFailedListener.onFinishedSessionTrackingFailed(sessionFailure);
        config.onEventTrackingSucceededListener.onFinishedEventTrackingSucceeded(eventSuccess);
        config.onEventTrackingFailedListener.onFinishedEventTrackingFailed(eventFailure);
        config.onAttributionChangedListener.onAttributionChanged(attribution);
        // Also hands the attribution to Adjust's own handler, besides the config listener above.
        // The report data is checked only after both.
        adjust().updateAttributionI(attribution);

        // Only the fields set above appear in the JSON. The one exception is willRetry on the
        // event failure, which shows as false even though it was never set.
        assertEquals(Arrays.asList(
                "game onSessionSuccess adjust {\"message\":\"session ok\"}",
                "game onSessionFailure adjust {\"willRetry\":true}",
                "game onEventSuccess adjust {\"eventToken\":\"tok1\"}",
                "game onEventFailure adjust {\"eventToken\":\"tok2\",\"willRetry\":false}",
                "game onAttributionChanged adjust {\"network\":\"net\",\"campaign\":\"camp\",\"adgroup\":\"group\",\"creative\":\"art\"}"),
                calls);
        assertEquals("net", ShareAdjust.getInstance().GetReportData("network"));
        assertEquals("camp", ShareAdjust.getInstance().GetReportData("campaign"));
        assertEquals("group", ShareAdjust.getInstance().GetReportData("adgroup"));
        assertEquals("art", ShareAdjust.getInstance().GetReportData("creative"));
        // adid was never set on the attribution, so no report data is expected for it.
        assertNull(ShareAdjust.getInstance().GetReportData("adid"));
    }

    @Test
    public void installReferrerBroadcastReachesAdjust() {
        Activity activity = TestSupport.startActivity();
        // The install-referrer action. The referrer extra is the value Adjust is expected to
        // store.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        intent.putExtra("referrer", "utm_source=lanrevo");

        activity.sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so the looper is drained before the
        // result is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Adjust's preference file and key. The empty default makes the contains check fail with a
        // readable message if nothing was stored.
        String referrers = activity.getSharedPreferences("adjust_preferences", 0).getString("raw_referrers", "");
        assertTrue(referrers, referrers.contains("utm_source=lanrevo"));
    }
}
