package com.lanrevo.sdk.analytics;

import static com.lanrevo.sdk.TestSupport.adjust;
import static com.lanrevo.sdk.TestSupport.nativeLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.AdjustAttribution;
import com.lanrevo.sdk.TestSupport;
import com.lanrevo.sdk.analytics.base.AnalyticsType;
import com.lanrevo.sdk.analytics.base.IAnalyticsListener;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * The analytics registry. It lives as long as the JVM: the cases that register nothing run first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnalyticsManagerTest {

    @Test
    public void a_emptyUnknownOrUnreadableInitsRegisterNothing() {
        AnalyticsManager manager = AnalyticsManager.getInstance();
        manager.setDebug(true);

        // Each of these must leave Adjust unregistered: an empty name, an unknown name, and Adjust
        // configs that are empty, not JSON, or lack an app_token.
        manager.init("", "{\"app_token\": \"abcdefghijkl\"}");
        manager.init("nosuch", "{\"app_token\": \"abcdefghijkl\"}");
        manager.init("adjust", "");
        manager.init("adjust", "not json");
        manager.init("adjust", "{}");

        assertFalse(manager.isAvailable("adjust"));
        assertFalse(manager.isAvailable(""));
    }

    @Test
    public void b_eventsReachTheBackendOrTheNativeSideAndPausesReachTheBackend() throws Exception {
        TestSupport.startAdjust(TestSupport.startActivity());
        AnalyticsManager manager = AnalyticsManager.getInstance();
        // A second Adjust init with another token. The log check below expects Adjust never to
        // report that it is already initialized, so this repeated init must not start Adjust
        // again.
        manager.init("adjust", "{\"app_token\": \"zyxwvutsrqpo\"}");

        // The type name is matched regardless of case. The JSON parameters become Adjust callback
        // parameters, and the number 3 arrives as the string "3".
        manager.trackEvent("ADJUST", "tok1", "{\"level\": 3}");
        // Unreadable parameters still queue the event, but with no callback parameters, which
        // shows as null in the map below.
        manager.trackEvent("adjust", "tok2", "not json");
        // Without a type the event goes to the native side, and a missing parameter string reaches
        // it as {}.
        manager.trackEvent("tok3");
        manager.trackEvent("tok4", "{\"a\":1}");

        assertTrue(manager.isAvailable("Adjust"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust")) {
            assertFalse(item.msg, item.msg.contains("already initialized"));
        }
        // The TreeMap sorts by token, which keeps the string stable. Only tok1 and tok2 are in
        // Adjust's queue, because tok3 and tok4 went to the native side only.
        assertEquals("{tok1={\"level\":\"3\"}, tok2=null}", queuedEvents().toString());
        // This line comes from the initApp call inside TestSupport.startAdjust, which hands both
        // app keys to the native side.
        assertTrue(nativeLines().contains("AnalyticsManager.nativeInitApp(android-key, ios-key)"));
        assertTrue(nativeLines().contains("AnalyticsManager.nativeTrackEvent(tok3, {})"));
        assertTrue(nativeLines().contains("AnalyticsManager.nativeTrackEvent(tok4, {\"a\":1})"));

        // Each state is waited for because Adjust switches between background and foreground on
        // its own executor. Quitting is expected to leave Adjust in background, as a pause does.
        manager.onApplicationPause(false);
        assertTrue(waitForBackground(false));
        manager.onApplicationPause(true);
        assertTrue(waitForBackground(true));
        manager.onApplicationPause(false);
        assertTrue(waitForBackground(false));
        manager.onApplicationQuit();
        assertTrue(waitForBackground(true));
    }

    @Test
    public void c_everyListenerIsCalledInOrderAndTheNativeSideOnlyWhenListening() {
        final List<String> calls = new ArrayList<String>();
        IAnalyticsListener first = new RecordingListener("first", calls);
        AnalyticsManager manager = AnalyticsManager.getInstance();
        // A null listener and a second add of first are expected to be ignored: first appears only
        // once in the first round of calls.
        manager.addListener(null);
        manager.addListener(first);
        // This listener throws after it records. The expected calls still show last being called,
        // so one listener's failure must not stop the ones after it.
        manager.addListener(new RecordingListener("throwing", calls) {
            @Override
            public void onAttributionChanged(AnalyticsType analyticsType, String parametersJSONStr) {
                super.onAttributionChanged(analyticsType, parametersJSONStr);
                throw new IllegalStateException("listener fails");
            }
        });
        manager.addListener(new RecordingListener("last", calls));
        manager.addListener(first);
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "net";

        // Fires the attribution listener that the SDK put into Adjust's config, the same way
        // Adjust would fire it.
        adjust().getAdjustConfig().onAttributionChangedListener.onAttributionChanged(attribution);
        // Native listening is on only for the second round, so exactly one nativeOnEventCallback
        // line is expected.
        manager.setNativeListen(true);
        // After this removal, the second round reaches only throwing and last.
        manager.removeListener(first);
        adjust().getAdjustConfig().onAttributionChangedListener.onAttributionChanged(attribution);

        String changed = " onAttributionChanged adjust {\"network\":\"net\"}";
        assertEquals(Arrays.asList("first" + changed, "throwing" + changed, "last" + changed, "throwing" + changed, "last" + changed),
                calls);
        List<String> callbacks = new ArrayList<String>();
        for (String line : nativeLines()) {
            if (line.startsWith("AnalyticsManager.nativeOnEventCallback")) {
                callbacks.add(line);
            }
        }
        assertEquals("[AnalyticsManager.nativeOnEventCallback(adjust, onAttributionChanged, {\"network\":\"net\"})]",
                callbacks.toString());
    }

    /** Event token to callback parameters of the events in Adjust's queue, once both are there. */
    private static Map<String, String> queuedEvents() throws Exception {
        // A TreeMap gives a sorted, stable toString for the assertion in case b.
        final Map<String, String> events = new TreeMap<String, String>();
        // The poll's result is ignored. If the events never arrive, the map is just incomplete,
        // and the assertion in case b fails and shows what was found.
        TestSupport.poll(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Object packageHandler = ReflectionHelpers.getField(adjust(), "packageHandler");
                for (Object activityPackage : (List<?>) ReflectionHelpers.getField(packageHandler, "packageQueue")) {
                    Map<String, String> parameters = ReflectionHelpers.callInstanceMethod(activityPackage, "getParameters");
                    if (parameters.containsKey("event_token")) {
                        events.put(parameters.get("event_token"), parameters.get("callback_params"));
                    }
                }
                // Two events, tok1 and tok2, are expected. Packages without an event_token, such
                // as the session package, are skipped by the check above.
                return events.size() >= 2;
            }
        });
        return events;
    }

    private static boolean waitForBackground(final boolean background) throws Exception {
        // The state object is fetched once, and isInBackground is called on it at each poll.
        final Object state = ReflectionHelpers.getField(adjust(), "internalState");
        return TestSupport.poll(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.<Boolean>callInstanceMethod(state, "isInBackground") == background;
            }
        });
    }

    /**
     * Writes each callback as "name callback type parameters" into a shared list, so a test can
     * compare the order of calls across several listeners; ShareAdjustTest uses it too.
     */
    static class RecordingListener implements IAnalyticsListener {

        private final String name;
        private final List<String> calls;

        RecordingListener(String name, List<String> calls) {
            this.name = name;
            this.calls = calls;
        }

        private void record(String callback, AnalyticsType analyticsType, String parametersJSONStr) {
            calls.add(name + " " + callback + " " + analyticsType.getName() + " " + parametersJSONStr);
        }

        @Override
        public void onSessionSuccess(AnalyticsType analyticsType, String parametersJSONStr) {
            record("onSessionSuccess", analyticsType, parametersJSONStr);
        }

        @Override
        public void onSessionFailure(AnalyticsType analyticsType, String parametersJSONStr) {
            record("onSessionFailure", analyticsType, parametersJSONStr);
        }

        @Override
        public void onEventSuccess(AnalyticsType analyticsType, String parametersJSONStr) {
            record("onEventSuccess", analyticsType, parametersJSONStr);
        }

        @Override
        public void onEventFailure(AnalyticsType analyticsType, String parametersJSONStr) {
            record("onEventFailure", analyticsType, parametersJSONStr);
        }

        @Override
        public void onAttributionChanged(AnalyticsType analyticsType, String parametersJSONStr) {
            record("onAttributionChanged", analyticsType, parametersJSONStr);
        }
    }
}
