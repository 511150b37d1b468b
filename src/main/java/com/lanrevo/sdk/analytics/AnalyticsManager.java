/*
 * Connects app code, per-provider analytics classes loaded by reflection, and a native library.
 * init builds the class name com.lanrevo.sdk.analytics.<name>.<clazzName> from an AnalyticsType,
 * gets an instance, passes in the debug flag and one shared forwarding listener, runs its
 * init(Context, HashMap), and then stores it in mAnalytics. The two-argument trackEvent sends
 * events to native code, while the three-argument one sends them to a registered provider.
 * Provider callbacks go through the shared listener, which passes them to the added listeners and,
 * when enabled, to native code. Lifecycle calls go to every registered provider.
 */
package com.lanrevo.sdk.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanrevo.sdk.analytics.base.AnalyticsBase;
import com.lanrevo.sdk.analytics.base.AnalyticsType;
import com.lanrevo.sdk.analytics.base.IAnalyticsListener;
import com.lanrevo.sdk.tools.ActivityUtil;
import com.lanrevo.sdk.tools.ContextUtil;
import com.lanrevo.sdk.tools.JsonUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsManager {

	private final static String TAG = "AnalyticsManager";

	/**
	 * Lazily created by getInstance and then reused for every later call.
	 */
	private static AnalyticsManager mInstance = null;

	/**
	 * Decides whether most failures are logged. It is copied into each provider only while init
	 * runs, so changing it later does not reach providers that are already registered.
	 */
	private boolean mDebug = false;
	/**
	 * The application context, fetched on the first init that passes validation and then shared by
	 * every provider.
	 */
	private Context mContext = null;

	/**
	 * The single forwarding listener that every provider receives. initListener creates it on
	 * first need.
	 */
	private IAnalyticsListener mAnalyticsListener = null;

	/**
	 * Registered providers keyed by AnalyticsType.getName(). isAvailable and trackEvent lowercase
	 * their input before looking up, so only names stored in lower case can match.
	 */
	private Map<String, AnalyticsBase> mAnalytics = null;
	/**
	 * External listeners, created on the first addListener. contains() rejects an equal listener
	 * that is added a second time.
	 */
	private List<IAnalyticsListener> mAnalyticsListeners = null;

	/**
	 * Stays false until setNativeListen(true), and while false nativeOnEvent forwards nothing.
	 */
	private boolean mIsNativeListen = false;
	
	/**
	 * A load failure is logged whether or not debug is on. After that, native calls throw, and
	 * their callers catch the error.
	 */
	private AnalyticsManager() 
	{
		try
		{
			System.loadLibrary("LanrevoSDK");
		}
		catch(Throwable t)
		{
			Log.e(TAG, "loadLibrary, LanrevoSDK, Throwable: " + t.toString());
		}

		if (mAnalytics == null)
		{
			mAnalytics = new HashMap<String, AnalyticsBase>();
		}
	}

	/**
	 * If the library did not load, these throw UnsatisfiedLinkError, which every caller catches as
	 * Throwable.
	 */
	private native static void nativeTrackEvent(String eventToken, String parametersJSONStr);
	private native static void nativeOnEventCallback(String analyticsName, String eventToken, String parametersJSONStr);
	private native static void nativeInitApp(String androidKey, String iosKey);
	
	public static AnalyticsManager getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new AnalyticsManager();
		}

		return mInstance;
	}

	public void setDebug(boolean debug)
	{
		mDebug = debug;
	}

	public void addListener(IAnalyticsListener listener)
	{
		if(listener == null)
		{
			return;
		}

		if (mAnalyticsListeners == null)
		{
			mAnalyticsListeners = new ArrayList<IAnalyticsListener>();
		}
		else if (mAnalyticsListeners.contains(listener) == true)
		{
			return;
		}

		try
		{
			mAnalyticsListeners.add(listener);
		}
		catch(Throwable t)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "addListener, Throwable: " + t.toString());
			}
		}
	}

	public void removeListener(IAnalyticsListener listener)
	{
		if (listener == null)
		{
			return;
		}

		if (mAnalyticsListeners == null)
		{
			return;
		}

		try
		{
			mAnalyticsListeners.remove(listener);
		}
		catch(Throwable t)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "removeListener, Throwable: " + t.toString());
			}
		}
	}

	public void setNativeListen(boolean isNativeListen)
	{
		mIsNativeListen = isNativeListen;
	}
	
	/**
	 * Null keys are replaced with empty strings before they reach native code. A second library,
	 * LanrevoAnalytics, is loaded just before nativeInitApp runs.
	 */
	public void initApp(Activity activity, String androidKey, String iosKey)
	{
		if(androidKey == null)
		{
			androidKey = "";
		}

		if(iosKey == null)
		{
			iosKey = "";
		}

		ActivityUtil.getInstance().setCurrentActivity(activity);

		try
		{
			System.loadLibrary("LanrevoAnalytics");
			nativeInitApp(androidKey, iosKey);
		}
		catch(Throwable t)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "initApp, Throwable: " + t.toString());
			}
		}
	}

	/**
	 * The type string is lowercased before Enum.valueOf, so only lower-case constants can match.
	 * For example, "ABC" looks up "abc". Bad JSON or an unknown type is caught and nothing is
	 * registered.
	 */
	public void init(String analyticsTypeStr, String parametersJSONStr)
	{
		if(analyticsTypeStr == null || analyticsTypeStr.isEmpty() == true)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "init, analyticsType is null or empty");
			}
			return;
		}

		if(parametersJSONStr == null || parametersJSONStr.isEmpty() == true)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "init, parametersJSONStr is null or empty");
			}
			return;
		}

		try
		{
			JSONObject json = new JSONObject(parametersJSONStr);
			HashMap<String, Object> parameters = JsonUtil.jsonToHashMap(json);
			AnalyticsType analyticsType = Enum.valueOf(AnalyticsType.class, analyticsTypeStr.toLowerCase(Locale.ROOT));
			init(analyticsType, parameters);
		}
		catch(Throwable t)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "init, Throwable: " + t.toString());
			}
			return;
		}
	}
	
	/**
	 * Both a type and a non-empty parameter map are required. If the type is already registered,
	 * the call is ignored, so new parameters cannot replace earlier ones.
	 */
	public void init(AnalyticsType analyticsType, HashMap<String, Object> parameters)
	{
		if(analyticsType == null)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "init, analyticsType is null");
			}
			return;
		}

		if(parameters == null || parameters.isEmpty() == true)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "init, parameters is null or empty");
			}
			return;
		}
		
		if (mContext == null)
		{
			mContext = ContextUtil.getApplicationContext();
		}

		String name = analyticsType.getName();
		if(mAnalytics.containsKey(name) == true)
		{
			if(mDebug == true)
			{
				Log.w(TAG, "init, type: " + name + " is inited");
			}
			return;
		}

		String clazzName = analyticsType.getClazzName();
		try
		{
			Class<?> clazz = Class.forName("com.lanrevo.sdk.analytics." + name + "." + clazzName);
			Object analytics = null;
			// getDeclaredMethod throws when getInstance is not declared, and that ends in the
			// outer catch. The constructor fallback therefore runs only when getInstance returns
			// null.
			Method getInstance = clazz.getDeclaredMethod("getInstance");
			if(getInstance != null)
			{
				analytics = getInstance.invoke(clazz);
			}

			if(analytics == null)
			{
				analytics = clazz.newInstance();
			}

			// setDebug and setListener are optional. Failures here are caught locally so that init
			// still runs.
			try
			{
				Method setDebug = clazz.getMethod("setDebug", boolean.class);
				if(setDebug != null)
				{
					setDebug.invoke(analytics, mDebug);
				}
			}
			catch(Throwable t)
			{
				if(mDebug == true)
				{
					Log.e(TAG, "init, setDebug, Throwable: " + t.toString());
				}
			}

			try
			{
				Method setListener = clazz.getMethod("setListener", IAnalyticsListener.class);
				if(setListener != null)
				{
					// Makes sure the shared listener exists before it is passed in.
					initListener();
					setListener.invoke(analytics, mAnalyticsListener);
				}
			}
			catch(Throwable t)
			{
				if(mDebug == true)
				{
					Log.e(TAG, "init, setListener, Throwable: " + t.toString());
				}
			}

			// init is required. If it fails, or the cast below fails, the type is not registered
			// and can be tried again.
			Method init = clazz.getDeclaredMethod("init", Context.class, HashMap.class);
			init.invoke(analytics, mContext, parameters);

			mAnalytics.put(name, (AnalyticsBase)analytics);
		}
		catch(Throwable t)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "init, can not init: " + name + ", from: " + clazzName + ", Throwable: " + t.toString());
			}
		}
	}

	/**
	 * True only after init has registered the type.
	 */
	public boolean isAvailable(String analyticsTypeStr)
	{
		if(analyticsTypeStr == null || analyticsTypeStr.isEmpty())
		{
			return false;
		}

		String analyticsTypeName = analyticsTypeStr.toLowerCase(Locale.ROOT);
		if(mAnalytics.containsKey(analyticsTypeName) == true)
		{
			return true;
		}

		return false;
	}

	/**
	 * Unlike most checks, this error is logged even when debug is off. The null parameters become
	 * "{}" in the overload.
	 */
	public void trackEvent(String eventToken)
	{
		if(eventToken== null || eventToken.isEmpty() == true)
		{
			Log.e(TAG, "trackEvent 1, eventName is null or empty");
			return;
		}

		trackEvent(eventToken, null);
	}

	/**
	 * Sends the event only to native code. Registered providers are not called here.
	 */
	public void trackEvent(String eventToken, String parametersJSONStr)
	{
		if(eventToken== null || eventToken.isEmpty() == true)
		{
			Log.e(TAG, "trackEvent 2, eventName is null or empty");
			return;
		}

		if(parametersJSONStr == null || parametersJSONStr.isEmpty() == true)
		{
			parametersJSONStr = "{}";
		}

		try
		{
			nativeTrackEvent(eventToken, parametersJSONStr);
		}
		catch(Throwable t)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "trackEvent, nativeTrackEvent, Throwable: " + t.toString());
			}
		}
	}
	
	/**
	 * If the JSON does not parse, parameters stays null and the event is still passed on with null
	 * parameters.
	 */
	public void trackEvent(String analyticsTypeStr, String eventToken, String parametersJSONStr)
	{
		if(analyticsTypeStr == null || analyticsTypeStr.isEmpty() == true)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "trackEvent, analyticsType is null or empty");
			}
			return;
		}

		if(eventToken== null || eventToken.isEmpty() == true)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "trackEvent, eventToken is null or empty");
			}
			return;
		}

		if(parametersJSONStr == null || parametersJSONStr.isEmpty() == true)
		{
			parametersJSONStr = "{}";
		}

		HashMap<String, Object> parameters = null;
		try
		{
			JSONObject json = new JSONObject(parametersJSONStr);
			parameters = JsonUtil.jsonToHashMap(json);
		}
		catch(Throwable t)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "trackEvent, Throwable: " + t.toString());
			}
		}
		
		try
		{
			// Passing a HashMap selects the private overload below.
			trackEvent(analyticsTypeStr, eventToken, parameters);
		}
		catch(Throwable t)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "trackEvent, Throwable: " + t.toString());
			}
		}
	}
	
	/**
	 * An event for a type that is not registered is dropped without any message.
	 */
	private void trackEvent(String analyticsTypeStr, String eventToken, HashMap<String, Object> parameters)
	{
		if(analyticsTypeStr == null || analyticsTypeStr.isEmpty() == true)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "trackEvent, analyticsType is null or empty");
			}
			return;
		}
		
		if(eventToken== null || eventToken.isEmpty() == true)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "trackEvent, eventToken is null or empty");
			}
			return;
		}

		try
		{
			String analyticsTypeName = analyticsTypeStr.toLowerCase(Locale.ROOT);
			AnalyticsBase analytics = mAnalytics.get(analyticsTypeName);
			if(analytics != null)
			{
				analytics.trackEvent(eventToken, parameters);
			}
		}
		catch(Throwable t)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "trackEvent, Throwable: " + t.toString());
			}
		}
	}

	/**
	 * Goes through every AnalyticsType, whether registered or not, and gets each instance the same
	 * way init does. Each provider that has a public onReceive(Context, Intent) gets the intent. A
	 * failure for one type does not stop the rest.
	 */
	public void onReceive(Context context, Intent intent)
	{
		AnalyticsType[] analyticsTypes = AnalyticsType.values();
		for (int i = 0; i < analyticsTypes.length; i++) {
			AnalyticsType analyticsType = analyticsTypes[i];
			String name = analyticsType.getName();
			String clazzName = analyticsType.getClazzName();
			try
			{
				Class<?> clazz = Class.forName("com.lanrevo.sdk.analytics." + name + "." + clazzName);
				Object analytics = null;
				Method getInstance = clazz.getDeclaredMethod("getInstance");
				if(getInstance != null)
				{
					analytics = getInstance.invoke(clazz);
				}

				if(analytics == null)
				{
					analytics = clazz.newInstance();
				}

				try
				{
					Method onReceive = clazz.getMethod("onReceive", Context.class, Intent.class);
					if(onReceive != null)
					{
						onReceive.invoke(analytics, context, intent);
					}
				}
				catch(Throwable t)
				{
					if(mDebug == true)
					{
						Log.e(TAG, "onReceive, Throwable: " + t.toString());
					}
				}
			}
			catch(Throwable t)
			{
				if(mDebug == true)
				{
					Log.e(TAG, "onReceive, Throwable: " + t.toString());
				}
			}
		}
	}

	public void onApplicationPause(boolean isPause)
	{
		if(isPause == true)
		{
			pause();
		}
		else
		{
			resume();
		}
	}

	/**
	 * mAnalytics is not cleared, so providers stay registered after destroy.
	 */
	public void onApplicationQuit()
	{
		destroy();
	}
	
	/**
	 * No try block wraps this loop, so an exception from a provider goes back to the caller. pause
	 * and destroy behave the same way.
	 */
	public void resume()
	{
		if(mAnalytics == null)
		{
			return;
		}

		for(AnalyticsBase analytics: mAnalytics.values())
		{
			if(analytics != null)
			{
				analytics.resume();
			}
		}
	}
	
	public void pause()
	{
		if(mAnalytics == null)
		{
			return;
		}

		for(AnalyticsBase analytics: mAnalytics.values())
		{
			if(analytics != null)
			{
				analytics.pause();
			}
		}
	}
	
	public void destroy()
	{
		if(mAnalytics == null)
		{
			return;
		}

		for(AnalyticsBase analytics: mAnalytics.values())
		{
			if(analytics != null)
			{
				analytics.destroy();
			}
		}
	}

	/**
	 * Each callback turns an empty payload into "{}". It then calls the added listeners in the
	 * order they were added, each in its own catch, and finally forwards to native code.
	 */
	private void initListener()
	{
		if(mAnalyticsListener == null)
		{
			mAnalyticsListener = new IAnalyticsListener() {
				@Override
				public void onSessionSuccess(AnalyticsType analyticsType, String parametersJSONStr) {
					if(parametersJSONStr == null || parametersJSONStr.isEmpty() == true)
					{
						parametersJSONStr = "{}";
					}
					
					if(mAnalyticsListeners != null)
					{
						// size() is read again on each pass, so a listener added during dispatch
						// is also called.
						for(int i = 0; i < mAnalyticsListeners.size(); i++)
						{
							try
							{
								mAnalyticsListeners.get(i).onSessionSuccess(analyticsType, parametersJSONStr);
							}
							catch(Throwable t)
							{
								if(mDebug == true)
								{
									Log.e(TAG, "onSessionSuccess, Throwable: " + t.toString());
								}
							}
						}
					}

					// Native code receives the callback name as the listener name, together with
					// the type name.
					nativeOnEvent(analyticsType.getName(), "onSessionSuccess", parametersJSONStr);
				}

				@Override
				public void onSessionFailure(AnalyticsType analyticsType, String parametersJSONStr) {
					if(parametersJSONStr == null || parametersJSONStr.isEmpty() == true)
					{
						parametersJSONStr = "{}";
					}

					if(mAnalyticsListeners != null)
					{
						for(int i = 0; i < mAnalyticsListeners.size(); i++)
						{
							try
							{
								mAnalyticsListeners.get(i).onSessionFailure(analyticsType, parametersJSONStr);
							}
							catch(Throwable t)
							{
								if(mDebug == true)
								{
									Log.e(TAG, "onSessionFailure, Throwable: " + t.toString());
								}
							}
						}
					}

					nativeOnEvent(analyticsType.getName(), "onSessionFailure", parametersJSONStr);
				}

				@Override
				public void onEventSuccess(AnalyticsType analyticsType, String parametersJSONStr) {
					if(parametersJSONStr == null || parametersJSONStr.isEmpty() == true)
					{
						parametersJSONStr = "{}";
					}

					if(mAnalyticsListeners != null)
					{
						for(int i = 0; i < mAnalyticsListeners.size(); i++)
						{
							try
							{
								mAnalyticsListeners.get(i).onEventSuccess(analyticsType, parametersJSONStr);
							}
							catch(Throwable t)
							{
								if(mDebug == true)
								{
									Log.e(TAG, "onEventSuccess, Throwable: " + t.toString());
								}
							}
						}
					}

					nativeOnEvent(analyticsType.getName(), "onEventSuccess", parametersJSONStr);
				}

				@Override
				public void onEventFailure(AnalyticsType analyticsType, String parametersJSONStr) {
					if(parametersJSONStr == null || parametersJSONStr.isEmpty() == true)
					{
						parametersJSONStr = "{}";
					}

					if(mAnalyticsListeners != null)
					{
						for(int i = 0; i < mAnalyticsListeners.size(); i++)
						{
							try
							{
								mAnalyticsListeners.get(i).onEventFailure(analyticsType, parametersJSONStr);
							}
							catch(Throwable t)
							{
								if(mDebug == true)
								{
									Log.e(TAG, "onEventFailure, Throwable: " + t.toString());
								}
							}
						}
					}

					nativeOnEvent(analyticsType.getName(), "onEventFailure", parametersJSONStr);
				}

				@Override
				public void onAttributionChanged(AnalyticsType analyticsType, String parametersJSONStr) {
					if(parametersJSONStr == null || parametersJSONStr.isEmpty() == true)
					{
						parametersJSONStr = "{}";
					}

					if(mAnalyticsListeners != null)
					{
						for(int i = 0; i < mAnalyticsListeners.size(); i++)
						{
							try
							{
								mAnalyticsListeners.get(i).onAttributionChanged(analyticsType, parametersJSONStr);
							}
							catch(Throwable t)
							{
								if(mDebug == true)
								{
									Log.e(TAG, "onAttributionChanged, Throwable: " + t.toString());
								}
							}
						}
					}

					nativeOnEvent(analyticsType.getName(), "onAttributionChanged", parametersJSONStr);
				}
			};
		}
	}

	/**
	 * Does nothing unless setNativeListen(true) was called. An empty type or listener name is
	 * dropped.
	 */
	private void nativeOnEvent(String analyticsType, String listenerName, String parametersJSONStr)
	{
		if(mIsNativeListen == false)
		{
			return;
		}

		if(analyticsType == null || analyticsType.isEmpty() == true)
		{
			return;
		}

		if(listenerName == null || listenerName.isEmpty() == true)
		{
			return;
		}

		if(parametersJSONStr == null || parametersJSONStr.isEmpty() == true)
		{
			parametersJSONStr = "{}";
		}

		try
		{
			nativeOnEventCallback(analyticsType, listenerName, parametersJSONStr);
		}
		catch(Throwable t)
		{
			if(mDebug == true)
			{
				Log.e(TAG, "nativeOnEvent, Throwable: " + t.toString());
			}
		}
	}
}
