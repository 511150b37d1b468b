/*
 * Tests DroidDialog, built by DroidDialog.Builder, which shows a text file, offers a confirmed
 * truncate and a close button, and records itself in the static mStaticCurrentDialog. setUp writes
 * a fresh three-line sdk.log into the activity's files dir before each test, so every test starts
 * from the same 14-byte file.
 */
package com.lanrevo.sdk.moontonsdk.deviceutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.lanrevo.sdk.TestSupport;
import com.lanrevo.sdk.moontonsdk.R;
import com.lanrevo.sdk.tools.ActivityUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;

/** The log viewer. */
@RunWith(RobolectricTestRunner.class)
public class DroidDialogTest {

    private Activity activity;
    private File log;

    @Before
    public void setUp() throws Exception {
        activity = TestSupport.startActivity();
        ActivityUtil.getInstance().setCurrentActivity(activity);
        log = new File(activity.getFilesDir(), "sdk.log");
        FileWriter writer = new FileWriter(log);
        writer.write("one\ntwo\nthree\n");
        writer.close();
    }

    @Test
    public void showsTheFilePaddedThenDeleteTruncatesAfterYes() {
        DroidDialog droidDialog = new DroidDialog.Builder(activity).readFile(log.getPath()).cancelable(false, false).show();

        assertTrue(droidDialog.dialog.isShowing());
        StringBuilder expected = new StringBuilder("one\ntwo\nthree\n");
        // The viewer pads short content: for this three-line file the loop adds 28 more newlines,
        // one for each i from 3 to 30.
        for (int i = 3; i <= 30; i++) {
            expected.append('\n');
        }
        assertEquals(expected.toString(), content(droidDialog));

        // The delete button opens a confirmation dialog instead of acting at once.
        droidDialog.dialog.findViewById(R.id.deletefile).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button leaves the file at 14 bytes, that is one, two and three plus their
        // three newlines.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(14, log.length());

        droidDialog.dialog.findViewById(R.id.deletefile).performClick();
        // Confirming truncates the log to zero bytes but keeps the file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.exists());
        assertEquals(0, log.length());
    }

    @Test
    public void missingFileShowsTheError() {
        // A missing file raises no exception: the viewer still opens and puts an error naming the
        // file in its text.
        DroidDialog droidDialog = new DroidDialog.Builder(activity).readFile(log.getPath() + ".missing").show();

        assertTrue(content(droidDialog), content(droidDialog).contains("sdk.log.missing"));
    }

    @Test
    public void closeDismissesAndClearsTheCurrentDialog() {
        DroidDialog droidDialog = new DroidDialog.Builder(activity).readFile(log.getPath()).show();
        // show() records its dialog as the current one, the same field the shake test watches.
        assertEquals(droidDialog.dialog, DroidDialog.mStaticCurrentDialog);

        droidDialog.dialog.findViewById(R.id.closelogview).performClick();

        assertFalse(droidDialog.dialog.isShowing());
        // Closing both dismisses the dialog and resets the static field.
        assertNull(DroidDialog.mStaticCurrentDialog);
    }

    private static String content(DroidDialog droidDialog) {
        return ((TextView) droidDialog.dialog.findViewById(R.id.txtContent)).getText().toString();
    }
}
