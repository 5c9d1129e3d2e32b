/*
 * Hosts the Cordova web view under a splash layer inside one FrameLayout. If splash.png exists in
 * pregnantFile on external storage, it becomes the splash background. The start URL loads when the
 * window gains focus while the splash is still showing, and a "splashscreen"/"hide" message
 * removes the splash.
 */
package com.valnono.pregnant;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class PregnantManagement extends CordovaActivity {
	private FrameLayout splash;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		FrameLayout frameLayout = new FrameLayout(this);
		setContentView(frameLayout);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		try {
			File pictureFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/pregnantFile/splash.png");
			// The splash is inflated before the file check, so a missing image still leaves the
			// layout's own background.
			splash = (FrameLayout) (layoutInflater.inflate(R.layout.splash,null));
			if (pictureFile.exists()) {
				Drawable picture = Drawable.createFromPath(Environment.getExternalStorageDirectory().getAbsolutePath()+"/pregnantFile/splash.png");
				splash.setBackgroundDrawable(picture);
			} 
		} catch (Exception e) {
			Log.e("error", e.toString());
		}
		// The web view's parent is added first and the splash second, so the splash is drawn on
		// top until hidden.
		frameLayout.addView((View) appView.getParent());
		frameLayout.addView(splash);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Loading only while the splash is visible means that after "hide", later focus gains
			// do not reload the start page.
			if (splash.isShown()){
				super.loadUrl(Config.getStartUrl());
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public Object onMessage(String id, Object data) {
		if (id.equals("splashscreen") && data.equals("hide")) {
            try {
            	splash.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }
		return super.onMessage(id, data);
	}

}
