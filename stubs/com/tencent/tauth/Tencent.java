/*
 * Stand-in for the QQ open SDK (no registry serves it): the members this app calls. Login is the
 * user accepting at once, with an openid and access token made here; sharing hands the params to
 * the QQ client (com.tencent.mobileqq) in an Intent. No network.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private static final String QQ_PACKAGE = "com.tencent.mobileqq";
	private final QQToken token = new QQToken();

	/**
	 * The appId is ignored, unlike the real SDK, which uses it for login and sharing.
	 */
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/**
	 * Checks only that an access token is set; the real SDK also checks that it has not expired.
	 */
	public boolean isSessionValid() {
		return token.getAccessToken() != null;
	}

	public QQToken getQQToken() {
		return token;
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		String openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		token.setOpenId(openId);
		token.setAccessToken(UUID.randomUUID().toString().replace("-", ""));
		JSONObject values = new JSONObject();
		try {
			values.put("openid", openId);
			values.put("access_token", token.getAccessToken());
			values.put("expires_in", "7776000");
		} catch (JSONException e) {
			listener.onError(new UiError(e.getMessage()));
			return -1;
		}
		listener.onComplete(values);
		return 0;
	}

	public boolean isSupportSSOLogin(Activity activity) {
		try {
			activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, listener);
	}

	private void share(Activity activity, Bundle params, IUiListener listener) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(QQ_PACKAGE);
		intent.putExtras(params);
		activity.startActivity(intent);
		try {
			listener.onComplete(new JSONObject().put("ret", 0));
		} catch (JSONException e) {
			listener.onError(new UiError(e.getMessage()));
		}
	}
}
