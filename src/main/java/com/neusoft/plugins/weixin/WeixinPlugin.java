/*
 * Routes every Cordova call to the sharing activity. It puts the action, arguments and callback in
 * that activity's static fields, then starts it with the "isSendToWX" extra, and the activity
 * answers the callback later.
 */
package com.neusoft.plugins.weixin;

import android.content.Intent;

import com.valnono.pregnant.wxapi.WXEntryActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class WeixinPlugin extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// These static fields are the only channel to the activity, so they must be set before
		// startActivity.
		WXEntryActivity.action = action;
		WXEntryActivity.callbackContext=callbackContext;
		WXEntryActivity.args=args;
		Intent intent = new Intent(cordova.getActivity().getBaseContext(),WXEntryActivity.class);
		intent.putExtra("isSendToWX", true);
		cordova.getActivity().startActivity(intent);
		// Returns true for any action; the real result arrives through the stored callback.
		return true;
	}

}
