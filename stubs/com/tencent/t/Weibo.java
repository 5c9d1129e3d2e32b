/* Stand-in for the QQ open SDK's Tencent Weibo API (no registry serves it): a post is answered
 * {"ret":0} with what was posted. No network. */
package com.tencent.t;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class Weibo {
	/**
	 * Both arguments are ignored, unlike the real API, which posts with this token.
	 */
	public Weibo(Context context, QQToken token) {
	}

	public void sendText(String content, IUiListener listener) {
		sendPicText(content, null, listener);
	}

	public void sendPicText(String content, String picPath, IUiListener listener) {
		try {
			listener.onComplete(new JSONObject().put("ret", 0).put("text", content).putOpt("pic", picPath));
		} catch (JSONException e) {
			listener.onError(new UiError(e.getMessage()));
		}
	}
}
