/*
 * Checks that the host activity lays a splash image from external storage over the web view, loads
 * the start page once it gets window focus, and hides the splash when the page calls the splash
 * plugin's hide.
 */
package com.valnono.pregnant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PregnantManagementTest {
    @Test
    public void splashCoversTheWebViewUntilThePageHidesIt() throws Exception {
        // The file is written before the harness builds the activity, because the test expects the
        // splash background to come from this file.
        File splashFile = new File(Environment.getExternalStorageDirectory(), "pregnantFile/splash.png");
        splashFile.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(splashFile);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        AppHarness app = new AppHarness();
        View splash = app.activity.findViewById(R.id.splash);
        FrameLayout frame = (FrameLayout) splash.getParent();
        assertEquals(2, frame.getChildCount());
        assertEquals(app.webView.getParent(), frame.getChildAt(0));
        assertTrue(splash.getBackground() instanceof BitmapDrawable);

        app.activity.onWindowFocusChanged(true);
        AppHarness.idle();
        assertEquals("file:///android_asset/www/index.html", shadowOf(app.webView).getLastLoadedUrl());

        // The arguments are passed as the page's bridge sends them: a callback id and a JSON
        // argument string.
        app.webView.pluginManager.exec("SplashScreenInternal", "hide", "SplashScreenInternal1", "[]");
        AppHarness.idle();
        assertEquals(View.GONE, splash.getVisibility());
    }
}
