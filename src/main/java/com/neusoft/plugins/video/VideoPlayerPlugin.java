/*
 * Cordova entry point that opens VideoPlayerActivity for the path given as the first argument and
 * reports "complete" to the web layer once the activity returns isCompleted. Any action name
 * launches the player. The CallbackContext is kept in a field so onActivityResult can answer the
 * call that started the activity.
 */
package com.neusoft.plugins.video;

import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class VideoPlayerPlugin extends CordovaPlugin {
    protected static final String LOG_TAG = "VideoPlayerPlugin";
    private CallbackContext callbackContext = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            this.callbackContext = callbackContext;
            Log.e(LOG_TAG, "in");
            Intent intent = new Intent(this.cordova.getActivity(), VideoPlayerActivity.class);
            intent.putExtra(VideoPlayerActivity.EXTRA_URI, args.getString(0));
            // Request code 1; onActivityResult does not check it.
            this.cordova.startActivityForResult(this, intent, 1);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null intent, as from a back press, or isCompleted false sends no callback.
        if (intent != null) {
            boolean isCompleted = intent.getExtras().getBoolean("isCompleted");
            if (isCompleted) {
                this.callbackContext.success("complete");
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
