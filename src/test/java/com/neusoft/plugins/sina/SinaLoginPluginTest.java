/*
 * Checks the Sina login plugin both without and with the Weibo client. Without it, login and posts
 * run straight through the stub SDK; with com.sina.weibo installed they run inside SinaActivity,
 * which the test must build before the answer can arrive.
 */
package com.neusoft.plugins.sina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;

import com.valnono.pregnant.AppHarness;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SinaLoginPluginTest {
    private final AppHarness app = new AppHarness();

    @Test
    public void withoutTheClientLoginAndPostsRunInTheApp() throws Exception {
        JSONObject login = new JSONObject(app.exec("SinaLoginPlugin", "login").next().getMessage());
        // The stub runner answers users/show.json with screen_name weibo_ plus the uid it was
        // sent.
        assertEquals("weibo_" + login.getString("uid"), login.getString("screen_name"));
        assertTrue(login.getString("token").length() > 0);

        JSONObject text = new JSONObject(app.exec("SinaLoginPlugin", "share", "0", "今天产检").next().getMessage());
        assertEquals("今天产检", text.getString("status"));
        assertTrue(!text.has("pic"));

        File picture = new File(Environment.getExternalStorageDirectory(), "b.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        JSONObject upload = new JSONObject(app.exec("SinaLoginPlugin", "share", "1", "B超", picture.getPath()).next().getMessage());
        // The stub runner reports a Bitmap parameter as width x height, so 30x20 shows the file
        // written above was decoded at full size.
        assertEquals("30x20", upload.getString("pic"));
    }

    @Test
    public void withTheClientLoginAndARefusedPostRunThroughSinaActivity() throws Exception {
        app.install("com.sina.weibo");
        AppHarness.Results results = app.exec("SinaLoginPlugin", "login");
        SinaActivity sina = Robolectric.buildActivity(SinaActivity.class,
                shadowOf(app.activity).getNextStartedActivity()).setup().get();
        JSONObject login = new JSONObject(results.next().getMessage());
        assertEquals("weibo_" + login.getString("uid"), login.getString("screen_name"));
        assertTrue(sina.isFinishing());

        results = app.exec("SinaLoginPlugin", "share", "0", "");
        Robolectric.buildActivity(SinaActivity.class, shadowOf(app.activity).getNextStartedActivity()).setup();
        // An empty status is refused by the stub runner with content is null, which reaches the
        // page as an error string.
        assertEquals("content is null", results.next().getStrMessage());
    }
}
