/*
 * Finishes a login call by copying every key of the user-info JSON into the login values,
 * replacing any key of the same name, and sending the merged object as success; an SDK error
 * answers its message and a cancel answers "0".
 */
package com.neusoft.plugins.qq;

import android.content.Context;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取用户信息的监听器：把用户信息合并到登录返回值中，一起返回给页面。context 与 scope 是 SDK 示例的参数，这里不用。
 */
public class BaseUIListener implements IUiListener {
	private JSONObject values;
	private CallbackContext callbackContext;

	public BaseUIListener(Context context, String scope, JSONObject values, CallbackContext callbackContext) {
		this.values = values;
		this.callbackContext = callbackContext;
	}

	@Override
	public void onComplete(Object response) {
		JSONObject userInfo = (JSONObject) response;
		try {
			Iterator<String> keys = userInfo.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				values.put(key, userInfo.get(key));
			}
		} catch (JSONException e) {
			// A JSONException ends the copy early, but success is still sent below with whatever
			// keys were merged so far.
			e.printStackTrace();
		}
		callbackContext.success(values);
	}

	@Override
	public void onError(UiError e) {
		callbackContext.error(e.errorMessage);
	}

	@Override
	public void onCancel() {
		callbackContext.error("0");
	}
}
