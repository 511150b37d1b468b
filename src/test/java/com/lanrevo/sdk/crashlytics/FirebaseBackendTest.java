package com.lanrevo.sdk.crashlytics;

import static com.lanrevo.sdk.TestSupport.printedBy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanrevo.sdk.TestSupport;
import com.lanrevo.sdk.crashlytics.firebase.ShareCrashlyticsFirebase;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The Firebase backend. Collection, once on, stays on for the JVM: the disabled case runs first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirebaseBackendTest {

    private static final Runnable CRASH = new Runnable() {
        @Override
        public void run() {
            // The thread is null, and only the exception is expected in the printed record.
            CrashlyticsManager.getInstance().sendUncaughtException(null, new IllegalStateException("boom"));
        }
    };

    @Test
    public void a_disabledBackendRecordsNothingAndARepeatedInitIsIgnored() {
        Activity activity = TestSupport.startActivity();
        CrashlyticsManager manager = CrashlyticsManager.getInstance();
        manager.initApp(activity, "app", "key");

        manager.init("firebase", "{\"Enabled\": \"0\", \"app_id\": \"1\"}");
        // The backend is already registered. The empty print below shows that this init had no
        // effect.
        manager.init("firebase", "{\"app_id\": \"1\"}");

        assertTrue(manager.isAvailable("firebase"));
        assertEquals("", printedBy(CRASH));
    }

    @Test
    public void b_initWithAppIdRecordsCrashes() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("app_id", "1");
        // Calling the backend itself skips the manager's registration, which case a already made.
        ShareCrashlyticsFirebase.getInstance().init(TestSupport.startActivity(), params);

        assertEquals("FirebaseCrashlytics.recordException: java.lang.IllegalStateException: boom",
                printedBy(CRASH).trim());
    }
}
