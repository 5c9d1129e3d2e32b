/*
 * Stand-in for the Sina Weibo SDK (no registry serves it): authorizing is the user accepting at
 * once, with a uid and access token made here. No network.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {
	/**
	 * Ignores both arguments; the SDK's SsoHandler keeps them to start the Weibo client's login.
	 */
	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
	}

	public void authorize(WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("uid", String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 10000000000L)));
		values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", "157679999");
		listener.onComplete(values);
	}

	/** Nothing is pending: authorize has answered already. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
