/*
 * Exercises the HTTP, download, upload and external-app actions against a loopback server that is
 * started before each test and stopped after it. The server records each request body and echoes
 * the method, the X-Req header and the body, so assertions can tell exactly what reached it. An
 * empty request list proves that input checks ran before any network call. External-app tests
 * install fake launchable activities and set app restrictions through the restrictions service.
 */
package com.tornefen.mobile.win17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NetworkJobsTest extends AppTest
{
	private HttpServer server;
	/**
	 * Filled from the server's handler thread and read by the test thread, so writes go through
	 * the list's own lock.
	 */
	private final List<String> requests = new ArrayList<String>();
	private String base;

	/** A loopback server: /missing answers 404, anything else 200 with the request's method, header and body. */
	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			synchronized (requests)
			{
				requests.add(body);
			}
			// Echoes "METHOD header body". A GET with no body gives "GET r1 " with a trailing
			// space.
			byte[] out = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Req") + " " + body).getBytes("UTF-8");
			exchange.getResponseHeaders().add("X-Answer", "yes");
			// The length is the byte count of the UTF-8 echo, not its character count, so
			// non-ASCII bodies are framed correctly.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Launch happens only after the server is listening, so every test can call it at once.
		launch();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private JSONObject general(String action, JSONObject args) throws Exception
	{
		// Wraps the object in a one-element JSON array, the argument shape the plugin's execute
		// receives.
		return new JSONObject(general(action, "[" + args + "]"));
	}

	private JSONObject request(String path) throws Exception
	{
		// Every request carries a five-second timeout and the single header X-Req: r1.
		return new JSONObject().put("targetURL", base + path).put("timeout", 5000)
				.put("headers", new org.json.JSONArray("[{Header: 'X-Req', Value: 'r1'}]"));
	}

	private String message(JSONObject answer) throws Exception
	{
		return new JSONObject(answer.getString("responseText")).getString("Message");
	}

	@Test
	public void httpGetAndPostReachTheServer() throws Exception
	{
		JSONObject get = general("executeHttp", request("/a"));
		assertEquals(200, get.getInt("status"));
		assertEquals("GET r1 ", get.getString("responseText"));
		// The JDK server normalizes header names to one leading capital, so the client sees
		// X-answer.
		assertEquals("yes", get.getJSONObject("responseHeaders").getString("X-answer"));

		// The post body holds non-ASCII characters. The echo must return them unchanged, so the
		// plugin must send and read UTF-8 both ways.
		JSONObject post = general("executeHttp", request("/a").put("type", "post").put("postData", "x=1&note=K\u00fchlung 5\u20ac"));
		assertEquals("POST r1 x=1&note=K\u00fchlung 5\u20ac", post.getString("responseText"));
	}

	@Test
	public void httpErrorsComeBackAsStatus() throws Exception
	{
		JSONObject missing = general("executeHttp", request("/missing"));
		assertEquals(404, missing.getInt("status"));
		// A 404 is still returned with its status and body, not turned into an error.
		assertEquals("GET r1 ", missing.getString("responseText"));

		// With the server stopped the connection fails. The plugin answers status 500 with an
		// HTTP_ERROR JSON body instead of failing the call.
		server.stop(0);
		JSONObject refused = general("executeHttp", request("/a"));
		assertEquals(500, refused.getInt("status"));
		assertEquals("HTTP_ERROR", new JSONObject(refused.getString("responseText")).getString("Error"));
	}

	@Test
	public void downloadWritesTheBodyUnderExternalStorage() throws Exception
	{
		JSONObject answer = general("executeDownload", request("/f").put("fileName", "dl/f.txt"));
		assertEquals(200, answer.getInt("status"));
		// fileName is resolved under external storage, and the echoed body is written there.
		assertEquals("GET r1 ", new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "dl/f.txt").toPath())));

		general("executeDownload", request("/missing").put("fileName", "dl/m.txt"));
		// A non-200 answer leaves no file behind.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "dl/m.txt").exists());
	}

	@Test
	public void downloadRefusesMissingOrOutsideNamesWithoutARequest() throws Exception
	{
		assertEquals("Missing desitnation filename.", message(general("executeDownload", request("/f"))));
		// A name climbing out with ../ is refused before any request; the test reads only the
		// error message text.
		assertEquals("Invalid desitnation path.", message(general("executeDownload", request("/f").put("fileName", "../out.txt"))));
		assertTrue(requests.isEmpty());
	}

	@Test
	public void uploadPostsTheFileAsJson() throws Exception
	{
		Files.write(new File(Environment.getExternalStorageDirectory(), "up.txt").toPath(), "data".getBytes());
		// sourcePath is read from external storage. The server receives JSON holding the name, the
		// ParentId and the file's bytes in base64: "data" becomes ZGF0YQ==.
		JSONObject answer = general("executeUpload", request("/u").put("fileName", "n.txt").put("sourcePath", "up.txt").put("parentId", "P1"));
		assertEquals(200, answer.getInt("status"));
		JSONObject sent = new JSONObject(requests.get(0));
		assertEquals("n.txt", sent.getString("name"));
		assertEquals("P1", sent.getString("ParentId"));
		// trim() allows whitespace or a line break around the encoded body.
		assertEquals("ZGF0YQ==", sent.getString("body").trim());
	}

	@Test
	public void uploadRefusesMissingFieldsAndOutsideSourcesWithoutARequest() throws Exception
	{
		JSONObject all = request("/u").put("fileName", "n.txt").put("sourcePath", "up.txt").put("parentId", "P1");
		// Each copy drops one field. A blank sourcePath (a single space) counts as missing, as
		// does an empty fileName or parentId.
		assertEquals("Missing source filename.", message(general("executeUpload", new JSONObject(all.toString()).put("sourcePath", " "))));
		assertEquals("Missing destination filename.", message(general("executeUpload", new JSONObject(all.toString()).put("fileName", ""))));
		assertEquals("Missing parentId.", message(general("executeUpload", new JSONObject(all.toString()).put("parentId", ""))));
		assertEquals("Invalid source path.", message(general("executeUpload", all.put("sourcePath", "../etc/passwd"))));
		assertTrue(requests.isEmpty());
	}

	private PluginResult launchApp(String component, String parameters) throws Exception
	{
		// Sends the component and the parameter string as a two-element JSON array.
		return call("LaunchExternalApp", "launchExternalApp", new org.json.JSONArray().put(component).put(parameters).toString());
	}

	/** The app restrictions, which a device hands as a bundle, empty when none are set. */
	private void restrict(String... packages)
	{
		Bundle restrictions = new Bundle();
		for (String p : packages)
		{
			// Each restricted package is a key in the bundle; calling with no packages sets an
			// empty bundle.
			restrictions.putString(p, "blocked");
		}
		shadowOf((RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
	}

	@Test
	public void externalAppIsLaunchedWithTheParameters() throws Exception
	{
		installActivity("com.example.app", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
		restrict();
		// Parameters split on '&' and then at the first '='. So e=f=g gives e="f=g", and h with no
		// '=' gets an empty string.
		assertEquals("External app Launched", launchApp("com.example.app", "a=b&c=d&e=f=g&h").getStrMessage());
		Intent launched = started();
		assertEquals("com.example.app", launched.getComponent().getPackageName());
		assertEquals("b", launched.getStringExtra("a"));
		assertEquals("d", launched.getStringExtra("c"));
		assertEquals("f=g", launched.getStringExtra("e"));
		assertEquals("", launched.getStringExtra("h"));
	}

	@Test
	public void blacklistedAppIsRefused() throws Exception
	{
		installActivity("com.example.app", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
		restrict("com.example.app");
		PluginResult r = launchApp("com.example.app", "");
		assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
		assertEquals("Application cannot be opened. It is Blacklisted", r.getStrMessage());
	}

	@Test
	public void otherComponentOpensAsUrl() throws Exception
	{
		// Without any app able to view http, a component that is not an installed package fails
		// with "Invalid Url".
		assertEquals("Invalid Url", launchApp("example.com/page", "x=1").getStrMessage());
		installActivity("com.example.browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "http");
		assertEquals("Not an External app. Launching as URL", launchApp("example.com/page", "x=1").getStrMessage());
		// The parameters are appended as the query after '?', and the scheme http is added.
		assertEquals("http://example.com/page?x=1", started().getDataString());
	}
}
