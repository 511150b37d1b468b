/*
 * Tests that the Bugly crash backend starts only when it is not disabled and has an app_id, judged
 * by whether the JVM's default uncaught-exception handler changes. Case a calls the backend
 * directly and expects the handler to stay untouched. Case b registers the backend through
 * CrashlyticsManager and expects a Bugly handler.
 */
package com.lanrevo.sdk.crashlytics;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanrevo.sdk.TestSupport;
import com.lanrevo.sdk.crashlytics.bugly.ShareCrashlyticsBugly;
import com.lanrevo.sdk.tools.ActivityUtil;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * The Bugly backend. Bugly takes over the default uncaught-exception handler when it starts, and
 * ends the JVM on the next uncaught exception: nothing is thrown here, and the started case runs last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuglyBackendTest {

    @Test
    public void a_disabledOrWithoutAppIdBuglyDoesNotStart() {
        Activity activity = TestSupport.startActivity();
        // Makes the activity reachable through ActivityUtil and ContextUtil while the backend
        // runs.
        ActivityUtil.getInstance().setCurrentActivity(activity);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        HashMap<String, Object> disabled = new HashMap<String, Object>();
        disabled.put("Enabled", "0");
        disabled.put("app_id", "900000001");
        HashMap<String, Object> withoutAppId = new HashMap<String, Object>();
        withoutAppId.put("Enabled", "1");

        ShareCrashlyticsBugly.getInstance().init(activity, disabled);
        ShareCrashlyticsBugly.getInstance().init(activity, withoutAppId);
        // Any start work posted to the main looper runs before the check.
        shadowOf(Looper.getMainLooper()).idle();

        // The same handler object means that neither init started Bugly.
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void b_initWithAppIdStartsBugly() {
        Activity activity = TestSupport.startActivity();
        CrashlyticsManager manager = CrashlyticsManager.getInstance();
        manager.setDebug(true);
        manager.initApp(activity, "app", "key");

        // A lower-case name and an app_id with no Enabled key are expected to start Bugly.
        manager.init("bugly", "{\"app_id\": \"900000001\"}");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manager.isAvailable("bugly"));
        String handler = Thread.getDefaultUncaughtExceptionHandler().getClass().getName();
        // The check is by package name, so any Bugly handler class passes.
        assertTrue(handler, handler.startsWith("com.tencent.bugly"));
    }
}
