/*
 * Opens a URL from JavaScript in whatever app handles ACTION_VIEW for it, such as a browser. Only
 * "openUrl" does anything, and the stored callback is never called.
 */
package com.neusoft.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class LocalBrowser extends CordovaPlugin {
	protected static final String LOG_TAG = "LocalBrowser";
	private CallbackContext callbackContext = null;
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		boolean retValue = true;
		try {
			this.callbackContext = callbackContext;
			if (action.equals("openUrl")) {
				this.openUrl(args.getString(0));
			}
		} catch (Exception e) {
			// This also catches ActivityNotFoundException when no app can open the URI.
			retValue = false;
		}
		return retValue;
	}
	
	public void openUrl(String Url){
		Context context = cordova.getActivity().getApplicationContext();
		Uri uri = Uri.parse(Url);  
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK is needed when starting an activity from the application context. CLEAR_TASK
		// clears the target's existing task first.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent); 
	}

}
