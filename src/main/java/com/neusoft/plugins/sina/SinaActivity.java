/*
 * An Activity that runs Weibo SSO authorization for one Cordova call, whose action, arguments and
 * callback it receives through static fields set before it starts. onCreate builds the auth object
 * from app resources and picks a login or post listener by action. onActivityResult passes the SSO
 * result back to the handler, which then calls that listener. Login fetches the user's profile and
 * returns uid, token and screen_name; posting sends a status, with or without a picture, and
 * returns the parsed reply. Each listener callback reports to the callback and then finishes the
 * activity.
 */
package com.neusoft.plugins.sina;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.valnono.pregnant.R;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SinaActivity extends Activity {
	/**
	 * These statics are read in onCreate and the listeners, so the plugin must set them before
	 * starting the activity. They are shared by every instance, so a second call made before this
	 * one ends replaces them.
	 */
	public static CallbackContext callbackContext;
	public static JSONArray args;
	public static String action;
	// AuthInfo对象
	private WeiboAuth mWeiboAuth;

	// SSO鉴权
	private SsoHandler mSsoHandler;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SSO flow the handler starts reports back only through this forward, so without it
		// neither listener would be reached.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 创建授权认证信息
		mWeiboAuth = new WeiboAuth(this, getResources().getString(
				R.string.SinaAppId), getResources().getString(
				R.string.SinaRedirectUrl), "all");
		// Any action other than "login", including null, takes the posting path.
		if ("login".equals(action)) {
			// 转为SSO鉴权
			mSsoHandler = new SsoHandler(this, mWeiboAuth);
			mSsoHandler.authorize(new LoginAuthListener());
		} else {
			mSsoHandler = new SsoHandler(this, mWeiboAuth);
			mSsoHandler.authorize(new PostAuthListener());
		}
	}

	/**
	 * 登录返回参数监听器
	 * 
	 */
	private class LoginAuthListener implements WeiboAuthListener {

		@Override
		public void onCancel() {
			// A cancel is reported as the error string "0".
			callbackContext.error("0");
			finish();
		}

		@Override
		public void onComplete(Bundle values) {

			// 从 Bundle 中解析 Token
			final Oauth2AccessToken mAccessToken = Oauth2AccessToken
					.parseAccessToken(values);
			// 返回
			Log.d("appid", "appid:" + mAccessToken.getUid());
			// The reply is held back until the profile request below adds screen_name to this
			// object.
			final JSONObject json = new JSONObject();
			try {
				json.put("uid", mAccessToken.getUid());
				json.put("token", mAccessToken.getToken());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// 查询用户信息
			final WeiboParameters params = new WeiboParameters();
			params.put("uid", mAccessToken.getUid());
			params.put("access_token", mAccessToken.getToken());
			AsyncWeiboRunner
					.requestAsync(
							"https://api.weibo.com/2/users/show.json",
							params,
							"GET",
							new RequestListener() {

								@Override
								public void onWeiboException(
										WeiboException e) {
									callbackContext.error(e.getMessage());
									finish();
								}

								@Override
								public void onComplete(String response) {
									// If the profile body is not JSON or lacks screen_name, the
									// exception is only logged and success still returns uid and
									// token alone.
									try {
										JSONObject user = new JSONObject(response);
										json.put("screen_name",
												user.get("screen_name"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									callbackContext.success(json);
									finish();
								}
							});
		}

		@Override
		public void onWeiboException(WeiboException e) {
			callbackContext.error(e.getMessage());
			finish();
		}
	}

	private class PostAuthListener implements WeiboAuthListener {

		@Override
		public void onCancel() {
			callbackContext.error("0");
			finish();
		}

		@Override
		public void onComplete(Bundle values) {

			// 从 Bundle 中解析 Token
			final Oauth2AccessToken mAccessToken = Oauth2AccessToken
					.parseAccessToken(values);
			// 返回
			Log.d("appid", "appid:" + mAccessToken.getUid());

			String path = "";
			final WeiboParameters params = new WeiboParameters();
			try {
				// args holds a mode flag at 0, the status text at 1 and a local image path at 2.
				// For example, ["0","hi"] posts text to update.json, while
				// ["1","hi","/sdcard/a.jpg"] posts to upload.json with the decoded image.
				if (args.getString(0).equals("0")) {
					params.put("status", args.getString(1));
					path = "https://api.weibo.com/2/statuses/update.json";
				} else {
					params.put("status", args.getString(1));
					File file = new File(args.getString(2));
					Bitmap bitmap = null;
					// When the file does not exist, pic is put as null.
					if (file.exists()) {
						bitmap = BitmapFactory.decodeFile(args.getString(2));
					}
					params.put("pic", bitmap);
					path = "https://api.weibo.com/2/statuses/upload.json";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The token is added after the branch, so both endpoints receive it.
			params.put("access_token", mAccessToken.getToken());
			AsyncWeiboRunner.requestAsync(path, params, "POST",
					new RequestListener() {

						@Override
						public void onWeiboException(
								WeiboException e) {
							callbackContext.error(e.getMessage());
							finish();
						}

						@Override
						public void onComplete(String response) {
							// A body that is not JSON reaches error as it is.
							JSONObject json = null;
							try {
								json = new JSONObject(response);
							} catch (JSONException e) {
								e.printStackTrace();
								callbackContext.error(response);
								finish();
								return;
							}
							callbackContext.success(json);
							finish();
						}
					});
		}

		@Override
		public void onWeiboException(WeiboException e) {
			callbackContext.error(e.getMessage());
			finish();
		}
	}
}
