/*
 * Drives LanrevoSDKManager under Robolectric and judges it only by the native call lines that
 * TestSupport records. Name-ascending method order runs a_ before b_ starts the update timer, so
 * a_ can wait and still see no tick. b_ then sets debug, log level, config and user info and
 * expects each as a native line. c_ pushes an exception through CrashlyticsManager and looks for
 * it in a CrashInfo data report. INSTRUMENTATION_TEST looper mode runs the main looper on its own
 * thread, so timer ticks arrive without manual idling.
 */
package com.lanrevo.sdk.moontonsdk;

import static com.lanrevo.sdk.TestSupport.nativeLines;
import static com.lanrevo.sdk.TestSupport.waitForNativeLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanrevo.sdk.TestSupport;
import com.lanrevo.sdk.crashlytics.CrashlyticsManager;
import com.lanrevo.sdk.moontonsdk.deviceutils.DeviceEnvironment;
import com.lanrevo.sdk.tools.ActivityUtil;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.HashMap;

/**
 * Core start and the main-thread crash guard. The manager is a singleton whose update timer, once
 * started, runs for the whole JVM: the empty-config case runs first.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanrevoSDKManagerTest {

    /**
     * An empty config map must not start the core: there is no nativeInitApp and so no timer, and
     * empty user info never reaches native, not even as {}.
     */
    @Test
    public void a_emptyConfigAndUserInfoReachNothingNative() throws Exception {
        Activity activity = TestSupport.startActivity();
        LanrevoSDKManager.getInstance().initApp(activity, new HashMap<String, String>());
        LanrevoSDKManager.getInstance().setUserInfomation(new HashMap<String, String>());

        // The pause gives a running timer time to emit nativeUpdate lines, and the loop checks
        // every recorded line, so any tick would fail the test.
        Thread.sleep(1500);
        for (String line : nativeLines()) {
            assertFalse(line, line.startsWith("LanrevoSDKManager.nativeInitApp")
                    || line.startsWith("LanrevoSDKManager.nativeUpdate")
                    || line.startsWith("LanrevoSDKManager.nativeSetUserInformation"));
        }
    }

    @Test
    public void b_initAppHandsConfigAndPathToNativeThenTicks() throws Exception {
        Activity activity = TestSupport.startActivity();
        HashMap<String, String> config = new HashMap<String, String>();
        config.put("app_id", "42");
        HashMap<String, String> user = new HashMap<String, String>();
        user.put("uid", "7");

        LanrevoSDKManager manager = LanrevoSDKManager.getInstance();
        // setDebug is the first call made, which is why its native line is expected at index 0
        // while the others may appear anywhere in the list.
        manager.setDebug(true);
        manager.setLogLevel(3);
        manager.initApp(activity, config);
        manager.setUserInfomation(user);
        manager.onApplicationPause(true);

        assertSame(activity, ActivityUtil.getInstance().getCurrentActivity());
        // The read-write path handed to native is the persistent data path DeviceEnvironment
        // computes for this activity, so the expectation is built from that same call.
        String path = DeviceEnvironment.GetPersistentAssetsDataPath(activity);
        assertEquals("LanrevoSDKManager.nativeSetDebug(true)", nativeLines().get(0));
        assertTrue(nativeLines().contains("LanrevoSDKManager.nativeSetLogLevel(3)"));
        assertTrue(nativeLines().contains("LanrevoSDKManager.nativeSetReadWritePath(" + path + ")"));
        // The config map reaches native serialized as a JSON object of string values, here
        // {"app_id":"42"}.
        assertTrue(nativeLines().contains("LanrevoSDKManager.nativeInitApp({\"app_id\":\"42\"})"));
        assertTrue(nativeLines().contains("LanrevoSDKManager.nativeSetUserInformation({\"uid\":\"7\"})"));
        assertTrue(nativeLines().contains("LanrevoSDKManager.nativeOnApplicationPause(true)"));
        // The tick comes from the timer after initApp, so the test waits for the line instead of
        // reading the list once; 0.2 is the value passed to nativeUpdate.
        assertTrue(waitForNativeLine("LanrevoSDKManager.nativeUpdate(0.2)"));
    }

    /** A crash that the main-looper guard catches goes this way to the data report. */
    @Test
    public void c_crashIsSentAsCrashInfoDataReport() {
        HashMap<String, String> config = new HashMap<String, String>();
        config.put("app_id", "42");
        LanrevoSDKManager.getInstance().initApp(TestSupport.startActivity(), config);

        // A null thread is passed, and the report must still carry the exception class and
        // message.
        CrashlyticsManager.getInstance().sendUncaughtException(null, new RuntimeException("boom"));

        // The loop keeps overwriting sent, so the last CrashInfo send wins, which is the one for
        // this exception.
        String sent = null;
        for (String line : nativeLines()) {
            if (line.startsWith("DataReportManager.nativeSend(CrashInfo, {")) {
                sent = line;
            }
        }
        assertTrue(sent, sent.contains("java.lang.RuntimeException: boom"));
        // The rank value is the literal comma list thread,tid,stackTrace.
        assertTrue(sent, sent.contains("\"rank\":\"thread,tid,stackTrace\""));
    }
}
