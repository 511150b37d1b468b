/*
 * Detects shakes from the accelerometer and, through a single static helper built on the UI
 * thread, opens a dialog showing a log file when the device is shaken. Each accelerometer sample
 * goes to onSensorChanged, which throttles samples, scores how fast the acceleration changed, and
 * calls the registered OnShakeListener once enough fast samples build up.
 */
package com.lanrevo.sdk.moontonsdk.deviceutils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lanrevo.sdk.tools.ActivityUtil;

public class SensorManagerHelper implements SensorEventListener {
    private Context context;
    private SensorManager  sensorManager;
    private Sensor sensor;
    private static final int UPDATE_INTERVAL_TIME = 50;
    private OnShakeListener onShakeListener;
    private float lastX;
    private float lastY;
    private float lastZ;
    private long lastUpdateTime;
    private long lastShakeUpdateTime;
    private static final int SPEED_THRESHOLD =5000;
    private int iShakeCount = 0;
    private static SensorManagerHelper mInstance = new SensorManagerHelper();
    private SensorManagerHelper() 
	{ 
		
	} 
	public static SensorManagerHelper getInstance()
	{
	    return mInstance; 
	} 
	
	/**
	 * Returns at once if a helper already exists, so repeated calls install only one listener. The
	 * helper is built on the UI thread with the current activity as its context, and each shake
	 * opens a dialog that reads the file at sLogPath.
	 */
	public void InstallEasyShowLog(final String sLogPath){
		if(sensorHelper!=null)
			return;
		
		ActivityUtil.runTaskOnUIThread(new Runnable() {
			@Override
			public void run() {
				
				sensorHelper = new SensorManagerHelper(ActivityUtil
						.getInstance().getCurrentActivity());
				SensorManagerHelper.sensorHelper
						.setOnShakeListener(new SensorManagerHelper.OnShakeListener() {
					@Override
					public void onShake() {
						new DroidDialog.Builder(ActivityUtil.getInstance().getCurrentActivity())
						.readFile(sLogPath)
						.cancelable(false, false)
						.show();
					}
				});
			}
		});
	}
	
	private static SensorManagerHelper sensorHelper=null;
    
    public interface OnShakeListener{
        public void onShake();
    }
    
    /**
     * Registers for accelerometer updates right away, so events can arrive before
     * setOnShakeListener is called.
     */
    public SensorManagerHelper(Context context){
        this.context=context;
        start();
    }

    /**
     * Leaves the helper unregistered when there is no sensor service or no accelerometer.
     */
    public void start(){
        sensorManager=(SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager!=null) {
            sensor=sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (sensor!=null) {
            sensorManager.registerListener(this, sensor,SensorManager.SENSOR_DELAY_GAME);
        }
    }
    
    public void stop(){
        sensorManager.unregisterListener(this);
    }

    public void setOnShakeListener(OnShakeListener listener){
        onShakeListener=listener;
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy){
        
    }

    @Override
    public void onSensorChanged(SensorEvent event){
        // Samples that arrive less than 50 ms after the last accepted one are dropped before any
        // state changes.
        long currentUpdateTime=System.currentTimeMillis();
        long timeInterval=currentUpdateTime-lastUpdateTime;
        if (timeInterval<UPDATE_INTERVAL_TIME) {
            return;
        }
        long shakeTimeInterval=currentUpdateTime -lastShakeUpdateTime;
        lastUpdateTime=currentUpdateTime;
        
        float x=event.values[0];
        float y=event.values[1];
        float z=event.values[2];
        float deltaX=x-lastX;
        float deltaY=y-lastY;
        float deltaZ=z-lastZ;
        lastX=x;
        lastY=y;
        lastZ=z;
        // Speed is the size of the change in acceleration divided by the elapsed milliseconds,
        // scaled by 10000. For example, a change of size 30 over 50 ms gives 30 / 50 * 10000 =
        // 6000, which reaches the 5000 threshold and adds one to the count. The first accepted
        // sample measures its elapsed time from zero, so its speed is near zero.
        double speed=Math.sqrt(deltaX*deltaX +deltaY*deltaY +deltaZ*deltaZ )
                /timeInterval*10000;
        if (speed>=SPEED_THRESHOLD) {
            iShakeCount += 1;
        }
        
        // Slow samples below 500 take one away, and the count is kept at zero or above, so only a
        // run of mostly fast samples can reach five.
        if(speed<500)
        	iShakeCount -=1;
        
        if(iShakeCount<=0)
            iShakeCount=0;
        
        // Five counted samples fire the listener, but no sooner than 500 ms after the previous
        // shake. The reset below then clears any count built up inside that 500 ms window.
        if (iShakeCount>=5&& shakeTimeInterval>=500) {
            onShakeListener.onShake();
            iShakeCount=0;
            lastShakeUpdateTime=currentUpdateTime ;
        }

        if (shakeTimeInterval<500) {
            iShakeCount=0;
        }
    }

}
