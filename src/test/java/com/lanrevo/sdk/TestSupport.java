package com.lanrevo.sdk;

import android.app.Activity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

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

    /** Waits up to five seconds for a native line, and says whether it came. */
    public static boolean waitForNativeLine(String line) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            if (nativeLines().contains(line)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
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
}
