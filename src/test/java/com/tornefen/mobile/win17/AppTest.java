package com.tornefen.mobile.win17;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xwalk.core.XWalkView;

/** Launches the app from its own start and calls its plugins as the Cordova bridge does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected ServiceMaxMobileAndroid activity;

	protected ServiceMaxMobileAndroid launch()
	{
		activity = Robolectric.buildActivity(ServiceMaxMobileAndroid.class).setup().get();
		idle();
		return activity;
	}

	protected void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected CordovaWebView appView() throws Exception
	{
		Field f = CordovaActivity.class.getDeclaredField("appView");
		f.setAccessible(true);
		return (CordovaWebView) f.get(activity);
	}

	protected XWalkView engineView() throws Exception
	{
		return (XWalkView) appView().getView();
	}

	/** The first result the plugin sends, waiting up to ten seconds for one sent from a background task. */
	protected PluginResult call(String service, String action, String args) throws Exception
	{
		final PluginResult[] result = new PluginResult[1];
		CallbackContext callback = new CallbackContext("1", appView())
		{
			@Override
			public void sendPluginResult(PluginResult r)
			{
				synchronized (result)
				{
					if (result[0] == null)
					{
						result[0] = r;
					}
				}
			}
		};
		appView().getPluginManager().getPlugin(service).execute(action, new JSONArray(args), callback);
		for (int i = 0; i < 1000; i++)
		{
			idle();
			synchronized (result)
			{
				if (result[0] != null)
				{
					return result[0];
				}
			}
			Thread.sleep(10);
		}
		return null;
	}

	protected String general(String action, String args) throws Exception
	{
		PluginResult r = call("SVMXGeneralPlugin", action, args);
		return r == null ? null : r.getMessage();
	}
}
