/*
 * Checks the CutPic crop flow: the plugin starts the system crop activity for a picture URI and
 * answers once the result comes back. The shadow activity hands back the started intent, and a
 * fake result is fed in with receiveResult. A saved crop answers its PNG path, while a cancelled
 * crop or one that cannot be written answers an error. Folders made for a test are removed after
 * it.
 */
package com.neusoft.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valnono.pregnant.AppHarness;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CutPicTest {
    private final AppHarness app = new AppHarness();

    private ShadowActivity.IntentForResult crop() throws Exception {
        return shadowOf(app.activity).getNextStartedActivityForResult();
    }

    @After
    public void clean() throws Exception {
        AppHarness.removeFolders();
    }

    @Test
    public void cropResultIsSavedAsPngAndItsPathAnswered() throws Exception {
        AppHarness.folder("/mnt/sdcard/pregnantFile");
        AppHarness.Results results = app.exec("CutPic", "cut", "content://media/external/images/media/5", 3, 4);
        ShadowActivity.IntentForResult started = crop();
        assertEquals(200, started.requestCode);
        assertEquals("com.android.camera.action.CROP", started.intent.getAction());
        assertEquals("content://media/external/images/media/5", started.intent.getDataString());
        assertEquals(3, started.intent.getIntExtra("aspectX", 0));
        assertEquals(4, started.intent.getIntExtra("aspectY", 0));
        // The output size stays 104 by 104 even though the aspect asked for is 3 by 4.
        assertEquals(104, started.intent.getIntExtra("outputX", 0));
        assertEquals(104, started.intent.getIntExtra("outputY", 0));

        Bitmap cropped = Bitmap.createBitmap(104, 104, Bitmap.Config.ARGB_8888);
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        String path = results.next().getStrMessage();
        // The file name is all digits before .png, so the test matches a pattern rather than a
        // fixed name.
        assertTrue(path, path.matches("/mnt/sdcard/pregnantFile/\\d+\\.png"));
        assertEquals(104, BitmapFactory.decodeFile(path).getWidth());
    }

    @Test
    public void aResultWithoutDataOrThatCannotBeSavedAnswersAnError() throws Exception {
        AppHarness.Results results = app.exec("CutPic", "cut", "content://media/external/images/media/5", 1, 1);
        shadowOf(app.activity).receiveResult(crop().intent, Activity.RESULT_CANCELED, null);
        PluginResult result = results.next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("0", result.getMessage());

        // No pregnantFile folder was made in this test, so saving the crop fails and the call
        // answers an error.
        results = app.exec("CutPic", "cut", "content://media/external/images/media/5", 1, 1);
        Bitmap cropped = Bitmap.createBitmap(104, 104, Bitmap.Config.ARGB_8888);
        shadowOf(app.activity).receiveResult(crop().intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.next().getStatus());
    }
}
