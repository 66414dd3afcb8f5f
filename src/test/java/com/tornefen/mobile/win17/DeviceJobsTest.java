/*
 * Checks the device-facing actions of the general plugin: geolocation with its permission flow,
 * SMS, email, sharing, file picking, orientation, links, the dialer, maps and the keep-screen-on
 * flag. Most actions are judged by the intent the activity starts, read from the shadow activity,
 * and chosen() unwraps those sent through a chooser. Asynchronous answers are awaited after
 * feeding a simulated location fix, permission result or picker result. So send() must run before
 * the event that completes it, and await() afterwards.
 */
package com.tornefen.mobile.win17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

public class DeviceJobsTest extends AppTest
{
	private Intent chosen()
	{
		// Fails the test unless the next started intent is a chooser. The real intent travels
		// inside it as EXTRA_INTENT.
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Sends one network fix and waits for the answer that it gives. */
	private PluginResult fix(LocationManager lm, PluginResult[] result) throws Exception
	{
		// The fix comes from the network provider because the tests enable that provider. The
		// answer is expected as latitude, longitude and accuracy separated by spaces: "48.5 2.25
		// 10.0".
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(48.5);
		fix.setLongitude(2.25);
		fix.setAccuracy(10f);
		shadowOf(lm).simulateLocation(fix);
		// simulateLocation delivers the fix to listeners already registered, so the request must
		// be sent before this is called.
		return await(result);
	}

	@Test
	public void geolocationAnswersANetworkFixWithGpsOff() throws Exception
	{
		launch();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = activity.getLocationManager();
		// GPS is switched off to show that a network fix alone is enough for an answer.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertEquals("48.5 2.25 10.0", fix(lm, send("SVMXGeneralPlugin", "getGeolocation", "[]")).getStrMessage());
	}

	/** Answers the last permission request as the system does. */
	private void answerPermission(int grant)
	{
		// Expects the coarse location permission as the first requested one, and replies with the
		// same request code so the activity can match it to the pending call.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
		// Only one grant value is sent because only one permission is checked above.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { grant });
		idle();
	}

	@Test
	public void geolocationAsksForMissingPermissionThenAnswers() throws Exception
	{
		launch();
		LocationManager lm = activity.getLocationManager();
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// No permission is granted yet, so this call asks for it and leaves the result empty until
		// answerPermission runs.
		PluginResult[] result = send("SVMXGeneralPlugin", "getGeolocation", "[]");
		// The permission is granted in the shadow too, because the activity may check it again
		// after the callback.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		answerPermission(PackageManager.PERMISSION_GRANTED);
		assertEquals("48.5 2.25 10.0", fix(lm, result).getStrMessage());
	}

	@Test
	public void geolocationFailsWhenDeniedOrWithoutNetworkProvider() throws Exception
	{
		launch();
		LocationManager lm = activity.getLocationManager();
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		PluginResult[] denied = send("SVMXGeneralPlugin", "getGeolocation", "[]");
		// A denial completes the pending call with the message "Failure".
		answerPermission(PackageManager.PERMISSION_DENIED);
		assertEquals("Failure", await(denied).getStrMessage());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With permission granted but the network provider off, the call fails even with GPS on.
		// It fails again with both providers off.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertEquals(PluginResult.Status.ERROR.ordinal(), call("SVMXGeneralPlugin", "getGeolocation", "[]").getStatus());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals(PluginResult.Status.ERROR.ordinal(), call("SVMXGeneralPlugin", "getGeolocation", "[]").getStatus());
	}

	@Test
	public void smsGoesToTheDefaultSmsApp() throws Exception
	{
		launch();
		// The SMS intent must target the package reported as the default SMS app.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
		// The phone number ' 555 ' is expected trimmed to "555" in the address extra.
		general("sendSMS", "[{phone: ' 555 ', message: 'hi'}]");
		Intent sms = started();
		assertEquals(Intent.ACTION_SEND, sms.getAction());
		assertEquals("com.example.sms", sms.getPackage());
		assertEquals("555", sms.getStringExtra("address"));
		assertEquals("hi", sms.getStringExtra(Intent.EXTRA_TEXT));

		// A message equal to the text 'null' is treated as no message, so no EXTRA_TEXT is added.
		general("sendSMS", "[{phone: '555', message: 'null'}]");
		assertFalse(started().hasExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void emailCarriesAddressSubjectTextAndAttachments() throws Exception
	{
		launch();
		general("sendEmail", "[{address: 'a@b.c', subject: 'S', message: 'M', attachmentFiles: ['file:///sdcard/a.txt', '/sdcard/b.txt']}]");
		Intent mail = chosen();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("a@b.c", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("S", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("M", mail.getStringExtra(Intent.EXTRA_TEXT));
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.parse("file:///sdcard/a.txt"), files.get(0));
		assertEquals(Uri.parse("file:///sdcard/b.txt"), files.get(1));
	}

	@Test
	public void shareSendsOneFileWithItsTypeAndSeveralAsAList() throws Exception
	{
		launch();
		// Registers the pdf extension so the single-file share can report application/pdf as its
		// type.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		// One file goes as ACTION_SEND with a single stream and its type. Two files go as
		// ACTION_SEND_MULTIPLE with a list of two streams.
		general("shareFiles", "[{files: ['file:///sdcard/r.pdf']}]");
		Intent one = chosen();
		assertEquals(Intent.ACTION_SEND, one.getAction());
		assertEquals("application/pdf", one.getType());
		assertEquals(Uri.parse("file:///sdcard/r.pdf"), one.getParcelableExtra(Intent.EXTRA_STREAM));

		general("shareFiles", "[{files: ['/sdcard/a.txt', '/sdcard/b.txt']}]");
		Intent two = chosen();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, two.getAction());
		assertEquals(2, two.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	private JSONObject choose(String args) throws Exception
	{
		// Runs the chooser when the call completes without a picker, as in the error cases; the
		// answer's message is JSON.
		PluginResult r = call("SVMXGeneralPlugin", "fileChooser", args);
		return new JSONObject(r.getStrMessage());
	}

	@Test
	public void fileChooserCopiesThePickedFileUnderAFreeName() throws Exception
	{
		launch();
		// The destination "in" does not exist yet inside a fresh temporary directory, so the first
		// pick must create it.
		File dest = new File(Files.createTempDirectory("dest").toFile(), "in");
		Uri picked = Uri.parse("content://com.example.docs/doc/report.txt");
		String args = "[{mimeType: 'text/plain', destPath: 'file://" + dest.getPath() + "'}]";
		// Picking the same document twice must not overwrite the first copy: the second copy is
		// named report(1).txt.
		for (String expected : new String[] { "report.txt", "report(1).txt" })
		{
			PluginResult[] result = send("SVMXGeneralPlugin", "fileChooser", args);
			// The picker intent itself is a chooser wrapping ACTION_GET_CONTENT.
			Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
			// Registers the document's bytes so the activity can read the picked URI through its
			// content resolver.
			shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("body".getBytes()));
			shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
			assertEquals(expected, new JSONObject(await(result).getStrMessage()).getString("FileName"));
			// The copied bytes must match the registered body under the name the answer reports.
			assertEquals("body", new String(Files.readAllBytes(new File(dest, expected).toPath())));
		}
	}

	@Test
	public void fileChooserErrors() throws Exception
	{
		launch();
		// Expected error codes: 100 without a destPath, 101 for a path below a regular file, 102
		// when the path is an existing file.
		assertEquals(100, choose("[{}]").getInt("errorCode"));
		File file = Files.createTempFile("plain", ".txt").toFile();
		assertEquals(101, choose("[{destPath: '" + file.getPath() + "/sub'}]").getInt("errorCode"));
		assertEquals(102, choose("[{destPath: '" + file.getPath() + "'}]").getInt("errorCode"));

		PluginResult[] result = send("SVMXGeneralPlugin", "fileChooser", "[{destPath: '" + file.getParent() + "'}]");
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Cancelling the picker completes the call with errorCode 1.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertEquals(1, new JSONObject(await(result).getStrMessage()).getInt("errorCode"));
	}

	@Test
	public void orientationIsSet() throws Exception
	{
		launch();
		// Orientation names are matched regardless of case. A missing orientation resets to
		// unspecified.
		general("setOrientation", "[{orientation: 'Landscape'}]");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		general("setOrientation", "[{orientation: 'portrait'}]");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		general("setOrientation", "[{}]");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}

	@Test
	public void linkOpensAsHttpOrToastsWhenNothingHandlesIt() throws Exception
	{
		launch();
		// A link without a scheme is opened as http. With no app able to view it, nothing starts
		// and a toast is shown.
		general("openLink", "[{link: 'example.com'}]");
		assertNull(started());
		assertEquals("No suitable application found", ShadowToast.getTextOfLatestToast());

		installActivity("com.example.browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "http");
		general("openLink", "[{link: 'example.com'}]");
		assertEquals(Uri.parse("http://example.com"), started().getData());
	}

	@Test
	public void phoneOpensTheDialer() throws Exception
	{
		launch();
		general("openPhone", "[{phone: '15550100'}]");
		Intent dial = chosen();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel://+15550100"), dial.getData());
	}

	@Test
	public void mapUsesTheAddressOrNonZeroCoordinates() throws Exception
	{
		launch();
		// Latitude 0 makes the coordinates unusable, so the address is used: its parts are joined
		// by ", ", empty parts stay empty, and the whole is form-encoded.
		general("openMap", "[{location: '{\"street\":\"1 Main St\",\"city\":\"Town\",\"latitude\":0,\"longitude\":5}'}]");
		assertEquals("https://maps.google.com/?daddr=1+Main+St%2C+Town%2C+%2C+%2C+", chosen().getDataString());
		// Coordinates given as strings and both non-zero are sent as "48.5,2.25".
		general("openMap", "[{location: '{\"latitude\":\"48.5\",\"longitude\":\"2.25\"}'}]");
		assertEquals("https://maps.google.com/?daddr=48.5%2C2.25", chosen().getDataString());
	}

	@Test
	public void screenLockIsPreventedAndAllowed() throws Exception
	{
		launch();
		general("preventAutoLock", "[]");
		// The screen flag is read from the window's attributes. The test expects it set after
		// preventAutoLock and cleared after donotPreventAutoLock.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		general("donotPreventAutoLock", "[]");
		assertFalse((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}
}
