/*
 * Stand-in for the Sina Weibo SDK (no registry serves it): a request is answered on a background
 * thread, as the SDK does, with a JSON object of its parameters (a bitmap as its width x height);
 * users/show.json also answers a screen_name made from the uid, and a status post with empty text
 * is refused, as Weibo refuses it. No network.
 */
package com.sina.weibo.sdk.net;

import android.graphics.Bitmap;

import com.sina.weibo.sdk.exception.WeiboException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncWeiboRunner {
	public static void requestAsync(final String url, final WeiboParameters params, String httpMethod,
			final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (url.contains("/statuses/") && "".equals(params.get("status"))) {
					listener.onWeiboException(new WeiboException("content is null"));
					return;
				}
				try {
					JSONObject answer = new JSONObject();
					for (Map.Entry<String, Object> entry : params.entrySet()) {
						Object value = entry.getValue();
						if (value instanceof Bitmap) {
							value = ((Bitmap) value).getWidth() + "x" + ((Bitmap) value).getHeight();
						}
						answer.put(entry.getKey(), value);
					}
					if (url.endsWith("users/show.json")) {
						answer.put("screen_name", "weibo_" + params.get("uid"));
					}
					listener.onComplete(answer.toString());
				} catch (JSONException e) {
					listener.onWeiboException(new WeiboException(e.getMessage()));
				}
			}
		}).start();
	}
}
