/*
 * Hosts the Cordova web app in an activity and gives the web layer native helpers: OAuth login
 * state, SMS, email, file sharing, dialing, maps, links, keep-screen-on and a file picker that
 * copies the picked file into a folder. onCreate takes login host, tag and timeout from Cordova
 * preferences, replaces them with values saved in the "SVMX" shared preferences (or seeds those on
 * first run), builds the LOGIN state and loads the start page. redirectHome turns an OAuth
 * fragment into the AUTHORIZED state and reloads, and getAuthorizationState returns that state as
 * JSON text. The options menu opens a settings dialog that changes host and timeout in the same
 * shared preferences. fileChooser stores a callback and folder that onActivityResult uses when the
 * picker returns.
 */
package com.tornefen.mobile.win17;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tornefen.mobile.SVMXWebViewEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.internal.XWalkCookieManager;

public class ServiceMaxMobileAndroid extends CordovaActivity
{
	/**
	 * Log tag used by onActivityResult when it reports incoming results and copy failures.
	 */
	public static String TAG = "ServiceMaxMobileAndroid";

	/**
	 * These login settings start with fallback values. onCreate replaces them from Cordova
	 * preferences and then from saved shared preferences. setLoginState and setAuthorizedState
	 * read them at call time.
	 */
	private String loginUrl = "";
	private String envTag = "FSA015_TAG017";
	private String envDefault = "Production";
	private String buildVersion = "0.0.0.1";

	/**
	 * The settings dialog stores seekbar progress plus 3, so this value is never below 3 when it
	 * comes from the dialog.
	 */
	private int timeout = 3;
	private String clientKey = "";
	private String callbackUrl = "";
	private String database = "";

	/**
	 * Set in makeWebView and used by the options-menu callbacks to post messages to plugins.
	 */
	private CordovaWebView cdv = null;
	private ActionBar actionbar = null;

	private XWalkCookieManager mCookieManager = null;
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * Replaced as a whole by setLoginState or setAuthorizedState. getAuthorizationState serializes
	 * whichever of them ran last.
	 */
	private JSONObject oauthState = new JSONObject();

	private LocationManager locationManager= null;
	
	/** File chooser */
	private CallbackContext fileCallbackContext = null;
	/**
	 * Pending picker request. A second fileChooser call overwrites the pair, so only one request
	 * can be answered at a time.
	 */
	private File fileDestPath = null;
	/**
	 * Request code that onActivityResult matches to tell picker results apart from results meant
	 * for Cordova plugins.
	 */
	private static final int FILE_REQUEST = 1;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Taken before super.onCreate. The only reader is getLocationManager.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// Cordova keeps the intent extras but does not read them into its preferences, so the color
		// is set on the preferences that super.onCreate loads, before super.init builds the views.
		// The window feature must be requested before any content view is set.
		int color = Color.parseColor("#C04414");
		getIntent().putExtra("BackgroundColor", color);
		super.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		preferences.set("BackgroundColor", color);
		super.init();

		// Set by build
		try
		{
			buildVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logger.getLogger("ServiceMaxMobileAndroid").log(Level.SEVERE, "versionName not declared in AndroidManifest.xml!", buildVersion);
		}

		// Read from the Cordova preferences that super.onCreate loaded. Each second argument is
		// used when its key is missing.
		loginUrl = preferences.getString("oauth-prod-login", "https://login.salesforce.com");
		envTag = preferences.getString("oauth-prod-tag", "FSA015_TAG017");
		envDefault = preferences.getString("oauth-prod-tag-default", "Production");
		clientKey = preferences.getString("oauth-client-key", "");
		callbackUrl = preferences.getString("oauth-callback-url", "svmxc-android://");
		database = preferences.getString("database", "svmx");

		// Private store for the user's host, tag, tag default and timeout across launches.
		// buildSettingsDialog writes to it too.
		SharedPreferences gPrefs = getSharedPreferences("SVMX", MODE_PRIVATE);
		SharedPreferences.Editor gEdit = gPrefs.edit();

