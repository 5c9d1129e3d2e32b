/*
 * Exposes three device queries to the Cordova web layer: the app's version name, whether mounted
 * external storage has more than 20 MiB free, and the external storage path. execute stores the
 * call's CallbackContext in a field before dispatching, and the private helpers reply through that
 * field, so they work only after execute has set it. Failures are sent as error messages built
 * from the app's string resources.
 */
package com.neusoft.plugins.systeminfo;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.valnono.pregnant.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class SystemInfo extends CordovaPlugin {

    protected static final String LOG_TAG = "SystemInfo";
    private CallbackContext callbackContext = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            this.callbackContext = callbackContext;
            if (action.equals("getClientVersion")) {
                this.getClientVersion();
            }
            if (action.equals("checkFreeSpace")) {
                this.checkFreeSpace();
            }
            if (action.equals("checkSDCardPath")) {
                this.callbackContext.success(this.getSDCardPath());
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void getClientVersion() {
        Context context = this.cordova.getActivity().getApplicationContext();
        this.callbackContext.success(SystemUtil.getClientVersion(context));
    }

    private void checkFreeSpace() {
        if (!this.checkSDCard()) {
            String retMsg = this.cordova.getActivity().getString(R.string.no_sdcard_alert);
            this.callbackContext.error(retMsg);
            return;
        }
        // 20 × 1024 × 1024 = 20,971,520 bytes; free space must exceed this strictly, so exactly 20
        // MiB free reports the no-free-space error.
        long size = 1024 * 1024 * 20;
        if (this.getSDFreeSpace() > size) {
            this.callbackContext.success();
        } else {
            String retMsg = this.cordova.getActivity().getString(R.string.no_free_space_alert);
            this.callbackContext.error(retMsg);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; states such as read-only or removed return false.
     */
    private boolean checkSDCard() {
        String sdStatus = Environment.getExternalStorageState();
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        return true;
    }


    private long getSDFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().toString());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both operands are long, so the product is computed in 64 bits; for example 10,000
        // available blocks of 4,096 bytes give 40,960,000 bytes.
        return availableBlocks * blockSize;
    }

    private String getSDCardPath() {
        return Environment.getExternalStorageDirectory().toString();
    }
}
