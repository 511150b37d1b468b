/*
 * Gathers device, app and attribution details through a shared singleton, caching most of them in
 * fields after the first non-empty lookup. getInstance fills the static context and activity that
 * the getters read, and the constructor starts a background thread that loads the advertising ID
 * and the tracking flag. GetDeviceUniqueIdentifier builds a composite identifier from a hashed
 * hardware ID, the Android ID and the advertising ID, saving both the identifier and the
 * advertising ID in the activity's preferences, where GetGPSAdId later reads the advertising ID.
 * Attribution names come through reflection from whichever of two analytics classes can be loaded.
 */
package com.lanrevo.sdk.moontonsdk.deviceutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.lanrevo.sdk.tools.ActivityUtil;
import com.lanrevo.sdk.tools.ContextUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Locale;

public class ShareDeviceUtils{

    @SuppressWarnings("unused")
    static final String TAG = "ShareDeviceUtils";
    
    private static ShareDeviceUtils mInstance = null;
    /**
     * Filled lazily by getInstance and kept for the life of the process; the getters read them
     * rather than taking a context argument.
     */
    protected static Context mContext = null;
    protected static Activity mActivity = null;

    /**
     * When true, exceptions caught in the getters are logged; otherwise they are dropped without a
     * trace.
     */
    public boolean mDebug = false;

    private static final float KB = 1.0f / (1024.0f);
    /**
     * Multiplying a byte count by MB converts it to megabytes, e.g. 4294967296 bytes * MB = 4096.
     */
    private static final float MB = 1.0f / (1024.0f * 1024.0f) ;

    String appName = null;
    String versionCode = null;
    String deviceId = null;
    String deviceUniqueIdentifier = null;
    String playAdId = null;
    String androidId = null;
    String macMd5 = null;
    String idfa = "";
    String idfv = "";
    String country = null;
    String language = null;
    String deviceName = null;
    String deviceType = null;
    String osVersion = null;
    String cpuType = null;
    String eventTime = null;
    float systemMemory = 0;
    String systemDisk = null;
    float availableMemory = 0;
    String availableDisk = null;
    
    /**
     * Set by reloadPlayIds to "service" or "library" depending on which source supplied playAdId,
     * and left null when neither did.
     */
    String playAdIdSource = null;
    Boolean isTrackingEnabled = null;   

    String networkName = null;
    String campaignName = null;
    String adGroupName = null;
    String creativeName = null;
    
    String osType = "2";
    String osName = "android";
	
	/**
	 * Creates the instance on the first call and fills the context and activity only while they
	 * are still null, so the activity kept is whichever one is current at the first non-null
	 * lookup.
	 */
	public static ShareDeviceUtils getInstance() {

		if (mInstance == null) {
			mInstance = new ShareDeviceUtils();
		}

		if(mContext==null){
			mContext = ContextUtil.getApplicationContext();
		}
		
		if(mActivity==null){
			mActivity =ActivityUtil.getInstance().getCurrentActivity();
		}
		
		return mInstance;
	}
    
    public void setDebug(boolean bDebug){
    	mDebug = bDebug;
    }
    
    /**
     * Starts the advertising-ID loader immediately, so playAdId may still be unset when the
     * getters first run.
     */
    public ShareDeviceUtils()
    {
        reloadPlayIds();
    }
    
