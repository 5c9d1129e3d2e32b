/* Stand-in for the QQ open SDK (no registry serves it): user info made from the session's openid. */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(IUiListener listener) {
		String openId = token.getOpenId();
		try {
			// Answers synchronously; the real QQ SDK fetches this over the network.
			listener.onComplete(new JSONObject().put("nickname", "QQ" + openId.substring(openId.length() - 6)));
		} catch (JSONException e) {
			listener.onError(new UiError(e.getMessage()));
		}
	}
}
