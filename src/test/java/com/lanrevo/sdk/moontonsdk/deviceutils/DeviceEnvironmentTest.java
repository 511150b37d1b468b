/*
 * Covers GetPersistentAssetsDataPath and ShowAlertDialog. GetPersistentAssetsDataPath picks a
 * writable base directory, remembers it in the DeviceSettings preferences and returns it with
 * /lanrevo_sdk/ appended. ShowAlertDialog shows a dialog on the current activity. Each path test
 * first clears the static mPersistentDataPath cache, so the lookup runs again instead of returning
 * an earlier result.
 */
package com.lanrevo.sdk.moontonsdk.deviceutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lanrevo.sdk.TestSupport;
import com.lanrevo.sdk.tools.ActivityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The persistent data path and the alert dialog. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEnvironmentTest {

    /**
     * Preference key under which the base path is stored, without the lanrevo_sdk suffix.
     */
    private static final String KEY = "__x__PersistPath_x__KEY__";

    @Test
    public void persistentPathIsMadeAndRemembered() {
        Activity activity = TestSupport.startActivity();
        ReflectionHelpers.setStaticField(DeviceEnvironment.class, "mPersistentDataPath", "");

        String path = DeviceEnvironment.GetPersistentAssetsDataPath(activity);

        // The returned path ends with a slash, and the directory exists once the call returns.
        assertTrue(path, path.endsWith("/lanrevo_sdk/"));
        assertTrue(new File(path).isDirectory());
        String remembered = preferences(activity).getString(KEY, "");
        // Example: a stored base of /data/x comes back as /data/x/lanrevo_sdk/.
        assertEquals(remembered + "/lanrevo_sdk/", path);
    }

    @Test
    public void unwritableRememberedPathIsReplaced() {
        Activity activity = TestSupport.startActivity();
        ReflectionHelpers.setStaticField(DeviceEnvironment.class, "mPersistentDataPath", "");
        // A stored base under /proc cannot hold the new directory, so the method must drop it;
        // commit writes synchronously, so the bad value is in place before the call.
        preferences(activity).edit().putString(KEY, "/proc/no-such-dir").commit();

        String path = DeviceEnvironment.GetPersistentAssetsDataPath(activity);

        // The replacement is the app's external files dir, and it also overwrites the stored base.
        assertEquals(activity.getExternalFilesDir("").getAbsolutePath() + "/lanrevo_sdk/", path);
        assertEquals(activity.getExternalFilesDir("").getAbsolutePath(), preferences(activity).getString(KEY, ""));
    }

    @Test
    public void alertDialogShowsOnTheCurrentActivity() {
        Activity activity = TestSupport.startActivity();
        ActivityUtil.getInstance().setCurrentActivity(activity);

        // idle() runs the main-looper work queued by the call, so the dialog exists and shows
        // before the checks.
        new DeviceEnvironment().ShowAlertDialog("Title", "Content");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's context wraps the activity, so the wrapper's base context is compared.
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Content", shadowOf(dialog).getMessage().toString());
    }

    private static SharedPreferences preferences(Activity activity) {
        return activity.getSharedPreferences("DeviceSettings", Context.MODE_PRIVATE);
    }
}
