/*
 * Checks the QQ login plugin through AppHarness: login answers a token with user info, shares
 * reach the QQ client only once its package is installed, and a Tencent Weibo post answers without
 * a separate login call.
 */
package com.neusoft.plugins.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valnono.pregnant.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QQLoginPluginTest {
    /**
     * JUnit makes a new instance for each test, so each test builds its own host activity and
     * starts with no QQ package installed.
     */
    private final AppHarness app = new AppHarness();

    @Test
    public void loginAnswersTheTokenWithTheUserInfo() throws Exception {
        JSONObject login = new JSONObject(app.exec("QQLoginPlugin", "login").next().getMessage());
        // The length check keeps the substring below from failing; the stub UserInfo builds the
        // nickname as QQ plus the openid's last six characters, so openid 123456789 gives
        // QQ456789.
        assertTrue(login.getString("openid").length() > 6);
        assertTrue(login.has("access_token"));
        assertEquals("QQ" + login.getString("openid").substring(login.getString("openid").length() - 6),
                login.getString("nickname"));
    }

    @Test
    public void sharesReachTheQQClient() throws Exception {
        assertEquals("没有安装手机QQ，请先安装手机QQ", app.exec("QQLoginPlugin", "qqShare", "0", "孕期知识").next().getStrMessage());
        app.install("com.tencent.mobileqq");

        // The first argument picks the share kind: 0 shares a title with req_type 1, and 1 shares
        // a local image path with req_type 5.
        assertEquals("{\"ret\":0}", app.exec("QQLoginPlugin", "qqShare", "0", "孕期知识").next().getMessage());
        Intent shared = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", shared.getPackage());
        assertEquals(1, shared.getIntExtra("req_type", 0));
        assertEquals("孕期知识", shared.getStringExtra("title"));

        app.exec("QQLoginPlugin", "qqShare", "1", "/sdcard/a.png").next();
        shared = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(5, shared.getIntExtra("req_type", 0));
        assertEquals("/sdcard/a.png", shared.getStringExtra("imageLocalUrl"));

        app.exec("QQLoginPlugin", "QZoneShare", "孕期知识", "").next();
        shared = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("孕期知识", shared.getStringExtra("title"));
        assertTrue(shared.getStringArrayListExtra("imageUrl").isEmpty());
    }

    @Test
    public void tencentWeiboPostLogsInFirst() throws Exception {
        JSONObject post = new JSONObject(app.exec("QQLoginPlugin", "TQQShare", "1", "第20周", "/sdcard/b.png").next().getMessage());
        assertEquals(0, post.getInt("ret"));
        assertEquals("第20周", post.getString("text"));
        assertEquals("/sdcard/b.png", post.getString("pic"));
    }
}
