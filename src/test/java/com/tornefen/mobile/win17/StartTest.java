/*
 * Checks the state the activity reaches from launch alone: the login authorization state, the
 * start page, the action bar, a held wake lock, and the background colour passed to both the
 * preferences and the engine view.
 */
package com.tornefen.mobile.win17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class StartTest extends AppTest
{
	@Test
	public void startBuildsLoginStateAndShowsStartPage() throws Exception
	{
		launch();
		JSONObject state = new JSONObject(activity.getAuthorizationState());
		System.out.println("state: " + state);
		System.out.println("page: " + engineView().getUrl());

		assertEquals("LOGIN", state.getString("STATE"));
		assertEquals("https://login.salesforce.com", state.getString("login_url"));
		assertEquals("17.10.026", state.getString("build_version"));
		assertEquals("file:///android_asset/www/index.html", engineView().getUrl());
		// The action bar gets a custom view on start but stays hidden until the page asks to show
		// it.
		assertNotNull(activity.getActionBar().getCustomView());
		assertFalse(activity.getActionBar().isShowing());
		// The latest wake lock must still be held once start-up has finished.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void backgroundColorReachesPreferencesAndEngineView() throws Exception
	{
		launch();
		// The same colour value must reach both the preference store and the engine view's
		// background drawable.
		assertEquals(0xFFC04414, appView().getPreferences().getInteger("BackgroundColor", 0));
		assertEquals(0xFFC04414, ((ColorDrawable) engineView().getBackground()).getColor());
	}
}
