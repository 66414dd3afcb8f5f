/*
 * Opens another installed Android app by package name or, when no installed package matches, hands
 * the string to the host activity's openLink as a URL, as a Cordova plugin action. The first
 * argument names the target and the optional second is a query-style string. Its key=value pairs
 * become String extras on the launch intent, or are appended after '?' in the URL case. A package
 * whose name is a key in this app's managed restrictions is refused. Every outcome goes back
 * through the CallbackContext that execute saved.
 */
package com.renvovia.plugins.launchExternalApp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.tornefen.mobile.win17.ServiceMaxMobileAndroid;

import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LaunchExternalApp extends CordovaPlugin {
	
    /**
     * Set on each execute call and read by launchExternalApp, so it refers to the callback of the
     * most recent call.
     */
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;

        // Only this action is handled; returning false for any other lets Cordova report the
        // action as not found.
        if(action.equals("launchExternalApp")){

            launchExternalApp(args);
            return true;
        }
        return false;
    }
    
    public void launchExternalApp(JSONArray args) {
    	try {
    		// An empty argument array is rejected here; otherwise args.getString(0) below would
    		// throw JSONException.
    		if(args.length() < 1) {
    			callbackContext.error("External app name not mentioned");
    			return;
    		}
    		String component = args.getString(0);
    		// optString gives an empty string when there is no second argument, and the check
    		// below treats that as no parameters.
    		String parameters = args.optString(1);
    		HashMap<String, String> paramValueMap = new HashMap<String, String>();
    		if(!parameters.equals("")){
    			String[] params = parameters.split("&");
    			for(int i =0;i<params.length;i++){
    				// The limit of 2 keeps any later '=' inside the value: "a=1&b=x=y&flag" gives
    				// a→"1", b→"x=y" and flag→"". A repeated key keeps its last value.
    				String[] pair = params[i].split("=", 2);
    				paramValueMap.put(pair[0], pair.length > 1 ? pair[1] : "");
    			}
    		}
    		PackageManager pm = this.cordova.getActivity().getPackageManager();
    		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
    		// Stays true unless an installed package name equals the component exactly; after the
    		// loop it decides between launching an app and opening a URL.
    		boolean isUrl = true;
    		// The literal text "null" is treated like an empty name, so such input skips the
    		// package scan and goes straight to the URL path.
    		if(!component.equals("null") && !component.equals("")) {
	    		for (ApplicationInfo packageInfo : packages) {
	    			Log.d("LaunchExternalApp", "Installed package :" + packageInfo.packageName);
	    			if(packageInfo.packageName.equals(component)) {
	    				Log.d("LaunchExternalApp", "Source dir : " + packageInfo.sourceDir);
	    				Log.d("LaunchExternalApp", "Launch Activity :" + pm.getLaunchIntentForPackage(packageInfo.packageName));
	                    isUrl = false;
	                    try {
	                    	if(!isBlacklisted(packageInfo.packageName)) {
		                    	Intent intent = pm.getLaunchIntentForPackage(packageInfo.packageName);
		                    	if(intent == null) {
		                    		callbackContext.error("External app not found");
		                    		throw new PackageManager.NameNotFoundException();
		                    	}
		                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
		                        // The launch intent keeps the component set by
		                        // getLaunchIntentForPackage, so the same app still starts, while
		                        // its action is replaced with ACTION_SEND.
		                        intent.setAction(Intent.ACTION_SEND);
		                        if(paramValueMap.size() !=0 ) {
		                        	for (String key : paramValueMap.keySet()) {
		                        		intent.putExtra(key,paramValueMap.get(key));
									}
		                        }
		                        this.cordova.getActivity().startActivity(intent);
		                        // Package names are unique, so the scan stops at the first match.
		                        break;
	                    	} else {
	                    		callbackContext.error("Application cannot be opened. It is Blacklisted");
	                    		return;
	                    	}
	                    } catch (PackageManager.NameNotFoundException e) {
	                    	callbackContext.error("External app package name not found");
	                    	return;
	                    }
	    			}
	    		}
    		}
            if(isUrl) {
            	Activity ctx = this.cordova.getActivity();
            	if(!parameters.equals(""))
            		component+='?'+parameters;
            	// The host activity must be a ServiceMaxMobileAndroid, and openLink's result
            	// decides success or error. With component "abc" and parameters "a=1", the string
            	// opened is "abc?a=1".
            	Boolean success = ((ServiceMaxMobileAndroid)ctx).openLink(component);
            	if(success)
            		callbackContext.success("Not an External app. Launching as URL");
            	else
            		callbackContext.error("Invalid Url");
            } else {
            	callbackContext.success("External app Launched");
            }
    	} catch (JSONException e) {
    		e.printStackTrace();
    		callbackContext.error("Something went wrong in launching External app");
    	}
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    boolean isBlacklisted(String appName) {
        RestrictionsManager restrictionsMgr = (RestrictionsManager) this.cordova.getActivity().getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle appRestrictions = restrictionsMgr.getApplicationRestrictions();
        return appRestrictions.containsKey(appName);
    }
}
