/*
 * Checks the WeChat plugin. Every share runs through WXEntryActivity: the test builds it from the
 * intent the host started, sees it finish and reads what it sent to WeChat. WeChat's answer comes
 * back by starting WXEntryActivity again.
 */
package com.neusoft.plugins.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.valnono.pregnant.AppHarness;
import com.valnono.pregnant.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class WeixinPluginTest {
    private final AppHarness app = new AppHarness();
    /**
     * Kept from the last share, so WeChat's later answer is read from the same Results.
     */
    private AppHarness.Results results;

    /** Runs the page's share through WXEntryActivity; answers what it handed WeChat. */
    private Intent share(String action, String... args) throws Exception {
        // The cast passes args as the varargs array itself, so each string becomes one JSON
        // argument.
        results = app.exec("WeixinPlugin", action, (Object[]) args);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                shadowOf(app.activity).getNextStartedActivity()).setup().get();
        assertTrue(entry.isFinishing());
        // Returns null when the entry activity started nothing, as happens for an unreadable
        // picture.
        return shadowOf(entry).getNextStartedActivity();
    }

    @Test
    public void sharesReachWeChatAndItsAnswerReachesThePage() throws Exception {
        share("WeixinShare", "0", "宝宝第一张照片");
        // Without the WeChat package the share still goes through the entry activity, but it
        // answers with the not-installed text.
        assertEquals("本机没有安装微信客户端，不支持此分享！", results.next().getStrMessage());
        app.install("com.tencent.mm");

        Intent text = share("WeixinShare", "0", "宝宝第一张照片");
        assertEquals("com.tencent.mm", text.getPackage());
        assertEquals("宝宝第一张照片", text.getStringExtra("text"));
        assertEquals(0, text.getIntExtra("scene", -1));
        assertTrue(text.getStringExtra("transaction").matches("text\\d+"));

        Intent answer = new Intent(app.activity, WXEntryActivity.class).putExtra("errCode", 0).putExtra("errStr", "ok");
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        // errCode and errStr reach the page as code and msg.
        assertEquals("{\"code\":0,\"msg\":\"ok\"}", results.next().getMessage());

        File picture = new File(Environment.getExternalStorageDirectory(), "c.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent image = share("FriendCircleShare", "1", picture.getPath());
        assertEquals(1, image.getIntExtra("scene", -1));
        assertEquals(picture.getPath(), image.getStringExtra("imagePath"));
        byte[] thumb = image.getByteArrayExtra("thumbData");
        // The 400x300 picture goes by path, with a thumbnail 150 px wide sent as bytes.
        assertEquals(150, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
    }

    @Test
    public void aPictureThatCannotBeReadAnswersAnError() throws Exception {
        app.install("com.tencent.mm");
        // Makes Robolectric's BitmapFactory fail on data it cannot read, so the missing file fails
        // to load.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        for (String action : new String[] {"WeixinShare", "FriendCircleShare"}) {
            assertNull(share(action, "1", "/no/such/picture.png"));
            assertEquals("图片读取失败，不支持此分享！", results.next().getStrMessage());
        }
    }
}
