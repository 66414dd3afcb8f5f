/*
 * Bridges page actions to the host ServiceMaxMobileAndroid activity as a Cordova plugin. It covers
 * menu bar visibility, environment and login queries, sign-out, SMS, email, sharing, file
 * choosing, orientation, links, phone, maps, screen lock and location, plus HTTP, download and
 * upload through NetworkUtils. execute posts each action to the UI thread, where one chain of
 * branches fills a success or error buffer that is reported once the branch finishes. File
 * choosing, geolocation and the three network tasks report later and take the callback with them
 * instead; the network tasks run as AsyncTasks. Geolocation may first ask for coarse location
 * permission, and onRequestPermissionResult then resumes it.
 */
package com.tornefen.mobile;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.tornefen.mobile.win17.ServiceMaxMobileAndroid;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SVMXGeneralPlugin extends CordovaPlugin {
    
    /**
     * Request code passed to cordova.requestPermission and matched in onRequestPermissionResult,
     * so only this plugin's location request is handled there.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION_PERMISSION = 0;

    /**
     * Holds the geolocation callback while the permission dialog is open, and
     * onRequestPermissionResult reports to it. Only one is kept, so a second request made before
     * the answer replaces the first callback.
     */
    private CallbackContext locationCallbackContext;

    @Override 
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final Activity ctx = cordova.getActivity();
        // Every action, not only the menu ones, needs the activity to have an ActionBar; without
        // one the call fails before any action runs.
        final ActionBar bar = ctx.getActionBar();
        // Both buffers are final so the Runnable can fill them. The branch that runs writes at
        // most one of them, and the tail of the Runnable turns them into the callback result.
        final StringBuffer error = new StringBuffer();
        final StringBuffer successMessage = new StringBuffer();
        if (bar == null) {
           callbackContext.error("Failed to get ActionBar");
        } else {
            LOG.d("SVMXGeneralPlugin", "Action: "+action);
            try {
                // Actions run on the UI thread because they touch the ActionBar, the window and
                // the activity. execute returns true at once, and the result arrives when the
                // Runnable reports it.
                ctx.runOnUiThread(new Runnable() {
                    
                    public void run() {
                        // First chain: handles the synchronous actions and records any unknown
                        // action as an error. The network actions pass through untouched and are
                        // started by the second chain below.
                        if ("showMenu".equals(action)) {
                            bar.show();

                        } else if ("hideMenu".equals(action)) {
                            bar.hide();
                        } else if ("getAuthorizationState".equals(action)) {
                            // Query actions like this one append the host's value to
                            // successMessage, which becomes the success string at the end of the
                            // Runnable.
                            String state = ((ServiceMaxMobileAndroid) ctx).getAuthorizationState();
                            successMessage.append(state);
                        } else if ("getGeolocation".equals(action)) {
                            // Reports on its own through callbackContext, which is why the final
                            // reporting block leaves getGeolocation out.
                            getGeolocation(ctx, successMessage, callbackContext);
                        } else if ("signOut".equals(action)) {
                            ((ServiceMaxMobileAndroid) ctx).clearCookies();
                            ((ServiceMaxMobileAndroid) ctx).setLoginState();
                            ((ServiceMaxMobileAndroid) ctx).loadHomePage();
                        } else if ("getLoginUrl".equals(action)) {
                            String url = ((ServiceMaxMobileAndroid) ctx).getLoginUrl();
                            successMessage.append(url);
                        } else if ("getEnvTag".equals(action)) {
                            String envTag = ((ServiceMaxMobileAndroid) ctx).getEnvTag();
                            successMessage.append(envTag);
                        } else if ("getEnvDefault".equals(action)) {
                            String envDefault = ((ServiceMaxMobileAndroid) ctx).getEnvDefault();
                            successMessage.append(envDefault);
                        } else if ("getEnv".equals(action)) {
                            String envDefault = ((ServiceMaxMobileAndroid) ctx).getEnvDefault();
                            String envTag = ((ServiceMaxMobileAndroid) ctx).getEnvTag();
                            String build = ((ServiceMaxMobileAndroid) ctx).getVersion();
                            // Packs three host values into one JSON string, for example
                            // {"envTag":"t","envDefault":"d","version":"v"}, which is sent as the
                            // success value.
                            JSONObject json = new JSONObject();
                            try {
                                json.put("envTag", envTag);
                                json.put("envDefault", envDefault);
                                json.put("version", build);
                            } catch (JSONException e) {
                            }
                            successMessage.append(json.toString());
                        } else if ("sendSMS".equals(action)) {
                            // When the argument object or a key is missing, the defaults are an
                            // empty phone and a null message. A malformed first argument is
                            // ignored and the defaults are sent.
                            String phone = "";
                            String message = null;

                            if (args.length() > 0) {
                                try {
                                    JSONObject o = args.getJSONObject(0);
                                    if (o.has("phone")) {
                                        phone = o.getString("phone");
                                    } else {
                                        phone = "";
                                    }
                                    if (o.has("message")) {
                                        message = o.getString("message");
                                    } else {
                                        message = null;
                                    }
                                } catch (JSONException e) { }
                            }
                            ((ServiceMaxMobileAndroid) ctx).sendSMS(phone, message);
                        } else if ("sendEmail".equals(action)) {
                            String address = "";
                            String subject = "";
                            String message = "";
                            // Stays an empty array when no attachments are given, so sendEmail
                            // gets an array in every case.
                            String[] attachmentFiles = new String[0];
                            
                            if (args.length() > 0) {
                                try {
                                    JSONObject o = args.getJSONObject(0);
                                    if (o.has("address")) {
                                        address = o.getString("address");
                                    } else {
                                        address = "";
                                    }
                                    if (o.has("subject")) {
                                        subject = o.getString("subject");
                                    } else {
                                        subject = "";
                                    }
                                    if (o.has("message")) {
                                        message = o.getString("message");
                                    } else {
                                        message = "";
                                    }
                                    JSONArray jArray;
                                    if (o.has("attachmentFiles")) {
                                        jArray = o.getJSONArray("attachmentFiles");
                                    } else {
                                        jArray = null;
                                    } 
                                    if (jArray != null) {
                                        // The array is sized from the JSON list, so each index
                                        // gets one entry in order.
                                        attachmentFiles = new String[jArray.length()];
                                        for (int i = 0; i < jArray.length(); i++) {
                                            attachmentFiles[i] = jArray.getString(i);
                                            if (attachmentFiles[i].startsWith("file://") && attachmentFiles[i].length() > 7)
                                                attachmentFiles[i] = attachmentFiles[i].substring(7);
                                        }
                                    }
                                } catch (JSONException e) { }
                            }
                            ((ServiceMaxMobileAndroid) ctx).sendEmail(address, subject, message, attachmentFiles);
                        } else if ("shareFiles".equals(action)) {
                            String[] files = new String[0];
                            
                            if (args.length() > 0) {
                                try {
                                    JSONObject o = args.getJSONObject(0);
                                    JSONArray jsonArray;
                                    if (o.has("files")) {
                                        jsonArray = o.getJSONArray("files");
                                    } else {
                                        jsonArray = null;
                                    } 
                                    if (jsonArray != null) {
                                        files = new String[jsonArray.length()];
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            files[i] = jsonArray.getString(i);
                                            if (files[i].startsWith("file://") && files[i].length() > 7)
                                                files[i] = files[i].substring(7);
                                        }
                                    }
                                } catch (JSONException e) { }
                            }
                            ((ServiceMaxMobileAndroid) ctx).shareFiles(files);
                        } else if ("fileChooser".equals(action)) {
                            // Defaults to any MIME type and no destination. fileChooser gets
                            // callbackContext and reports through it, so this action is also left
                            // out of the final reporting block.
                            String mimeType = "*/*";
                            File path = null;
                            
                            if (args.length() > 0) {
                                try {
                                    JSONObject o = args.getJSONObject(0);
                                    if (o.has("mimeType")) {
                                        mimeType = o.getString("mimeType");
                                    } else {
                                        mimeType = "*/*";
                                    }
                                    String destPath;
                                    if (o.has("destPath")) {
                                        destPath = o.getString("destPath");
                                    } else {
                                        destPath = null;
                                    }
                                    if (destPath != null) {
                                        if (destPath.startsWith("file://"))
                                            destPath = destPath.substring(7);
                                        path = new File(destPath);
                                    } 
                                } catch (JSONException e) { }
                            }
                            ((ServiceMaxMobileAndroid) ctx).fileChooser(callbackContext, path, false, mimeType);
                        } else if ("setOrientation".equals(action)) {
                            // With no argument the orientation stays as it is, and the call still
                            // reports success.
                            if (args.length() > 0) {
                                try {
                                    JSONObject o = args.getJSONObject(0);
                                    String orientation;
                                    if (o.has("orientation")) {
                                        // Matching ignores case. A missing key becomes "both", and
                                        // any value other than landscape or portrait, "both"
                                        // included, releases the lock with
                                        // SCREEN_ORIENTATION_UNSPECIFIED.
                                        orientation = o.getString("orientation").toLowerCase();
                                    } else {
                                        orientation = "both";
                                    }
                                    if (orientation.equals("landscape")) {
                                        cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    } else if(orientation.equals("portrait")) {
                                        cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    } else {
                                        cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                    }
                                } catch (JSONException e) { }
                            }
                        } else if ("openLink".equals(action)) {
                            if (args.length() > 0) {
                                try {
                                    JSONObject o = args.getJSONObject(0);
                                    String link;
                                    if (o.has("link")) {
                                        link = o.getString("link");
                                    } else {
                                        link = null;
                                    }
                                    if (link != null) {
                                        // When openLink returns false a short toast is shown, and
                                        // the callback still reports success because no error is
                                        // recorded.
                                        if(!((ServiceMaxMobileAndroid) ctx).openLink(link)) {
                                            Context context = cordova.getActivity().getApplicationContext();
                                            CharSequence text = "No suitable application found";
                                            int duration = Toast.LENGTH_SHORT;

                                            Toast toast = Toast.makeText(context, text, duration);
                                            toast.show();
                                        }
                                    } 
                                } catch (JSONException e) { }
                            }
                        } else if ("openPhone".equals(action)) {
                            if (args.length() > 0) {
                                try {
                                    JSONObject o = args.getJSONObject(0);
                                    String phone;
                                    if (o.has("phone")) {
                                        phone = o.getString("phone");
                                    } else {
                                        phone = null;
                                    }
                                    // A missing phone key means nothing is opened; the action
                                    // still reports success.
                                    if (phone != null) {
                                        ((ServiceMaxMobileAndroid) ctx).openPhone(phone);
                                    } 
                                } catch (JSONException e) { }
                            }
                        } else if ("openMap".equals(action)) {
                            if (args.length() > 0) {
                                try {
                                    JSONObject o = args.getJSONObject(0);
                                    String location;
                                    if (o.has("location")) {
                                        location = o.getString("location");
                                    } else {
                                        location = null;
                                    }
                                    // As with the phone, a missing location leaves the map closed
                                    // and success is still reported.
                                    if (location != null) {
                                        ((ServiceMaxMobileAndroid) ctx).openMap(location);
                                    } 
                                } catch (JSONException e) { }
                            }
                        } else if ("preventAutoLock".equals(action)) {
                            ((ServiceMaxMobileAndroid)ctx).preventAutoLock();
                            
                        } else if("donotPreventAutoLock".equals(action)) {
                            ((ServiceMaxMobileAndroid)ctx).donotPreventAutoLock();
                        } else if (!"executeHttp".equals(action) && !"executeDownload".equals(action) && !"executeUpload".equals(action)) {
                            // Unknown actions end here. The three network actions are excluded
                            // because the second chain handles them, and they must not count as
                            // invalid.
                            error.append("Invalid action: " + action);
                        }

                        // Second chain: each network task is created and started here on the UI
                        // thread and reports from its doInBackground, so none of them uses the
                        // shared buffers.
                        if ("executeHttp".equals(action)) {
                            new HttpAsyncPluginTask(action, args, callbackContext).execute(); 
                            
                        } else if ("executeDownload".equals(action)) {
                            new DownloadAsyncPluginTask(action, args, callbackContext).execute(); 
                            
                        } else if ("executeUpload".equals(action)) {
                            new UploadAsyncPluginTask(action, args, callbackContext).execute(); 
                            
                        } else if (!"fileChooser".equals(action) && !"getGeolocation".equals(action)) {
                            if (error.length() == 0) {
                                if (successMessage.length() == 0) {
                                    callbackContext.success();
                                } else {
                                    callbackContext.success(successMessage.toString());
                                }
                            }
                            else {
                                callbackContext.error(error.toString());
                            }   
                        }
                    }
                });
            } catch (Exception e) {
               LOG.e("SVMXGeneralPlugin", "UNKNOWN", e);
               error.append("Function interrupted on UI thread");
               callbackContext.error(error.toString());
            }
        }
        
        // Returns true in every case, the invalid-action case included, which is reported as an
        // error through the callback instead.
        return true;
    }
    
    /**
     * Checks that a location provider is on and, from Android M on, that coarse location is
     * granted, then asks for one network fix. If permission is missing it asks for it and returns,
     * and onRequestPermissionResult later calls this method again with a new empty buffer.
     */
    private void getGeolocation(Activity ctx, final StringBuffer successMessage, final CallbackContext callbackContext) {
        LocationManager locationManager = ((ServiceMaxMobileAndroid) ctx).getLocationManager();
        
        LocationListener locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Called when a new location is found by the network location provider.
                successMessage.append(location.getLatitude() + " " + location.getLongitude() + " " + location.getAccuracy());
                // The fix is sent as "latitude longitude accuracy", e.g. "37.5 -122.1 20.0". Both
                // callers pass an empty buffer, so the text holds only this fix.
                callbackContext.success(successMessage.toString());
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}

            public void onProviderEnabled(String provider) {}

            public void onProviderDisabled(String provider) {}
          };
          // Register the listener with the Location Manager to receive location updates
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Runtime permission checks apply only from Android M; earlier versions go
                // straight to the request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                        // When no rationale is needed, the system dialog is shown and the callback
                        // is parked in locationCallbackContext. When a rationale would be shown,
                        // the call fails with "Failure" without asking.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            locationCallbackContext = callbackContext;
                            cordova.requestPermission(this, REQUEST_ACCESS_COARSE_LOCATION_PERMISSION, Manifest.permission.ACCESS_COARSE_LOCATION);
                        } else {
                            callbackContext.error("Failure");
                        }
                    } else {
                        _getLocationFromNetworkProvider(ctx, locationManager,
                                locationListener, callbackContext);
                    }
                } else {
                    _getLocationFromNetworkProvider(ctx, locationManager,
                            locationListener, callbackContext);
            }
        } else {
            // Reached only when neither the GPS nor the network provider is enabled.
            callbackContext.error("Location services are not enabled.");
        }
    }

    /**
     * Runs after the dialog opened in getGeolocation and acts only on this plugin's request code.
     * A grant restarts getGeolocation with the parked callback, which checks providers again. A
     * denial or an empty result array reports "Failure".
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_ACCESS_COARSE_LOCATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getGeolocation(cordova.getActivity(), new StringBuffer(), locationCallbackContext);
            } else {
                locationCallbackContext.error("Failure");
            }
        }
    }
           
    /**
     * Needs fine or coarse location permission before calling requestSingleUpdate, which requires
     * one of them. The passing check in getGeolocation may rest on GPS alone, but this method uses
     * only the network provider and reports an error when that provider is off.
     */
    private void _getLocationFromNetworkProvider(Activity ctx, LocationManager locationManager, LocationListener locationListener, CallbackContext callbackContext)
    {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || 
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Log.e("getGeoLocation", "ERROR: Network provider is not enabled for location services.");
                callbackContext.error("Network provider is not enabled for location services.");
            } else {
                
                // Asks for a single fix, so the listener reports once. The null Looper means
                // callbacks are delivered on the calling thread's Looper.
                locationManager.requestSingleUpdate(
                        LocationManager.NETWORK_PROVIDER, 
                        locationListener,
                        null
                        );
            }
        }                
    }
    
    /**
     * Intercepts navigations whose URL starts with svmxc-android. The fragment goes to
     * redirectHome, and returning true stops the web view from loading the URL; a URL ending in
     * "#home" passes "home". Other URLs, and null, fall back to CordovaPlugin's default handling.
     */
    @Override
    public boolean onOverrideUrlLoading(String url) {
        boolean processURL = false;
        if(url != null && url.startsWith("svmxc-android")) {
            Uri uri = Uri.parse(url);
            String fragment = uri.getFragment();
            ((ServiceMaxMobileAndroid) cordova.getActivity()).redirectHome(fragment);
            processURL = true;
        }
        else {
            processURL = super.onOverrideUrlLoading(url);
        }
        return processURL;
   }

   /**
    * Runs one HTTP request off the UI thread. Settings come from the first argument object,
    * NetworkUtils.executeHttp performs the request, and its returned text, or no value when empty,
    * goes back through the callback from the background thread.
    */
   class HttpAsyncPluginTask extends AsyncTask<String, String, String> { 
       private int timeout = 180000; // 3 mins
       /**
        * Per-task buffer, separate from the one in execute, that holds what NetworkUtils returns.
        */
       final StringBuffer successMessage = new StringBuffer();
       private CallbackContext callbackContext;
       private JSONArray args;
       private String action;
       
       public HttpAsyncPluginTask(String action, JSONArray args, CallbackContext callbackContext) {
           this.callbackContext = callbackContext; 
           this.args = args;
           this.action = action;
       }
 
       @Override
       protected String doInBackground(String... params) {
           try {
               String targetURL = "";
               JSONArray headers = null;
               String type = "GET";
               String postData = null;
               
               // Without an argument object the request goes out with an empty URL, GET and a null
               // postData. With one, a missing postData becomes an empty string instead.
               if (args.length() > 0) {
               
                   // A field of the wrong type stops parsing at that point; values already read
                   // are kept and the rest keep their defaults.
                   try {
                       JSONObject o = args.getJSONObject(0);
                       if (o.has("targetURL")) {
                           targetURL = o.getString("targetURL");
                       } else {
                           targetURL = "";
                       }
                       if (o.has("type")) {
                           type = o.getString("type");
                       } else {
                           type = "GET";
                       }       
                       // A timeout key overrides the field, and its absence restores 180000, which
                       // the field comment puts at three minutes.
                       timeout = o.has("timeout") ? o.getInt("timeout") : 180000;
                       
                       if (o.has("postData")) {
                           postData = o.getString("postData");
                       } else {
                           postData = "";
                       }       
                       if (o.has("headers")) {
                           headers = o.getJSONArray("headers");
                       } else {
                           headers = null;
                       }
                   } catch (JSONException e) { }
               }
               NetworkUtils networkUtils = new NetworkUtils();
               // Exceptions from executeHttp are caught below and reported as an error with a
               // fixed message.
               successMessage.append(networkUtils.executeHttp(targetURL, headers, type, timeout, postData));
               
               if (successMessage.length() == 0) {
                   callbackContext.success();
               } else {
                   callbackContext.success(successMessage.toString());
               }
           }
           catch (Exception e) {
               // Only the log records the cause; the page sees the fixed message.
               LOG.e("HttpAsyncPluginTask", "UNKNOWN", e);
               callbackContext.error("Function interrupted on UI thread");
           }
           return null;
       }
   }
   
   /**
    * Downloads a file in the same way as the HTTP task. URL, timeout, output file name and headers
    * go to NetworkUtils.download, and its returned text becomes the success value.
    */
   class DownloadAsyncPluginTask extends AsyncTask<String, String, String> { 
       private int timeout = 180000; // 3 mins
       final StringBuffer successMessage = new StringBuffer();
       private CallbackContext callbackContext;
       private JSONArray args;
       
       public DownloadAsyncPluginTask(String action, JSONArray args, CallbackContext callbackContext) {
           this.callbackContext = callbackContext; 
           this.args = args;
       }
 
       @Override
       protected String doInBackground(String... params) {
           try {
               String targetURL = "";
               JSONArray headers = null;
               // Stays null when there is no argument object, and becomes an empty string when the
               // object lacks fileName.
               String outputFileName = null;
               
               if (args.length() > 0) {
               
                   try {
                       JSONObject o = args.getJSONObject(0);
                       if (o.has("targetURL")) {
                           targetURL = o.getString("targetURL");
                       } else {
                           targetURL = "";
                       }
                       timeout = o.has("timeout") ? o.getInt("timeout") : 180000;
                       
                       if (o.has("fileName")) {
                           outputFileName = o.getString("fileName");
                       } else {
                           outputFileName = "";
                       }       
                       if (o.has("headers")) {
                           headers = o.getJSONArray("headers");
                       } else {
                           headers = null;
                       }
                   } catch (JSONException e) { }
               }
               NetworkUtils networkUtils = new NetworkUtils();
               // Like the HTTP task, a non-empty result is sent as the success message and an
               // empty one as success with no value.
               successMessage.append(networkUtils.download(targetURL, headers, timeout, outputFileName));
               
               if (successMessage.length() == 0) {
                   callbackContext.success();
               } else {
                   callbackContext.success(successMessage.toString());
               }
           }
           catch (Exception e) {
               // Any failure, in parsing leftovers or in the download, reaches the page only as
               // the fixed message.
               LOG.e("DownloadAsyncPluginTask", "UNKNOWN", e);
               callbackContext.error("Function interrupted on UI thread");
           }
           return null;
       }
   }    

   /**
    * Handles uploads the same way. URL, timeout, file name, source path, parent id and headers go
    * to NetworkUtils.upload, and its returned text is reported as success.
    */
   class UploadAsyncPluginTask extends AsyncTask<String, String, String> { 
       private int timeout = 180000; // 3 mins
       final StringBuffer successMessage = new StringBuffer();
       private CallbackContext callbackContext;
       private JSONArray args;
       
       public UploadAsyncPluginTask(String action, JSONArray args, CallbackContext callbackContext) {
           this.callbackContext = callbackContext; 
           this.args = args;
       }
 
       @Override
       protected String doInBackground(String... params) {
           try {
               String targetURL = "";
               JSONArray headers = null;
               // These stay null when there is no argument object. With an object present, each
               // missing key becomes an empty string, except headers, which stays null.
               String fileName = null;
               String sourcePath = null;
               String parentId = null;
               
               if (args.length() > 0) {
               
                   try {
                       JSONObject o = args.getJSONObject(0);
                       if (o.has("targetURL")) {
                           targetURL = o.getString("targetURL");
                       } else {
                           targetURL = "";
                       }
                       timeout = o.has("timeout") ? o.getInt("timeout") : 180000;
                       
                       if (o.has("fileName")) {
                           fileName = o.getString("fileName");
                       } else {
                           fileName = "";
                       }       
                       if (o.has("sourcePath")) {
                           sourcePath = o.getString("sourcePath");
                       } else {
                           sourcePath = "";
                       }       
                       if (o.has("parentId")) {
                           parentId = o.getString("parentId");
                       } else {
                           parentId = "";
                       }       
                       if (o.has("headers")) {
                           headers = o.getJSONArray("headers");
                       } else {
                           headers = null;
                       }
                   } catch (JSONException e) { }
               }
               NetworkUtils networkUtils = new NetworkUtils();
               // All six values are passed even when some are empty, so NetworkUtils.upload
               // decides how to treat blank fields.
               successMessage.append(networkUtils.upload(targetURL, headers, timeout, fileName, sourcePath, parentId));
               
               if (successMessage.length() == 0) {
                   callbackContext.success();
               } else {
                   callbackContext.success(successMessage.toString());
               }
           }
           catch (Exception e) {
               // Any failure, parsing or network, is reported with the same fixed message, and the
               // details reach only the log.
               LOG.e("UploadAsyncPluginTask", "UNKNOWN", e);
               callbackContext.error("Function interrupted on UI thread");
           }
           return null;
       }
   }    
}
