/*
 * Checks the device, identifier and attribution getters of ShareDeviceUtils, and
 * GooglePlayServicesClient, on a Robolectric device whose services each test sets up through
 * shadows. setUp clears the class's static instance, context and activity, makes a fresh activity
 * current and gives it Android ID abc123. Each test therefore builds a new ShareDeviceUtils from
 * this activity. Values saved in the activity's private preferences show which getters read stored
 * values back.
 */
package com.lanrevo.sdk.moontonsdk.deviceutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.adjust.sdk.AdjustAttribution;
import com.lanrevo.sdk.TestSupport;
import com.lanrevo.sdk.tools.ActivityUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

/** Device information, on a Robolectric device. */
@RunWith(RobolectricTestRunner.class)
public class ShareDeviceUtilsTest {

    /**
     * Intent action for binding the Play Services advertising-ID service; both binder tests key on
     * it.
     */
    private static final String PLAY_SERVICES = "com.google.android.gms.ads.identifier.service.START";

    private Activity activity;

    @Before
    public void setUp() {
        // The utilities keep their first instance, context and activity for the process.
        ReflectionHelpers.setStaticField(ShareDeviceUtils.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ShareDeviceUtils.class, "mContext", null);
        ReflectionHelpers.setStaticField(ShareDeviceUtils.class, "mActivity", null);
        activity = TestSupport.startActivity();
        ActivityUtil.getInstance().setCurrentActivity(activity);
        // Every identifier test expects this Android ID to show up in its results.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
    }

    @Test
    public void gettersAnswerFromTheDevice() {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The MAC address is set on the connection info so that GetMacMD5 has a known input; the
        // expected value is a fixed 32-character hex digest.
        shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 4 GiB of total memory, which GetSystemMemory reports as 4096: 4 * 1024 * 1024 * 1024
        // bytes divided by 1024 * 1024.
        memoryInfo.totalMem = 4L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        // 2560 blocks at the shadow's 4096-byte block size make 10,485,760 bytes, reported as the
        // string 10.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2560, 0, 0);
        // This changes the JVM default locale; fr_CA yields country CA and language fr.
        Locale.setDefault(new Locale("fr", "CA"));

        ShareDeviceUtils utils = ShareDeviceUtils.getInstance();

        assertEquals("d6ce01d2e191f83c4396ee41eed4e076", utils.GetMacMD5());
        assertEquals("abc123", utils.GetAndroidId());
        // CPU type is the first supported ABI of the build.
        assertEquals(Build.SUPPORTED_ABIS[0], utils.GetCpuType());
        assertEquals(4096f, utils.GetSystemMemory(), 0f);
        assertEquals("10", utils.GetSystemDisk());
        assertEquals("CA", utils.GetCountry());
        assertEquals("fr", utils.GetLanguage());
        assertEquals("Lanrevo SDK", utils.GetAppName());
        assertEquals("1.0.0", utils.GetVersionCode());
        assertEquals("phone", utils.GetDeviceType());
    }

    @Test
    public void uniqueIdentifierIsBuiltOnceThenReadBack() {
        // READ_PHONE_STATE is granted so that the telephony device ID dev1 can be read.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev1");

        // The first call builds the identifier; the preference write comes after it, so it cannot
        // affect built.
        String built = ShareDeviceUtils.getInstance().GetDeviceUniqueIdentifier();
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putString("Lanrevo_DeviceUniqueIdentifier", "saved-id").commit();

        // The built value is a fixed 32-character hex part, then the Android ID, then the literal
        // none.
        assertEquals("cea099a8f5ac3e289e317d461beb9261" + "abc123" + "none", built);
        // A second instance finds the value under Lanrevo_DeviceUniqueIdentifier and returns it
        // instead of building a new one.
        assertEquals("saved-id", new ShareDeviceUtils().GetDeviceUniqueIdentifier());
    }

    @Test
    public void adIdIsNullWithoutPlayServicesThenTheSavedOne() {
        ShareDeviceUtils utils = ShareDeviceUtils.getInstance();
        // With no advertising service to bind and nothing saved, the getter returns null.
        assertNull(utils.GetGPSAdId());

        // Once a value is saved under GPSAdId, the same instance returns it.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("GPSAdId", "gps-1").commit();

        assertEquals("gps-1", utils.GetGPSAdId());
    }

    @Test
    public void attributionGettersAskAdjust() throws Exception {
        // startAdjust brings up Adjust for this activity, and the attribution is then set directly
        // so the getters have known values.
        TestSupport.startAdjust(activity);
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "net";
        attribution.campaign = "camp";
        attribution.adgroup = "group";
        attribution.creative = "art";
        TestSupport.adjust().updateAttributionI(attribution);

        ShareDeviceUtils utils = ShareDeviceUtils.getInstance();

        // Each getter returns one field of the current Adjust attribution: network, campaign,
        // adgroup and creative.
        assertEquals("net", utils.GetNetworkName());
        assertEquals("camp", utils.GetCampaignName());
        assertEquals("group", utils.GetAdGroupName());
        assertEquals("art", utils.GetCreativeName());
    }

    @Test
    public void playServicesAnswerOverTheirBinder() throws Exception {
        // The binder answers as the advertising-ID service: it checks the interface token, then
        // returns the ID for transaction code 1 and the int 1 for any other code.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString("ad-id-1");
                } else {
                    // An int reply of 1 makes isTrackingEnabled false in the checks below.
                    reply.writeInt(1);
                }
                return true;
            }
        };
        ShadowApplication application = shadowOf((Application) RuntimeEnvironment.getApplication());
        // onServiceConnected runs inside bindService, so the client gets the binder without
        // waiting on a looper.
        application.setBindServiceCallsOnServiceConnectedDirectly(true);
        // Binding an intent with this action and the Play Services package returns the binder
        // above.
        application.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PLAY_SERVICES).setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);

        GooglePlayServicesClient.GooglePlayServicesInfo info = GooglePlayServicesClient.getGooglePlayServicesInfo(activity);

        assertEquals("ad-id-1", info.getGpsAdid());
        assertFalse(info.isTrackingEnabled());
        // A recorded unbind shows that the client releases the connection after reading.
        assertTrue(application.getUnboundServiceConnections().size() > 0);
    }

    @Test
    public void unboundPlayServicesThrow() {
        // With the action unbindable, binding fails and getGooglePlayServicesInfo must throw; any
        // Exception type passes.
        shadowOf((Application) RuntimeEnvironment.getApplication()).declareActionUnbindable(PLAY_SERVICES);
        try {
            GooglePlayServicesClient.getGooglePlayServicesInfo(activity);
            fail();
        } catch (Exception expected) {
        }
    }
}
