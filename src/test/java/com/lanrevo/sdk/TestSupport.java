package com.lanrevo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import androidx.test.platform.app.InstrumentationRegistry;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.scheduler.ThreadExecutor;
import com.lanrevo.sdk.analytics.AnalyticsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared steps of the tests: a started activity, and the lines that the native stand-in logged.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Builds and resumes an activity on the main thread, in either looper mode. */
    public static Activity startActivity() {
        final Activity[] activity = new Activity[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(new Runnable() {
            @Override
            public void run() {
                activity[0] = Robolectric.buildActivity(Activity.class).setup().get();
            }
        });
        return activity[0];
    }

    /** What reached the native side, one call a line, as the stand-in logs it. */
    public static List<String> nativeLines() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LanrevoNative")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Checks the condition every 100 ms for up to 30 seconds, and says whether it came true. */
    public static boolean poll(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Waits up to 30 seconds for a native line, and says whether it came. */
    public static boolean waitForNativeLine(final String line) throws Exception {
        return poll(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nativeLines().contains(line);
            }
        });
    }

    /** What the task prints on System.out, where the Firebase stand-in prints. */
    public static String printedBy(Runnable task) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            task.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /**
     * Starts Adjust as the SDK does, through AnalyticsManager, offline so that it queues its
     * packages instead of sending them. A device grants the manifest's INTERNET at install.
     * Adjust.onCreate only queues Adjust's own start on its executor, and that start replaces its
     * attribution and makes its package handler: this waits, up to 30 seconds, until it has run.
     */
    public static void startAdjust(Activity activity) throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Adjust.setOfflineMode(true);
        AnalyticsManager.getInstance().setDebug(true);
        AnalyticsManager.getInstance().initApp(activity, "android-key", "ios-key");
        AnalyticsManager.getInstance().init("Adjust", "{\"app_token\": \"abcdefghijkl\"}");
        final AtomicBoolean started = new AtomicBoolean();
        ThreadExecutor executor = ReflectionHelpers.getField(adjust(), "executor");
        executor.submit(new Runnable() {
            @Override
            public void run() {
                started.set(true);
            }
        });
        boolean done = poll(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return started.get();
            }
        });
        if (!done) {
            throw new AssertionError("Adjust did not start within 30 seconds");
        }
    }

    /** Adjust's own handler, which holds its config, state and queue. */
    public static IActivityHandler adjust() {
        return ReflectionHelpers.getField(Adjust.getDefaultInstance(), "activityHandler");
    }
}