		final String prefHost = gPrefs.getString("AUTH_HOST", null);
		final String prefTag = gPrefs.getString("AUTH_TAG", null);
		final String prefDefault = gPrefs.getString("AUTH_TAG_DEFAULT", null);

		int prefTimeout = gPrefs.getInt("TIMEOUT", 3);

		// First-run test keyed only on AUTH_HOST. Every writer in this class saves AUTH_HOST
		// together with AUTH_TAG and AUTH_TAG_DEFAULT, so its presence means all saved values
		// replace the config values.
		if (prefHost == null)
		{
			gEdit.putString("AUTH_HOST", loginUrl);
			gEdit.putString("AUTH_TAG", envTag);
			gEdit.putString("AUTH_TAG_DEFAULT", envDefault);
			// In this branch the timeout field keeps its initial 3, which matches what is saved.
			gEdit.putInt("TIMEOUT", 3);
			gEdit.apply();
		}
		else
		{
			loginUrl = prefHost;
			envTag = prefTag;
			envDefault = prefDefault;
			timeout = prefTimeout;
		}

		// Kept in a field so clearCookies can empty the web view's cookie store later.
		mCookieManager = new XWalkCookieManager();
		mCookieManager.setAcceptCookie(true);

		// Builds the LOGIN state before the start page loads, so any getAuthorizationState call
		// made during that load already sees it.
		setLoginState();
		
		this.loadHomePage();

