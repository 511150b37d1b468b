package com.lanrevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts ExampleActivity on a Robolectric device (mvn -B -Pexample test), lets the SDK run for a
 * few seconds and prints its log lines, the native stand-in's among them (tag LanrevoNative).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ExampleStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // A device grants the manifest's INTERNET at install; Robolectric needs to be told.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(new Runnable() {
            @Override
            public void run() {
                Robolectric.buildActivity(ExampleActivity.class).setup();
            }
        });
        Thread.sleep(3000);
        ShadowLog.stream = null;
    }
}
