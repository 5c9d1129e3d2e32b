/*
 * Starts the system crop activity on an image URI with the aspect ratio JavaScript passes, asking
 * for a 104x104 bitmap back. onActivityResult writes that bitmap as a PNG into a fixed folder,
 * named by the current time in milliseconds, and returns the file path. The callback waits in a
 * field between the two steps, so a second call made before the result arrives replaces it.
 */
package com.neusoft.plugins;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CutPic extends CordovaPlugin {
	private CallbackContext callbackContext;
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// The action name is never checked; every call starts a crop.
		Intent intent = new Intent("com.android.camera.action.CROP");
		this.callbackContext = callbackContext;
		Uri uri = Uri.parse(args.getString(0));
		intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", args.getInt(1));
        intent.putExtra("aspectY", args.getInt(2));
        intent.putExtra("outputX", 104);
        intent.putExtra("outputY", 104);
        // This asks the cropper to return the bitmap in the "data" extra, which onActivityResult
        // reads.
        intent.putExtra("return-data", true);
        cordova.startActivityForResult(this, intent, 200);
        
        return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode and resultCode are not checked. A crop cancelled without data takes the
		// error(0) branch.
		if(data!=null){
		Bitmap bm = data.getParcelableExtra("data");
		
		if(bm != null){
			Date date = new Date();

			// The folder must already exist, because createNewFile throws IOException when the
			// parent directory is missing.
			File myFile = new File("/mnt/sdcard/pregnantFile/"
					+ date.getTime() + ".png");

			try {
				myFile.createNewFile();
				FileOutputStream out = new FileOutputStream(myFile);

				if (out != null) {
					// PNG is lossless, so Android ignores the quality of 90.
					bm.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.flush();
					out.close();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				this.callbackContext.error(e.getMessage());
				return;
			} catch (IOException e) {
				e.printStackTrace();
				this.callbackContext.error(e.getMessage());
				return;
			}
			this.callbackContext
			.success(Uri.parse(myFile.getPath()).toString());
		}else{
			this.callbackContext
			.error(0);
		}
		}else{
			this.callbackContext
			.error(0);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