		// The bar shows only the custom layout on a fixed background and starts hidden. The
		// options menu callbacks post it to plugins.
		actionbar = this.getActionBar();
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayHomeAsUpEnabled(false);
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2a94d6")));
		actionbar.setCustomView(R.layout.actionbar);
		actionbar.hide();

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running from creation until onDestroy releases it.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
		wakeLock.acquire();

	}

	/**
	 * Builds a fresh LOGIN state from the current fields, including callback_url, which the
	 * AUTHORIZED state leaves out. The put calls here are not expected to throw, so the empty
	 * catch only satisfies the checked exception.
	 */
	public void setLoginState()
	{
		// Reset the object.
		oauthState = new JSONObject();

		try
		{
			oauthState.put("STATE", "LOGIN");
			oauthState.put("build_version", buildVersion);
			oauthState.put("env_tag", envTag);
			oauthState.put("env_default", envDefault);
			oauthState.put("client_key", clientKey);
			oauthState.put("login_url", loginUrl);
			oauthState.put("callback_url", callbackUrl);
			oauthState.put("database", database);
			oauthState.put("timeout", timeout);
			oauthState.put("package", getPackageName());
		}
		catch (JSONException e)
		{}
	}


	/**
	 * An empty map leaves oauthState as an empty object with no STATE key. Parameters are added
	 * after the base keys, so a fragment key such as "timeout" replaces the base value with its
	 * string.
	 */
	public void setAuthorizedState(HashMap<String, String> parameters)
	{
		// Reset the object.
		oauthState = new JSONObject();

		try
		{
			if (!parameters.isEmpty())
			{
				oauthState.put("STATE", "AUTHORIZED");
				oauthState.put("build_version", buildVersion);
				oauthState.put("env_tag", envTag);
				oauthState.put("env_default", envDefault);
				oauthState.put("client_key", clientKey);
				oauthState.put("login_url", loginUrl);
				oauthState.put("database", database);
				oauthState.put("timeout", timeout);
				oauthState.put("package", getPackageName());

				// Process parameters and add to Authorization state.
				for (Map.Entry<String, String> entry : parameters.entrySet())
				{
					String key = entry.getKey();
					String value = entry.getValue();
					oauthState.put(key, value);
				}
			}
		}
		catch (JSONException e)
		{}
	}

	/**
	 * Loads the configured start page. This runs at startup and after every redirectHome.
	 */
	public void loadHomePage()
	{
		String startURL = Config.getStartUrl();
		super.loadUrl(startURL);
	}

	/**
	 * A null fragment clears cookies and keeps the current oauthState. Otherwise
	 * "access_token=abc&scope=api" yields two entries. A pair with no '=' ("flag") or more than
	 * one ('a=b=c' splits into 3 parts) is dropped. An empty result makes setAuthorizedState store
	 * an empty state.
	 */
	public void redirectHome(String fragment)
	{
		if (fragment == null)
		{
			// No fragment given, so clear cookies.
			clearCookies();
		}
		else
		{
			// Process the location hash to parse the parameters.
			String fields[] = fragment.split("&");

			HashMap<String, String> parameters = new HashMap<String, String>();

			for (int i = 0; i < fields.length; ++i)
			{
				String[] parts = fields[i].split("=");

				if (parts.length == 2)
				{
					parameters.put(parts[0], parts[1]);
				}
			}

			// Set the Authorization state.
			setAuthorizedState(parameters);
		}

		// reload the page
		this.loadHomePage();
	}

	public String getLoginUrl()
	{
		return loginUrl;
	}

	public String getEnvTag()
	{
		return envTag;
	}

	public String getEnvDefault()
	{
		return envDefault;
	}

	public String getVersion()
	{
		return buildVersion;
	}

	public String getAuthorizationState()
	{
		return oauthState == null ? null : oauthState.toString();
	}
	
	/**
	 * Removes every cookie from the XWalk cookie store that onCreate created. This drops the web
	 * session.
	 */
	public void clearCookies()
	{
		mCookieManager.removeAllCookie();
	}

	/**
	 * Null phone becomes empty text. A null, empty or literal "null" message means no body. From
	 * KitKat on it sends plain text aimed at the default SMS app when one exists. Older versions
	 * use an sms: URI with an sms_body extra. No chooser is shown, so startActivity runs directly.
	 */
	public void sendSMS(String phone, String message)
	{
		phone = phone == null ? "" : phone.trim();
		message = message == null || message.length() == 0 || message.equalsIgnoreCase("null") ? null : message.trim();
		
		int currentApiVersion = Build.VERSION.SDK_INT;
		if (currentApiVersion >= Build.VERSION_CODES.KITKAT)
		{
		    String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
		
		    Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.putExtra("address", phone);		// Just in case the default app doesn't use the delivered extra object
		    sendIntent.setType("text/plain");
		
		    if (message != null && message.length() > 0)
		    {
		        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		    }
		
		    if (defaultSmsPackageName != null)
		    {
		        sendIntent.setPackage(defaultSmsPackageName);
		    }
		    
			startActivity(sendIntent);
		}
		else
		{
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setData(Uri.parse("sms:" + phone));
		
			if (message != null && message.length() > 0)
			{
			    sendIntent.putExtra("sms_body", message);
			}
		
			startActivity(sendIntent);
		}
	}

	public void sendEmail(String address, String subject, String message, String[] files)
	{
		address = address == null ? "" : address.trim();
		subject = subject == null ? "" : subject.trim();
		message = message == null || message.length() == 0 || message.equalsIgnoreCase("null") ? null : message.trim();
		files = (files == null) ? new String[0] : files;

		Intent intent;
		
		intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		intent.setType("plain/text");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String filePath : files)
		{
			File fileIn = new File(filePath);
			Uri u = Uri.fromFile(fileIn);
			uris.add(u);
		}
		
		intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
		startActivity(Intent.createChooser(intent, "Send mail..."));
	}
	
	/**
	 * A single file goes with ACTION_SEND and a MIME type taken from its extension:
	 * "/x/report.pdf" gives "pdf" and then "application/pdf". An unknown extension leaves the type
	 * null. Zero or several files take the multiple branch with a fixed type.
	 */
	public void shareFiles(String[] files)
	{
		files = (files == null) ? new String[0] : files;

		Intent intent;
		
		if (files.length == 1)
		{
			intent = new Intent(android.content.Intent.ACTION_SEND);

			Uri fileUri = Uri.fromFile(new File(files[0]));
			String extension = MimeTypeMap.getFileExtensionFromUrl( fileUri.toString());
			String mimeType = null;
			if (extension != null)
			{
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			}
			intent.setType( mimeType );
			intent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
		}
		else
		{
			intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (String filePath : files)
			{
				File fileIn = new File(filePath);
				Uri u = Uri.fromFile(fileIn);
				uris.add(u);
			}

			intent.setType("plain/text");
			intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
		}

		startActivity(Intent.createChooser(intent, "Share file(s)..."));
	}
	
	public void openPhone(String phone)
	{
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel://+" + phone));
		startActivity(Intent.createChooser(intent, "Phone number..."));
	}
	
	/**
	 * strLoc must be JSON, and a parse failure throws JSONException to the caller. Missing address
	 * fields leave empty segments between commas. Coordinates win when both are present and
	 * neither is the string "0": {"latitude":"48.1","longitude":"11.5"} gives "48.1,11.5", encoded
	 * as "48.1%2C11.5".
	 */
	public void openMap(String strLoc) throws JSONException
	{
		JSONObject loc = new JSONObject(strLoc);
		String address = loc.optString("street", "") + ", " +
				loc.optString("city", "") + ", " +
				loc.optString("state", "") + ", " +
				loc.optString("country", "") + ", " +
				loc.optString("zipcode", "");
				
		if (loc.has("latitude") && loc.has("longitude") && !loc.getString("latitude").equals("0") && !loc.getString("longitude").equals("0"))
		{
			address = loc.getString("latitude") + "," + loc.getString("longitude");
		}
		
		try
		{
			// UTF-8 is a charset every Java runtime must support, so the empty catch is not
			// reached in practice.
			address = URLEncoder.encode(address, "UTF-8");
		}
		catch (UnsupportedEncodingException uee)
		{}
		
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/?daddr=" + address));

		startActivity(Intent.createChooser(i, "Open Map..."));
	}
	
	public void fileChooser(CallbackContext callbackContext, File destPath, boolean multiple, String filter)
	{
		JSONObject jo = new JSONObject();
		jo = addJsonField(jo, "error", true);
		
		// mkdirs runs only when the folder is missing, so a successful mkdirs sends control to the
		// next branch with a fresh directory.
		if (destPath == null || (!destPath.exists() && !destPath.mkdirs()))
		{
			if (destPath == null)
			{
				jo = addJsonField(jo, "errorCode", 100);
				callbackContext.error(addJsonField(jo, "errorMessage", "No File Destination Chosen").toString());
			}
			else
			{
				jo = addJsonField(jo, "errorCode", 101);
				callbackContext.error(addJsonField(jo, "errorMessage", "File Destination Does Not Exist: " + destPath.getAbsolutePath()).toString());
			}
		}
		else if (destPath.exists() && destPath.isDirectory() && destPath.canWrite())
		{
			if (!destPath.isDirectory())
			{
				jo = addJsonField(jo, "errorCode", 103);
				callbackContext.error(addJsonField(jo, "errorMessage", "File Destination Not A Directory").toString());
			}
			else if (!destPath.canWrite())
			{
				jo = addJsonField(jo, "errorCode", 104);
				callbackContext.error(addJsonField(jo, "errorMessage", "File Destination Cannot Be Written To").toString());
			}
			else
			{
				Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
				chooseFileIntent.setType(filter);
				chooseFileIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

				// Only return URIs that can be opened with ContentResolver
				chooseFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
	
				Intent intent = Intent.createChooser(chooseFileIntent, "Choose a file...");
				try
				{
					// The callback and folder are stored only after the launch succeeds. A launch
					// failure therefore leaves any earlier pending pair in place.
					this.startActivityForResult(intent, FILE_REQUEST);
					
					fileCallbackContext = callbackContext;	
					fileDestPath = destPath;
				}
				catch (ActivityNotFoundException ex)
				{
					jo = addJsonField(jo, "errorCode", 200);
					callbackContext.error(addJsonField(jo, "errorMessage", "No Activity Found").toString());
				}
			}
		}
		else
		{
			jo = addJsonField(jo, "errorCode", 102);
			callbackContext.error(addJsonField(jo, "errorMessage", "File Destination Does Not Exist").toString());
		}
	}
	

	/**
	 * Puts one field and returns the same object so calls can chain. Any JSON failure is
	 * swallowed, and the field is then missing.
	 */
	private JSONObject addJsonField(JSONObject jo, String field, Object value)
	{
		try
		{
			jo.put(field, value);
		}
		catch (Exception e)
		{}
		
		return jo;
	}
	

	/**
     * Called when an activity you launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     *
     * @param requestCode The request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param intent An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	// super runs first so Cordova plugins get their own results. This activity acts only on
    	// FILE_REQUEST with a pending callback.
    	Log.d(TAG, "Incoming activity result SMAX: requestCode(" + requestCode + ") resultCode(" + resultCode + ")");
    	super.onActivityResult(requestCode, resultCode, intent);

    	if (requestCode == FILE_REQUEST && this.fileCallbackContext != null)
    	{
    		JSONObject jo = new JSONObject();
    		
    		if(resultCode == Activity.RESULT_OK)
    		{
    			Uri uri = intent.getData();
    			if (uri != null)
    			{
    				// Let's try to get the filename
        			Cursor cursor = null;
        			String fileName = null;
        		    try { 
        		        // Asks the content provider for a display name for the picked URI. The
        		        // cursor is closed in finally even when the lookup fails.
        		        cursor = getContentResolver().query(uri, null, null, null, null, null);
        		        if (cursor != null && cursor.moveToFirst())
        		        {
        		            fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
        		        }
        		    }
        		    finally
        		    {
        		        if (cursor != null)
        		        	cursor.close();
        		    }
        		    
        		    // Without a display name, the last segment of the URI path is used:
        		    // "/document/raw/report.pdf" gives "report.pdf".
        		    if (fileName == null)
        		    {
        	            fileName = uri.getPath();
        	            int cut = fileName.lastIndexOf('/');
        	            if (cut != -1)
        	            {
        	                fileName = fileName.substring(cut + 1);
        	            }
        		    }
        			
    		    	// Destination file
	                InputStream is = null;
	                OutputStream os = null;
	                try
	                {
	                	// getName strips any directories from the name. The canonical-parent check
	                	// then rejects names that resolve outside the folder. For example "..", as
	                	// File(dest,".."), does not have dest as its parent, so it becomes error
	                	// 301.
	                	File f = new File(fileDestPath, new File(fileName).getName());
	                	File parent = f.getCanonicalFile().getParentFile();
	                	if (parent == null || !parent.equals(fileDestPath.getCanonicalFile()))
	                	{
	                		throw new IOException("Invalid file name: " + fileName);
	                	}
	                	// Avoids overwriting an existing file. The reply reports the possibly
	                	// renamed file name.
	                	f = checkFileName(f);
	                	fileName = f.getName();
	                	
	                    is = this.getContentResolver().openInputStream(uri);
	                    os = new FileOutputStream(f);
	                    // Copies in 1 KB chunks until read returns -1. An empty source creates an
	                    // empty file.
	                    byte[] buffer = new byte[1024];
	                    int len = is.read(buffer);
	                    while (len != -1) {
	                        os.write(buffer, 0, len);
	                        len = is.read(buffer);
	                    }
	                    jo = addJsonField(jo, "error", false);
	                    jo = addJsonField(jo, "FileName", fileName);
	                    this.fileCallbackContext.success(jo.toString());
	                }
	                catch (Exception e)
	                {
	                    // Copy failed
	                	LOG.e(TAG, "onActivityResult Exception: " + e.getMessage());

	    				// Failure codes sent to the stored callback: 301 copy failed, 302 no URI
	    				// returned, 1 user cancelled, 303 any other result code.
	    				jo = addJsonField(jo, "error", true);
	    				jo = addJsonField(jo, "errorCode", 301);
	    				jo = addJsonField(jo, "errorMessage", "Unable to copy file. " + e.getMessage());
	    				this.fileCallbackContext.error(jo.toString());
	                }
	                finally
	                {
	                    try {
	                        if (is!=null)
	                        	is.close();
	                        } catch (Exception e) {
	                    }
	                    try {
	                        if (os!=null)
	                        	os.close();
	                        } catch (Exception e) {
	                    }
	                }
    			}
    			else
    			{
    				jo = addJsonField(jo, "error", true);
    				jo = addJsonField(jo, "errorCode", 302);
    				jo = addJsonField(jo, "errorMessage", "File not found.");
    				this.fileCallbackContext.error(jo.toString());
    			}
    		}
    		// If the user hits cancel...
    		else if(resultCode == Activity.RESULT_CANCELED)
    		{
    			jo = addJsonField(jo, "error", true);
				jo = addJsonField(jo, "errorCode", 1);
				jo = addJsonField(jo, "errorMessage", "No file selected.");
				this.fileCallbackContext.error(jo.toString());
    		}
    		else
    		{
    			jo = addJsonField(jo, "error", true);
				jo = addJsonField(jo, "errorCode", 303);
				jo = addJsonField(jo, "errorMessage", "Unknown Result Code: " + resultCode);
				this.fileCallbackContext.error(jo.toString());
    		}
    	}
    }
    
    /**
     * Tries "name(n).ext" with n counting from 1 until a free name is found. Only the last dot
     * splits the name: "photo.jpg" becomes "photo(1).jpg", "a.tar.gz" becomes "a.tar(1).gz",
     * "data" becomes "data(1)" and ".cfg" becomes "(1).cfg".
     */
    private File checkFileName(File destFile)
    {
    	File path = destFile.getParentFile();
    	String name = destFile.getName();
    	
    	int iDot = name.lastIndexOf('.');
    	String extension = (iDot == -1) ? null : name.substring(iDot + 1);
		String filename = (iDot == -1) ? name : name.substring(0, iDot);
		int i = 1;
		
    	while (destFile.exists())
    	{
    		String newName = filename + "(" + (i++) + ")";
    		if (extension != null)
    		{
    			newName += ("." + extension);
    		}
    		
    		destFile = new File(path, newName);
    	}
    	
    	return destFile;
    }

	public Boolean openLink(String url)
	{
		Boolean use = true;
		
		if (!url.contains(":"))
		{
			url = "http://" + url;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		
		// Verify it resolves
		PackageManager packageManager = getPackageManager();
		ComponentName componentName = intent.resolveActivity(packageManager);
		
		// Start an activity if it's safe
		if (componentName != null) {
			startActivity(intent);
			use = true;
		} else {
			use = false;
		}
		
		return use;
	}
	
	/**
	 * Keep-screen-on applies only while this window is shown. It is separate from the wake lock
	 * taken in onCreate.
	 */
	public void preventAutoLock()
	{
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void donotPreventAutoLock()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Order of steps: finish, Cordova teardown, wake lock release, detaching the web view from its
	 * parent, then ending the whole process.
	 */
	@Override
	public void onDestroy()
	{
		this.finish();
		super.onDestroy();

		if (wakeLock != null)
		{
			wakeLock.release();
		}
		
		// appView.getView() is the web view's Android view. It is removed from its parent before
		// the parent is emptied.
		ViewGroup parentViewGroup = (android.view.ViewGroup) appView.getView().getParent();
		if(parentViewGroup != null)
		{
			parentViewGroup.removeView(appView.getView());
			parentViewGroup.removeAllViews();
		}

		// Ends the process, so no static or in-memory state outlives this activity.
		System.exit(0);
	}
	
	/**
	 * Keeps the web view in cdv so the menu callbacks can post messages through it.
	 */
	@Override
	protected CordovaWebView makeWebView() {
		cdv = new CordovaWebViewImpl(makeWebViewEngine());
		return cdv;
	}

	@Override
	protected CordovaWebViewEngine makeWebViewEngine()
	{
		// Builds the web view engine from this activity and the loaded Cordova preferences.
		return new SVMXWebViewEngine(this, preferences);
	}

	/**
	 * When an errorUrl is configured and is not the page that failed, that page is shown. This
	 * check also prevents a loop when the error page itself fails. Otherwise a dialog shows the
	 * error. exit is false only for that exact DNS text, and CordovaActivity's displayError
	 * finishes the activity on OK when exit is true.
	 */
	@Override
	public void onReceivedError(int errorCode, final String description, final String failingUrl) {
		final ServiceMaxMobileAndroid me = this;

		String errorUrl = preferences.getString("errorUrl", null);
		if ((errorUrl != null) && !failingUrl.equals(errorUrl) && (appView != null))
		{
			// WebView calls must run on the UI thread, and this callback may arrive on another
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
					appView.showWebPage(errorUrl, false, true, null);
				}
			});
		}
		else
		{
			final boolean exit = !(description.equals("Unable to resolve the server's DNS address."));
			
			runOnUiThread(new Runnable()
			{
				public void run()
				{
		    		me.displayError("Application Error", description + " (" + failingUrl + ")", "OK", exit);
				}
			});
		}
	}
	
	/**
	 * Forwards plugin messages to this activity's onMessage, so messages posted through cdv reach
	 * it.
	 */
	@Override
	protected CordovaInterfaceImpl makeCordovaInterface()
	{
		return new CordovaInterfaceImpl(this)
		{
			@Override
			public Object onMessage(String id, Object data) {
				return ServiceMaxMobileAndroid.this.onMessage(id, data);
			}
		};
	}
	
	/**
	 * Builds a new dialog on each call. Its choices come from intent extras, which exist because
	 * onCreate put BackgroundColor into the same intent. The radio button for the current loginUrl
	 * is checked, and custom is chosen when loginUrl matches neither built-in host.
	 */
	private Dialog buildSettingsDialog()
	{
		final Dialog dialog = new Dialog(this);

	    dialog.setContentView(R.layout.settings_dialog);
	    dialog.setCanceledOnTouchOutside(true);

		final SharedPreferences gPrefs = getSharedPreferences("SVMX", MODE_PRIVATE);

		// Controls
	    final RadioButton rProduction = (RadioButton) dialog.findViewById(R.id.radio_production);
	    final RadioButton rSandbox = (RadioButton) dialog.findViewById(R.id.radio_sandbox);
	    final RadioButton rCustom = (RadioButton) dialog.findViewById(R.id.radio_custom);
	    final EditText tCustom = (EditText) dialog.findViewById(R.id.text_custom);
	    final SeekBar mSeekbar = (SeekBar) dialog.findViewById(R.id.timeoutBar);
	    final TextView label_timeout = (TextView) dialog.findViewById(R.id.label_timeout_incr);
	    final String timeoutIncr = getString(R.string.timeout_incr);
	    final TextView label_version = (TextView) dialog.findViewById(R.id.label_version);
	    final String version = getString(R.string.version);
	    final String title = getString(R.string.title_settings);

	    // Tweaks
	    tCustom.setFocusableInTouchMode(false);
	    tCustom.setFocusable(false);
		dialog.setTitle(title);

		// Options
		Bundle bundle = getIntent().getExtras();
		final String prodUrl = bundle.getString("oauth-prod-login", "https://login.salesforce.com");
		final String sandUrl = bundle.getString("oauth-stage-login", "https://test.salesforce.com");

	    final String prodTag = bundle.getString("oauth-prod-tag", "FSA015_TAG017");
	    final String prodDefault = bundle.getString("oauth-prod-tag-default", "Production");
	    final String sandTag = bundle.getString("oauth-stage-tag", "FSA015_TAG018");
	    final String sandDefault = bundle.getString("oauth-stage-tag-default", "Stage");
	    final String customTag = bundle.getString("oauth-custom-tag", "ContainerTags.TAGXXXX");
	    final String customDefault = bundle.getString("oauth-custom-tag-default", "Custom");
		
		// Set the version string.
		label_version.setText(version + " " + buildVersion);
		
		// Display our options
		if (loginUrl.equals(prodUrl))
		{
			rProduction.setChecked(true);
		}
		else if (loginUrl.equals(sandUrl))
		{
			rSandbox.setChecked(true);
		}
		else
		{
			rCustom.setChecked(true);
	        tCustom.setFocusableInTouchMode(true);
	        tCustom.setFocusable(true);
			tCustom.setText(loginUrl);
		}
		
		// Reloads the saved timeout and maps it to seekbar progress: a timeout of 5 gives progress
		// 2.
		timeout = gPrefs.getInt("TIMEOUT", 3);
		mSeekbar.setProgress(timeout-3);

		label_timeout.setText(timeout + " " +timeoutIncr);
		// Configure listeners
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (tCustom.isFocusable())
				{
					String temp = tCustom.getText().toString();
					temp = temp.trim();

					// Default to HTTPS when no scheme is given.
					if (temp.length() > 0 && !(temp.toLowerCase().startsWith("http://") || temp.toLowerCase().startsWith("https://")))
					{
						temp = "https://" + temp;
					}

					if (temp.toLowerCase().startsWith("https://"))
					{
						loginUrl = temp;
						envTag = customTag;
						envDefault = customDefault;

						SharedPreferences.Editor gEdit = gPrefs.edit();
						gEdit.putString("AUTH_HOST", loginUrl);
						gEdit.putString("AUTH_TAG", customTag);
						gEdit.putString("AUTH_TAG_DEFAULT", customDefault);
						gEdit.apply();
					}
				}

				final String url = loginUrl + "/services/oauth2/authorize?display=touch&response_type=token&client_id=" + URLEncoder.encode(clientKey) + "&redirect_uri=" + URLEncoder.encode(callbackUrl);
				appView.loadUrlIntoView(url, false);

				// Dismiss the dialog.
				dialog.dismiss();
			}
		});
	    
		// Each listener unchecks the other two buttons itself. It acts only on becoming checked,
		// so the unchecked events it causes return at once.
		rProduction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					rSandbox.setChecked(false);
					rCustom.setChecked(false);
			        tCustom.setFocusableInTouchMode(false);
			        tCustom.setFocusable(false);

					// A production choice is applied and saved at once, but the login page loads
					// only when the dialog is cancelled.
					loginUrl = prodUrl;
					envTag = prodTag;
					envDefault = prodDefault;

					SharedPreferences.Editor gEdit = gPrefs.edit();
					gEdit.putString("AUTH_HOST", loginUrl);
					gEdit.putString("AUTH_TAG", prodTag);
					gEdit.putString("AUTH_TAG_DEFAULT", prodDefault);
					gEdit.apply();
				}
			}
		});

		rSandbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					rProduction.setChecked(false);
					rCustom.setChecked(false);
			        tCustom.setFocusableInTouchMode(false);
			        tCustom.setFocusable(false);

					loginUrl = sandUrl;
				    envTag = sandTag;
				    envDefault = sandDefault;
				    
					SharedPreferences.Editor gEdit = gPrefs.edit();
					gEdit.putString("AUTH_HOST", loginUrl);
					gEdit.putString("AUTH_TAG", sandTag);
					gEdit.putString("AUTH_TAG_DEFAULT", sandDefault);
					gEdit.apply();
				}
			}
		});

		// Selecting custom only unlocks the text field. onCancel validates and saves the host.
		rCustom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					rProduction.setChecked(false);
					rSandbox.setChecked(false);
			        tCustom.setFocusableInTouchMode(true);
			        tCustom.setFocusable(true);
				}
			}
		});

		mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Saved only when the user releases the thumb: progress 4 stores a timeout of 7.
				// onProgressChanged updates only the label.
				int seekValue = seekBar.getProgress();
				timeout = seekValue + 3;

				SharedPreferences.Editor gEdit = gPrefs.edit();
				gEdit.putInt("TIMEOUT", timeout);
				gEdit.apply();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				label_timeout.setText(progress+3+ " " + timeoutIncr);
			}
		});

		return dialog;
	}

	/**
	 * Posts the action bar to plugins through the web view so they can use it when the menu is
	 * created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_menu, menu);

    	cdv.getPluginManager().getPlugin("SVMXGeneralPlugin");
		cdv.postMessage("onCreateActionBar", actionbar);

	    super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Lets plugins adjust the menu before it is shown.
		cdv.postMessage("onPrepareOptionsMenu", menu);
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	/**
	 * Any menu item opens the settings dialog. The item is then posted so plugins can react to it
	 * as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Dialog dlg = buildSettingsDialog();
		dlg.show();

		cdv.postMessage("onOptionsItemSelected", item);
		super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * Returns the location manager that onCreate obtained.
	 */
	public LocationManager getLocationManager()
	{
		return locationManager;
	}
	
}
