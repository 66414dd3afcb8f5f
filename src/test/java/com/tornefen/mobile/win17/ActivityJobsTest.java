/*
 * Drives the launched activity through the general plugin, simulated page navigations and its
 * settings dialog, then checks what each step leaves behind: action bar visibility, the
 * authorization state JSON, the loaded page, cookies and stored preferences. Each test starts with
 * launch(). Navigations go through navigate(), which offers the URL to the resource client and
 * loads it only when the client does not take it. Settings tests read the private preference file
 * directly, then launch again to see the saved values applied.
 */
package com.tornefen.mobile.win17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ActivityJobsTest extends AppTest
{
	/**
	 * Start page that the activity loads on launch; the sign-out, OAuth and back-navigation tests
	 * expect the view to come back to it.
	 */
	private static final String HOME = "file:///android_asset/www/index.html";

	@Test
	public void menuBarIsShownAndHidden() throws Exception
	{
		launch();
		general("showMenu", "[]");
		assertTrue(activity.getActionBar().isShowing());
		general("hideMenu", "[]");
		assertFalse(activity.getActionBar().isShowing());
	}

	@Test
	public void stateAndEnvironmentComeFromTheStart() throws Exception
	{
		launch();
		// A fresh launch has no token, so the state reports LOGIN and the environment getters
		// return the production defaults.
		assertEquals("LOGIN", new JSONObject(general("getAuthorizationState", "[]")).getString("STATE"));
		assertEquals("https://login.salesforce.com", general("getLoginUrl", "[]"));
		assertEquals("FSA015_TAG017", general("getEnvTag", "[]"));
		assertEquals("Production", general("getEnvDefault", "[]"));
		JSONObject env = new JSONObject(general("getEnv", "[]"));
		assertEquals("FSA015_TAG017", env.getString("envTag"));
		assertEquals("Production", env.getString("envDefault"));
		assertEquals("17.10.026", env.getString("version"));
	}

	@Test
	public void oauthRedirectAuthorizesAndReloadsHome() throws Exception
	{
		launch();
		// The front end sends the view to the login host's authorize page; the engine lets it load.
		JSONObject login = new JSONObject(general("getAuthorizationState", "[]"));
		// Builds the authorize URL from the state's own login_url, client_key and callback_url,
		// URL-encoding the key and callback so they survive as query values.
		String authorize = login.getString("login_url") + "/services/oauth2/authorize?display=touch&response_type=token&client_id="
				+ URLEncoder.encode(login.getString("client_key"), "UTF-8") + "&redirect_uri=" + URLEncoder.encode(login.getString("callback_url"), "UTF-8");
		// false means the resource client leaves the URL alone, so navigate() loads it in the
		// engine view.
		assertFalse(navigate(authorize));
		assertEquals(authorize, engineView().getUrl());
		// null means the load is not replaced by a substitute response.
		assertNull(resourceClient().shouldInterceptLoadRequest(engineView(), authorize));

		assertTrue(navigate("svmxc-android://done#access_token=abc&instance_url=https://na1"));
		JSONObject state = new JSONObject(activity.getAuthorizationState());
		assertEquals("AUTHORIZED", state.getString("STATE"));
		assertEquals("abc", state.getString("access_token"));
		assertEquals("https://na1", state.getString("instance_url"));
		// After taking the redirect the activity reloads the start page and does not stay on the
		// redirect URL.
		assertEquals(HOME, engineView().getUrl());

		// The plugins are made again with the home page: a later redirect is still taken.
		assertTrue(navigate("svmxc-android://done#access_token=def"));
		assertEquals("def", new JSONObject(activity.getAuthorizationState()).getString("access_token"));
	}

	@Test
	public void redirectWithoutFragmentClearsCookies() throws Exception
	{
		launch();
		// Plants a session cookie so the test can see whether the redirect without tokens removes
		// it.
		appView().getCookieManager().setCookie("https://na1.example", "sid=1; path=/");
		// Without a '#' fragment there are no tokens, so the state stays LOGIN and the cookie
		// store is emptied.
		assertTrue(navigate("svmxc-android://done"));
		assertNull(appView().getCookieManager().getCookie("https://na1.example"));
		assertEquals("LOGIN", new JSONObject(activity.getAuthorizationState()).getString("STATE"));
	}

	@Test
	public void signOutClearsCookiesAndState() throws Exception
	{
		launch();
		// Authorizes and then leaves the start page, so returning to HOME at the end shows that
		// signOut itself reloaded it.
		navigate("svmxc-android://done#access_token=abc");
		navigate("file:///android_asset/www/home.html");
		appView().getCookieManager().setCookie("https://na1.example", "sid=1");
		general("signOut", "[]");
		assertNull(appView().getCookieManager().getCookie("https://na1.example"));
		assertEquals("LOGIN", new JSONObject(activity.getAuthorizationState()).getString("STATE"));
		assertEquals(HOME, engineView().getUrl());
	}

	private Dialog openSettings()
	{
		// Opens the dialog as the options menu would. idle() runs the posted work so the dialog
		// exists before the latest one is read.
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private SharedPreferences stored()
	{
		// Same private preference file the settings dialog writes, read here without going through
		// the app.
		return activity.getSharedPreferences("SVMX", Context.MODE_PRIVATE);
	}

	@Test
	public void settingsSaveSandboxAndTimeoutAndApplyThemOnTheNextStart() throws Exception
	{
		launch();
		Dialog dialog = openSettings();
		// On a fresh install the production choice is checked.
		assertTrue(((RadioButton) dialog.findViewById(R.id.radio_production)).isChecked());
		((RadioButton) dialog.findViewById(R.id.radio_sandbox)).performClick();
		// Clicking the sandbox button stores host, tag and default label at once, with no separate
		// save step.
		assertEquals("https://test.salesforce.com", stored().getString("AUTH_HOST", null));
		assertEquals("FSA015_TAG018", stored().getString("AUTH_TAG", null));
		assertEquals("Stage", stored().getString("AUTH_TAG_DEFAULT", null));

		SeekBar bar = (SeekBar) dialog.findViewById(R.id.timeoutBar);
		bar.setProgress(4);
		// setProgress alone saves nothing. The test fires the stop-tracking callback, and the
		// value is expected to be stored there: progress 4 is stored as 7.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(7, stored().getInt("TIMEOUT", 0));

		// A second launch builds a new activity, which must read the stored host, label and
		// timeout into its authorization state.
		launch();
		JSONObject state = new JSONObject(activity.getAuthorizationState());
		assertEquals("https://test.salesforce.com", state.getString("login_url"));
		assertEquals("Stage", state.getString("env_default"));
		assertEquals(7, state.getInt("timeout"));
	}

	/** Types a custom host into the settings dialog and cancels it. */
	private void cancelWithCustomHost(String host)
	{
		Dialog dialog = openSettings();
		((RadioButton) dialog.findViewById(R.id.radio_custom)).performClick();
		((EditText) dialog.findViewById(R.id.text_custom)).setText(host);
		// The dialog is cancelled, not confirmed. The tests below expect cancelling to apply the
		// typed host and open its authorize page.
		dialog.cancel();
		idle();
	}

	@Test
	public void customHostIsSavedAsHttpsAndItsAuthorizePageLoadedOnCancel() throws Exception
	{
		launch();
		cancelWithCustomHost(" my.example ");
		assertEquals("https://my.example", stored().getString("AUTH_HOST", null));
		assertEquals("Custom", stored().getString("AUTH_TAG_DEFAULT", null));
		assertTrue(engineView().getUrl().startsWith("https://my.example/services/oauth2/authorize?display=touch"));
		assertTrue(engineView().getUrl().endsWith("&redirect_uri=svmxc-android%3A%2F%2F"));
	}

	@Test
	public void customHttpHostIsNotSaved() throws Exception
	{
		launch();
		cancelWithCustomHost("http://plain.example");
		assertEquals("https://login.salesforce.com", stored().getString("AUTH_HOST", null));
		assertTrue(engineView().getUrl().startsWith("https://login.salesforce.com/services/oauth2/authorize"));
	}

	@Test
	public void backReturnsToTheFirstPage() throws Exception
	{
		launch();
		navigate("file:///android_asset/www/a.html");
		navigate("file:///android_asset/www/b.html");
		// Back from b.html lands on the start page, not a.html. A second back returns false
		// because nothing lies before HOME.
		assertTrue(appView().backHistory());
		assertEquals(HOME, engineView().getUrl());
		assertFalse(appView().backHistory());
	}

	@Test
	public void loadErrorShowsErrorPageWhenSet() throws Exception
	{
		launch();
		// With errorUrl set, a failed load replaces the page with that URL instead of showing a
		// dialog.
		appView().getPreferences().set("errorUrl", "file:///android_asset/www/error.html");
		activity.onReceivedError(-2, "Failed", "https://na1.example/x");
		idle();
		assertEquals("file:///android_asset/www/error.html", engineView().getUrl());
	}

	@Test
	public void loadErrorShowsDialogWithoutErrorPage() throws Exception
	{
		launch();
		// -2 is passed only as an error code. Without errorUrl, the dialog message is the
		// description followed by the failing URL in parentheses.
		activity.onReceivedError(-2, "Failed", "https://na1.example/x");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Failed (https://na1.example/x)", shadowOf(dialog).getMessage().toString());
	}
}
