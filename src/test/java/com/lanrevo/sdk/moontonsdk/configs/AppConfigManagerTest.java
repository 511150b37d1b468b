/*
 * Checks that GetLocalAppConfig reads the app config asset through the activity that ActivityUtil
 * holds as current, and returns an empty string when no activity is set.
 */
package com.lanrevo.sdk.moontonsdk.configs;

import static org.junit.Assert.assertEquals;

import com.lanrevo.sdk.TestSupport;
import com.lanrevo.sdk.tools.ActivityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local app config, read from assets/app_config.json. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigManagerTest {

    @Test
    public void readsTheShippedAsset() {
        ActivityUtil.getInstance().setCurrentActivity(TestSupport.startActivity());

        // The asset's trailing newline is kept, so the expected text is {} followed by a newline.
        assertEquals("{}\n", AppConfigManager.GetLocalAppConfig());
    }

    @Test
    public void withoutAnActivityTheConfigIsEmpty() {
        ActivityUtil.getInstance().setCurrentActivity(null);

        assertEquals("", AppConfigManager.GetLocalAppConfig());
    }
}
