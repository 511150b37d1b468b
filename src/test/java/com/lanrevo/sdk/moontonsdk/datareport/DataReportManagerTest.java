/*
 * Exercises DataReportManager's calls into native and compares the exact list of recorded lines,
 * so both order and absence matter. The first test covers setDebug, initApp and send in sequence;
 * the second covers the guards on send.
 */
package com.lanrevo.sdk.moontonsdk.datareport;

import static com.lanrevo.sdk.TestSupport.nativeLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.lanrevo.sdk.TestSupport;
import com.lanrevo.sdk.tools.ActivityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

/** Data reports to the native core. */
@RunWith(RobolectricTestRunner.class)
public class DataReportManagerTest {

    @Test
    public void sendReachesNativeAsJson() {
        Activity activity = TestSupport.startActivity();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("level", "3");

        DataReportManager manager = DataReportManager.getInstance();
        manager.setDebug(true);
        // A null second argument reaches native as an empty string, hence the empty slot before
        // app-1.
        manager.initApp(activity, null, "app-1");
        manager.send("login", data);

        assertSame(activity, ActivityUtil.getInstance().getCurrentActivity());
        // The list must match exactly, so setDebug, initApp and send each yield just one native
        // line here.
        assertEquals(Arrays.asList(
                "DataReportManager.nativeSetDebug(true)",
                "DataReportManager.nativeInitApp(, app-1)",
                "DataReportManager.nativeSend(login, {\"level\":\"3\"})"), nativeLines());
    }

    @Test
    public void emptyEventIsRefusedAndNullDataIsSentEmpty() {
        // An empty event name and a null one are both refused before native, which leaves only the
        // logout send in the list.
        DataReportManager.getInstance().send("", new HashMap<String, String>());
        DataReportManager.getInstance().send(null, null);
        DataReportManager.getInstance().send("logout", null);

        // Null data reaches native as an empty string, not as {}.
        assertEquals(Arrays.asList("DataReportManager.nativeSend(logout, )"), nativeLines());
    }
}