    /**
     * Resolves in order: the cached field, then the saved preference, then a fresh build of MD5
     * hardware ID + Android ID (or "none") + advertising ID (or "none"). Only the fresh build
     * writes to preferences, and those come from mActivity.getPreferences, so they are scoped to
     * that activity's class.
     */
    public String GetDeviceUniqueIdentifier(){
        
        if(deviceUniqueIdentifier!= null && !deviceUniqueIdentifier.isEmpty())
            return deviceUniqueIdentifier;
        
        SharedPreferences sp = null;
        try
        {
            sp = mActivity.getPreferences(Context.MODE_PRIVATE);
            String savedLocalID = sp.getString("Lanrevo_DeviceUniqueIdentifier", "");
            if (savedLocalID != null && !savedLocalID.isEmpty())
            {
                deviceUniqueIdentifier = savedLocalID;
                return deviceUniqueIdentifier;
            }
        }
        catch (Throwable e)
        {
        }
        
        // device id, falling back to the wlan0 mac address
        String macId = Util.getDeviceId(mActivity);

        // When no device ID is available, the wlan0 interface address is read from sysfs in
        // 1024-char chunks and its colons are removed, e.g. "aa:bb:cc" becomes "aabbcc". Any read
        // failure leaves the value empty.
        if (macId == null || macId.isEmpty())
        {
            BufferedReader br = null;
            try
            {
                StringBuilder sb = new StringBuilder(1000);
                br = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"), 1024);
                char[] buf = new char[1024];
                while (true)
                {
                    int nLen = br.read(buf);

                    if (nLen == -1)
                        break;
                    sb.append(String.valueOf(buf, 0, nLen));
                }
                macId = sb.toString();
                if (macId != null)
                {
                    macId = macId.replace(":", "");
                }
            }
            catch (Throwable e)
            {
            }
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (Throwable e)
                {
                }
            }

            // Falls back to a fixed string of zeros if both sources fail, so md5 always receives
            // non-empty input.
            if (macId == null || macId.isEmpty())
            {
                macId = "00000000000000000000000000000000";
            }
        }

        macId = Util.md5(macId);

        // android id
        String aid = AndroidIdUtil.getAndroidId(mActivity);
        if (aid == null || aid.isEmpty())
        {
            aid = "none";
        }

