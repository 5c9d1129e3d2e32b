/*
 * Cordova plugin that puts text from the JavaScript call on the Android clipboard and reports back
 * through the callback. The action name is never checked, so any action performs the copy.
 */
package com.neusoft.plugins.copy;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Copies the first argument, trimmed, to the system clipboard.
 */
public class CopyToMemory extends CordovaPlugin {

    @SuppressLint("NewApi")
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
        	ClipboardManager cmb = (ClipboardManager) cordova.getActivity().getBaseContext().getSystemService(Context.CLIPBOARD_SERVICE);
        	cmb.setText(args.getString(0).trim());
        	callbackContext.success();
        } catch (Exception e) {
        	// A missing argument (JSONException) or a missing clipboard service ends up here, and
        	// the exception message becomes the error result.
        	callbackContext.error(e.getMessage());
        }
        // Returns true even after a failure, so Cordova treats every call as handled and the
        // outcome reaches JavaScript only through success or error.
        return true;
    }
}
