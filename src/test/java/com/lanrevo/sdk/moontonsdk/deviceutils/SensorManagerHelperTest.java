/*
 * Installs the shake detector from SensorManagerHelper on a Robolectric accelerometer and feeds it
 * hand-built samples through ShadowSensorManager. A run of tiny x values must leave
 * DroidDialog.mStaticCurrentDialog null. Alternating large x values must then open the log viewer.
 * feed spaces the samples so that none is dropped for arriving too soon.
 */
package com.lanrevo.sdk.moontonsdk.deviceutils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.lanrevo.sdk.TestSupport;
import com.lanrevo.sdk.tools.ActivityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Shake to open the log viewer: slow movement opens nothing, a shake opens it. */
@RunWith(RobolectricTestRunner.class)
public class SensorManagerHelperTest {

    @Test
    public void shakeOpensTheLogViewer() throws Exception {
        Activity activity = TestSupport.startActivity();
        ActivityUtil.getInstance().setCurrentActivity(activity);
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensorManager = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added to the shadow before the helper installs, so there is a
        // sensor for it to listen on.
        shadowSensorManager.addSensor(accelerometer);

        SensorManagerHelper.getInstance().InstallEasyShowLog(activity.getFilesDir() + "/sdk.log");
        // idle() runs any main-looper work queued by the install before samples arrive.
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < 10; i++) {
            // x grows from 0 to 0.09 in steps of 0.01 with y at 0 and z at 9.8, far too little
            // change to count as a shake.
            feed(shadowSensorManager, accelerometer, 0.01f * i);
        }
        assertNull(DroidDialog.mStaticCurrentDialog);

        // A swing of 20000 counts as fast even with 40 s between samples, however slow the machine.
        for (int i = 0; i < 10 && DroidDialog.mStaticCurrentDialog == null; i++) {
            // Each sample flips x between 10000 and -10000, and the loop stops as soon as the
            // viewer opens, after at most ten samples.
            feed(shadowSensorManager, accelerometer, i % 2 == 0 ? 10000f : -10000f);
        }
        assertNotNull(DroidDialog.mStaticCurrentDialog);
        assertTrue(DroidDialog.mStaticCurrentDialog.isShowing());
    }

    private static void feed(ShadowSensorManager sensorManager, Sensor sensor, float x) throws InterruptedException {
        // The helper drops samples less than 50 ms apart.
        Thread.sleep(60);
        // The event goes to every listener registered on the shadow manager, the helper's
        // included.
        sensorManager.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[] {x, 0f, 9.8f}).build());
    }
}
