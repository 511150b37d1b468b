package com.lanrevo.sdk.crashlytics;

import static com.lanrevo.sdk.TestSupport.nativeLines;
import static com.lanrevo.sdk.TestSupport.printedBy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanrevo.sdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The crash reporter registry. */
@RunWith(RobolectricTestRunner.class)
public class CrashlyticsManagerTest {

    @Test
    public void backendsRegisteredByNameReceiveCrashesAndTheCallbackGetsTheReport() throws Exception {
        Activity activity = TestSupport.startActivity();
        final CrashlyticsManager manager = CrashlyticsManager.getInstance();
        manager.setDebug(true);
        // A null key is expected to reach the native side as an empty string.
        manager.initApp(activity, "app", null);
        manager.init("FireBase", "{\"app_id\": \"1\"}");
        manager.init("lanrevo", "{\"app_id\": \"1\"}");
        final HashMap<String, Object> reports = new HashMap<String, Object>();
        manager.setCrashReportCallback(new CrashlyticsManager.ReportCallback() {
            @Override
            public void onCallback(String eventID, HashMap<String, String> eventParams) {
                // Copied, so the stored report does not depend on what the manager does with its
                // map afterwards.
                reports.put(eventID, new HashMap<String, String>(eventParams));
            }
        });
        final Thread thread = new Thread("crashed");
        // The cause is there so that the stack trace must include its "Caused by" section.
        final Exception crash = new RuntimeException("boom", new IllegalArgumentException("cause"));

        String printed = printedBy(new Runnable() {
            @Override
            public void run() {
                manager.sendUncaughtException(thread, crash);
            }
        });

        assertTrue(nativeLines().contains("CrashlyticsManager.nativeInitApp(app, )"));
        assertTrue(manager.isAvailable("FIREBASE"));
        assertTrue(manager.isAvailable("Lanrevo"));
        assertFalse(manager.isAvailable("bugly"));
        assertEquals("FirebaseCrashlytics.recordException: java.lang.RuntimeException: boom", printed.trim());
        @SuppressWarnings("unchecked")
        HashMap<String, String> report = (HashMap<String, String>) reports.get("CrashInfo");
        assertEquals(thread.toString(), report.get("thread"));
        assertEquals(String.valueOf(thread.getId()), report.get("tid"));
        assertTrue(report.get("stackTrace").startsWith("java.lang.RuntimeException: boom"));
        assertTrue(report.get("stackTrace").contains("Caused by: java.lang.IllegalArgumentException: cause"));
        // rank lists the other report keys in the order they were added.
        assertEquals("thread,tid,stackTrace", report.get("rank"));
    }

    @Test
    public void emptyUnknownOrUnreadableInitsRegisterNothing() {
        CrashlyticsManager manager = CrashlyticsManager.getInstance();
        manager.setDebug(true);

        manager.init("", "{\"app_id\": \"1\"}");
        // A null name is rejected the same way as an empty one.
        manager.init(null, "{\"app_id\": \"1\"}");
        manager.init("nosuch", "{\"app_id\": \"1\"}");
        manager.init("bugly", "");
        manager.init("bugly", "not json");
        // "{}" has no app_id, so Bugly stays unregistered.
        manager.init("bugly", "{}");

        assertFalse(manager.isAvailable("bugly"));
        assertFalse(manager.isAvailable("nosuch"));
        assertFalse(manager.isAvailable(""));
        assertFalse(manager.isAvailable(null));
    }
}
