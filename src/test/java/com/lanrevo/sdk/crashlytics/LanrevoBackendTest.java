package com.lanrevo.sdk.crashlytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanrevo.sdk.TestSupport;
import com.lanrevo.sdk.crashlytics.lanrevo.ExceptionHandler;
import com.lanrevo.sdk.crashlytics.lanrevo.ShareCrashlyticsLanrevo;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The own backend's handler saves an uncaught exception to a dump file. Each crash is saved by
 * a thread of its own that waits ten seconds before it notifies; the tests wait for that thread.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanrevoBackendTest {

    private static final AtomicInteger notified = new AtomicInteger();
    private static final AtomicInteger killed = new AtomicInteger();

    /** Named like the platform's handler that kills the application. */
    private static final class KillApplicationHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            killed.incrementAndGet();
        }
    }

    @Test
    public void a_uncaughtExceptionIsSavedReadBackThenConsumed() throws Exception {
        // The handler that the own backend finds at its start is handed every crash after the save.
        Thread.setDefaultUncaughtExceptionHandler(new KillApplicationHandler());
        CrashlyticsManager manager = CrashlyticsManager.getInstance();
        manager.initApp(TestSupport.startActivity(), "app", "key");
        manager.init("lanrevo", "{\"app_id\": \"1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        ExceptionHandler.getInstance().setCallback(new ExceptionHandler.HandleCallback() {
            @Override
            public void onNotify() {
                notified.incrementAndGet();
            }
        });

        crashAndWaitForTheSave();

        assertEquals(1, notified.get());
        assertEquals(1, killed.get());
        String dump = ExceptionHandler.getInstance().getUncaughtException(true);
        assertTrue(dump, dump.contains("stackTrace: java.lang.RuntimeException: Test Thread Crash"));
        assertTrue(dump, dump.contains("exception at thread: " + CrashlyticsManager.testThread));
        assertEquals(dump, ExceptionHandler.getInstance().getUncaughtException(false));
        assertEquals("", ExceptionHandler.getInstance().getUncaughtException(true));
    }

    @Test
    public void b_afterUninstallTheCallbackIsNotNotified() throws Exception {
        ShareCrashlyticsLanrevo.Uninstall();

        crashAndWaitForTheSave();

        assertEquals(1, notified.get());
        // getUncaughtException has turned reporting on, so the crash is still saved.
        assertFalse(ExceptionHandler.getInstance().getUncaughtException(false).isEmpty());
    }

    private static void crashAndWaitForTheSave() throws InterruptedException {
        CrashlyticsManager.threadThrowable();
        CrashlyticsManager.testThread.join(60000);
        assertFalse(CrashlyticsManager.testThread.isAlive());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ExceptionHandler-saveException")) {
                thread.join(60000);
                assertFalse(thread.isAlive());
            }
        }
    }
}