        // google play service id
        String gameAdId = null;
        // The advertising ID client is looked up by reflection, so the method still runs when that
        // Google Play services library is not on the classpath. Any failure leaves gameAdId null.
        // A found ID is also stored under "GPSAdId" for GetGPSAdId to read.
        try
        {
            Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            if (advertisingIdClientClass != null)
            {
                Method getInfo = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
                if (getInfo != null)
                {
                    Object adInfo = getInfo.invoke(null, mActivity);

                    if (adInfo != null)
                    {
                        Method getId = adInfo.getClass().getMethod("getId");
                        if (getId != null)
                        {
                            gameAdId = getId.invoke(adInfo).toString();
                            if (gameAdId != null && !gameAdId.isEmpty())
                            {
                                Editor adIdEditor = sp.edit();
                                adIdEditor.putString("GPSAdId", gameAdId);
                                adIdEditor.apply();
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
        }

        // The three parts are joined with no separators.
        deviceUniqueIdentifier = macId + aid + ((gameAdId == null || gameAdId.isEmpty()) ? "none" : gameAdId);

        // Saved so that later calls, including after a restart, return the same value from the
        // preference.
        try
        {
            Editor editor = sp.edit();
            editor.putString("Lanrevo_DeviceUniqueIdentifier", deviceUniqueIdentifier);
            editor.apply();
        }
        catch (Throwable e)
        {
        }

        return deviceUniqueIdentifier;

    }
    
    /**
     * Like most getters below, this looks the value up only while the cache is null or empty and
     * then keeps it. A failure leaves it null, and the lookup is tried again on the next call.
     */
    public String GetAppName(){
        
        if (TextUtils.isEmpty(appName)) {
            try{
                PackageManager pm = mContext.getPackageManager();
                // Reads the label through its resource id, so the name comes from the app's string
                // resources.
                ApplicationInfo applicationInfo = pm.getPackageInfo(mContext.getPackageName(), 0).applicationInfo;
                appName = mContext.getResources().getString(applicationInfo.labelRes);
            }catch (Exception e) {
                if (mDebug) {
                    Log.e(TAG, "GetAppName, Exception: "+e);
                }
            }
        }
        
        return appName;
    }
    
    /**
     * Stores the package's versionName string in versionCode.
     */
    public String GetVersionCode(){
        
        if (TextUtils.isEmpty(versionCode)) {
            try{
                versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            }catch (Exception e) {
                if (mDebug) {
                    Log.e(TAG, "GetVersionCode, Exception: "+e);
                }
            }
        }
        return versionCode;
    }
    
    /**
     * Concatenates GetAndroidId and GetGPSAdId. After the first non-empty result it is never
     * recomputed, even if the advertising ID arrives later from the background thread.
     */
    public String GetDeviceId(){
        
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = GetAndroidId() + GetGPSAdId();
        }
        
        return deviceId;
    }    
    
    /**
     * Returns the ID loaded by the background thread when present; otherwise it uses the copy
     * saved by GetDeviceUniqueIdentifier. It returns null if neither exists yet.
     */
    public String GetGPSAdId(){
        
        if (playAdId != null && !playAdId.isEmpty())
            return playAdId;
        
        try{
            String savedLocalID = "";
            SharedPreferences sp = mActivity.getPreferences(Context.MODE_PRIVATE);
            savedLocalID = sp.getString("GPSAdId","");   
            
            if(savedLocalID != null && !savedLocalID.isEmpty()){
                playAdId = savedLocalID;
            }
        }catch (Throwable e){
          
        }
        
        return playAdId;
    }
    
    public String GetAndroidId(){
        
        if (TextUtils.isEmpty(androidId)) {
            androidId = Util.getAndroidId(mContext);
        }
        
        return androidId;
    }
    
    public String GetMacMD5(){
        
        if (TextUtils.isEmpty(macMd5)) {
            // Colons are stripped before hashing, so the hash covers only the hex digits of the
            // address.
            macMd5 = Util.md5(Util.getMacAddress(mContext).replaceAll(":", ""));
        }
        
        return macMd5;
    }
    
    /**
     * idfa and idfv are never assigned after their declarations, so these always return empty
     * strings.
     */
    public String GetIdfa(){
        
        return this.idfa;
    }
    
    public String GetIdfv(){
        
        return this.idfv;
    }
    
    public String GetCountry(){
    	
        // The locale value is taken from the default locale at the first call and is not refreshed
        // if the locale changes later.
        if (TextUtils.isEmpty(country)) {
            try{
                country = Locale.getDefault().getCountry();
            }catch (Exception e) {
                if (mDebug) {
                    Log.e(TAG, "GetCountry, Exception: "+e);
                }
            }
        }
        
        return country;
    }
    
    public String GetLanguage(){
        
        if (TextUtils.isEmpty(language)) {
            try{
                language = Locale.getDefault().getLanguage();
            }catch (Exception e) {
                if (mDebug) {
                    Log.e(TAG, "GetLanguage, Exception: "+e);
                }
            }
        }
        
        return language;
    }
    
    public String GetDeviceName(){
        
        if (TextUtils.isEmpty(deviceName)) {
            try{
                deviceName = android.os.Build.MODEL;
            }catch (Exception e) {
                if (mDebug) {
                    Log.e(TAG, "GetDeviceName, Exception: "+e);
                }
            }
        }
        
        return deviceName;
    }
    
    @SuppressWarnings("deprecation")
    public String GetDeviceType(){
        
        if (TextUtils.isEmpty(deviceType)) {
            try{
                int layout = mContext.getResources().getConfiguration().screenLayout;
                // Buckets the screen-size bits. Small and normal map to "phone", large and xlarge
                // map to "tablet", and any other value, such as undefined, falls back to the
                // manufacturer name.
                switch (layout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    deviceType = "phone";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    deviceType = "tablet";
                    break;
                default:
                    deviceType = android.os.Build.MANUFACTURER;
                }
            }catch (Exception e) {
                if (mDebug) {
                    Log.e(TAG, "GetDeviceType, Exception: "+e);
                }
            }
        }
        
        return deviceType;
    }
    
    public String GetOsVersion(){
        
        if (TextUtils.isEmpty(osVersion)) {
            osVersion = android.os.Build.VERSION.RELEASE;
        }
        
        return osVersion;
    }
    
    public String GetCpuType(){
        
        if (TextUtils.isEmpty(cpuType)) {
            String[] abis = Util.getSupportedAbis();
            // Prefers the first entry of the supported ABI list and uses the single ABI only when
            // that list is null or empty.
            if (abis == null || abis.length == 0) {
                cpuType=Util.getCpuAbi();
            } else {
                cpuType=abis[0];
            }
        }
        
        return cpuType;
    }
    
    public String GetEventTime(){
        
        // Recomputed on every call as whole seconds since the epoch, e.g. 12345678 ms gives
        // "12345".
        eventTime = String.valueOf(System.currentTimeMillis() / 1000);
        
        return eventTime;
    }
    
    /**
     * Unlike the cached getters, memory and disk values are read fresh on every call. On failure,
     * the previous value is returned, or the initial 0 or null.
     */
    public float GetSystemMemory(){
        
        try {
            MemoryInfo memInfo = Util.GetMemoryInfo(mActivity);
            // Math.round yields whole megabytes, which are then stored as a float.
            systemMemory = Math.round(memInfo.totalMem * MB);
        }catch (Exception e) {
            if (mDebug) {
                Log.e(TAG, "GetSystemMemory, Exception: "+e);
            }
        }
        
        return systemMemory;
    }
    
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public String GetSystemDisk(){
        
        try {
            long blockSize = 1;
            long totalBlocks = 0;
            StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
            // From JELLY_BEAN_MR2 on, total bytes come directly. Older versions multiply the block
            // count by the block size, e.g. 1000000 blocks of 4096 bytes give 4096000000 bytes,
            // which rounds to 3906 MB.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                totalBlocks = fs.getTotalBytes();
            } else {
                blockSize = fs.getBlockSize();
                totalBlocks = fs.getBlockCount() * blockSize;
            }
            systemDisk = ""+Math.round(totalBlocks * MB);
        }catch (Exception e) {
            if (mDebug) {
                Log.e(TAG, "GetSystemDisk, Exception: "+e);
            }
        }
        
        return systemDisk;
    }
    
    public float GetAvailableMemory(){
        
        try {
            MemoryInfo memInfo = Util.GetMemoryInfo(mActivity);
            availableMemory = Math.round(memInfo.availMem * MB);
        }catch (Exception e) {
            if (mDebug) {
                Log.e(TAG, "GetAvailableMemory, Exception: "+e);
            }
        }
        
        return availableMemory;
    }
    
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public String GetAvailableDisk(){

        // Follows the same steps as GetSystemDisk, but uses available rather than total blocks.
        try {
            long blockSize = 1;
            long availableBlocks = 0;
            StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availableBlocks = fs.getAvailableBytes();
            } else {
                blockSize = fs.getBlockSize();
                availableBlocks = fs.getAvailableBlocks() * blockSize;
            }
            availableDisk = ""+Math.round(availableBlocks * MB);
        }catch (Exception e) {
            if (mDebug) {
                Log.e(TAG, "GetAvailableDisk, Exception: "+e);
            }
        }

        return availableDisk;
    }
    
    public String GetNetworkName(){
        
        // An empty result from GetAnalyticsValue leaves the field empty, so the lookup repeats on
        // the next call.
        if (TextUtils.isEmpty(networkName)) {
            networkName = GetAnalyticsValue("network");
        }
        
        return networkName;
    }
    
    public String GetCampaignName(){
        
        if (TextUtils.isEmpty(campaignName)) {
            campaignName = GetAnalyticsValue("campaign");
        }
        
        return campaignName;
    }

    public String GetAdGroupName(){
        
        if (TextUtils.isEmpty(adGroupName)) {
            adGroupName = GetAnalyticsValue("adgroup");
        }
        
        return adGroupName;
    }
    
    public String GetCreativeName(){
        
        if (TextUtils.isEmpty(creativeName)) {
            creativeName = GetAnalyticsValue("creative");
        }
        return creativeName;
    }
    
    private static final String ADJUSTCLASS = "com.lanrevo.sdk.analytics.adjust.ShareAdjust";
    private static final String APPSFLYERCLASS = "com.lanrevo.sdk.analytics.adjust.ShareAppsflyer";
    /**
     * analyticsClazz holds the name of the loaded class and analyticsObj holds its instance;
     * GetAnalyticsObj fills both.
     */
    private String analyticsClazz = "";
    private Object analyticsObj = null;
    
    /**
     * Tries the first analytics class, using its static getInstance and falling back to a new
     * instance. Any exception there moves on to the second class by the same steps. The object is
     * cached once found, while a failed lookup is retried on every call.
     */
    private Object GetAnalyticsObj(){
        
        if(analyticsObj == null){
            try {
                Class<?> analyticsClass = Class.forName(ADJUSTCLASS);
                
                Method method = analyticsClass.getDeclaredMethod("getInstance"); 
                if(method != null){
                    analyticsObj = method.invoke(analyticsClass);
                }
                
                if(analyticsObj == null){
                    analyticsObj = analyticsClass.newInstance();
                }
                
                // Only this path records the class name, which GetAnalyticsValue needs before it
                // invokes anything.
                analyticsClazz = analyticsClass.getName();
            } catch (Exception e) {
                try {
                    Class<?> analyticsClass = Class.forName(APPSFLYERCLASS);
                    Method method = analyticsClass.getDeclaredMethod("getInstance"); 
                    if(method != null){
                        analyticsObj = method.invoke(analyticsClass);
                    }
                    
                    if(analyticsObj == null){
                        analyticsObj = analyticsClass.newInstance();
                    }
                  
                } catch (Exception e2) {
                    
                }
            }
        }
        
        return analyticsObj;
    }
    
    /**
     * Calls GetReportData(info) on the cached analytics object by reflection and returns its
     * string form. It returns an empty string when no object exists, when no class name is
     * recorded, or when the call throws.
     */
    private String GetAnalyticsValue(String info){
        
        String analyticsValue = "";
        
        Object obj = GetAnalyticsObj();
        if(obj !=null){
            try {                
                if(!TextUtils.isEmpty(analyticsClazz)){
                    Class<?> analyticsClass = Class.forName(analyticsClazz);
                    Method method = analyticsClass.getMethod("GetReportData", String.class);
                    if(method != null){
                        Object object = method.invoke(obj, info);
                        analyticsValue =String.valueOf(object);
                    }
                }
                
            } catch (Exception e) {
                if (mDebug) {
                    Log.e(TAG, "GetAnalyticsValue, Exception: "+e);
                }
            }
        }
        
        return analyticsValue;
    }
    
    /**
     * Runs on a new thread. It makes up to three attempts, each asking GooglePlayServicesClient
     * first and then Util.getPlayAdId, and stops at the first non-null advertising ID. The
     * tracking flag is then loaded the same way. Results are written straight into the fields the
     * getters read.
     */
    void reloadPlayIds() {
        new Thread(new Runnable() {

            @Override
            public void run() {
            	playAdIdSource = null;
                for (int i = 0; i < 3; i++) {
                    try {
                    	GooglePlayServicesClient.GooglePlayServicesInfo info = GooglePlayServicesClient.getGooglePlayServicesInfo(mContext);
                        playAdId = info.getGpsAdid();
                        if(playAdId != null) {
                            playAdIdSource = "service";
                            break;
                        }
                    }catch (Exception e) {
                        if (mDebug) {
                            Log.e(TAG, "reloadPlayIds, Exception: "+e);
                        }
                    }
                    
                    playAdId = Util.getPlayAdId(mContext);
                	if(playAdId != null) {
                        playAdIdSource = "library";
                        break;
                    }
                }
                
                for (int i = 0; i < 3; i++) {
                    try {
                    	GooglePlayServicesClient.GooglePlayServicesInfo info = GooglePlayServicesClient.getGooglePlayServicesInfo(mContext);
                        isTrackingEnabled = info.isTrackingEnabled();
                        if(isTrackingEnabled != null) {
                            break;
                        }
                    }catch (Exception e) {
                        if (mDebug) {
                            Log.e(TAG, "reloadPlayIds, Exception: "+e);
                        }
                    }
                    isTrackingEnabled = Util.isPlayTrackingEnabled(mContext);
                    if(isTrackingEnabled != null) {
                    	break;
                    }
                }
            }

            }).start();
    }
    
    /**
     * osName and osType are fixed values set at their declarations.
     */
    public String GetOsName(){
 
        return osName;
    }
    
    public String GetOsType(){
   
        return osType;
    }    
}
