package com.tornefen.mobile.win17;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.crosswalk.engine.XWalkCordovaView;
import org.xwalk.core.XWalkResourceClient;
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

	protected Intent started()
	{
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Installs a package whose activity takes the action and category, and the scheme when one is given. */
	protected void installActivity(String pkg, String action, String category, String scheme) throws Exception
	{
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(category);
		if (scheme != null)
		{
			filter.addDataScheme(scheme);
		}
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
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

	protected XWalkResourceClient resourceClient() throws Exception
	{
		Field f = XWalkCordovaView.class.getDeclaredField("resourceClient");
		f.setAccessible(true);
		return (XWalkResourceClient) f.get(engineView());
	}

	/** Plays a navigation that the page starts: the renderer asks the resource client, then loads what it leaves. */
	protected boolean navigate(String url) throws Exception
	{
		boolean taken = resourceClient().shouldOverrideUrlLoading(engineView(), url);
		if (!taken)
		{
			engineView().load(url, null);
		}
		idle();
		return taken;
	}

	/** Calls a plugin as the Cordova bridge does; the holder gets the first result it sends. */
	protected PluginResult[] send(String service, String action, String args) throws Exception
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
		idle();
		return result;
	}

	/** Waits up to ten seconds for a result sent from a background task. */
	protected PluginResult await(PluginResult[] result) throws Exception
	{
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

	protected PluginResult call(String service, String action, String args) throws Exception
	{
		return await(send(service, action, args));
	}

	protected String general(String action, String args) throws Exception
	{
		PluginResult r = call("SVMXGeneralPlugin", action, args);
		return r == null ? null : r.getStrMessage();
	}
}
