/*
 * A Cordova plugin whose execute call starts Weibo login or posting. When the Weibo app is
 * installed, it hands action, args and callback to SinaActivity's statics and starts that
 * activity. Otherwise it keeps args and callback in its own fields and starts SSO from the Cordova
 * activity on the UI thread. Its listeners follow SinaActivity's: login returns uid, token and
 * screen_name, and posting returns the parsed reply. Here nothing is finished afterwards, and
 * cancelling a post reports "取消" rather than "0".
 */
package com.neusoft.plugins.sina;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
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
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SinaLoginPlugin extends CordovaPlugin {
	/**
	 * Kept as fields because the listeners run after execute has returned; each call overwrites
	 * them.
	 */
	private CallbackContext callbackContext;
	private JSONArray args;
	// AuthInfo对象
	private WeiboAuth mWeiboAuth;

	// SSO鉴权
	private SsoHandler mSsoHandler;

	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		// The share API is created only to ask whether the Weibo app is installed.
		IWeiboShareAPI mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(cordova
				.getActivity(), cordova.getActivity().getResources()
				.getString(R.string.SinaAppId));
		if (mWeiboShareAPI.isWeiboAppInstalled()) {
			// The statics are set before startActivity because SinaActivity reads action in
			// onCreate.
			SinaActivity.action = action;
			SinaActivity.args = args;
			SinaActivity.callbackContext = callbackContext;
			cordova.getActivity().startActivity(
					new Intent(cordova.getActivity().getBaseContext(),
							SinaActivity.class));
		} else {
			try {
				// 创建授权认证信息
				mWeiboAuth = new WeiboAuth(cordova.getActivity(), cordova
						.getActivity().getResources()
						.getString(R.string.SinaAppId), cordova.getActivity()
						.getResources().getString(R.string.SinaRedirectUrl),
						"all");
				this.callbackContext = callbackContext;
				this.args = args;
				if ("login".equals(action)) {
					// The handler is built and authorize is called inside a runnable posted to the
					// UI thread, because execute may be called off that thread.
					final Runnable runnable = new Runnable() {
						public void run() {
							try {
								mSsoHandler = new SsoHandler(cordova
										.getActivity(), mWeiboAuth);
								mSsoHandler.authorize(new LoginAuthListener());
							} catch (Exception e) {
								// Exceptions thrown inside the runnable happen after the outer try
								// has ended, so they are caught here.
								callbackContext.error(e.getMessage());
							}
						}
					};
					cordova.getActivity().runOnUiThread(runnable);
				} else {
					final Runnable runnable = new Runnable() {
						public void run() {
							mSsoHandler = new SsoHandler(cordova.getActivity(),
									mWeiboAuth);
							mSsoHandler.authorize(new PostAuthListener());
						}
					};
					cordova.getActivity().runOnUiThread(runnable);
				}
			} catch (Exception e) {
				callbackContext.error(e.getMessage());
			}
		}
		// True is returned for every action, including when authorization later fails, because the
		// outcome arrives only through callbackContext.
		return true;
	}

	/**
	 * 查看微博登录返回参数监听器
	 * 
	 */
	private class LoginAuthListener implements WeiboAuthListener {

		@Override
		public void onCancel() {
			// A login cancel is reported as the error string "0", the same as in SinaActivity.
			callbackContext.error("0");
		}

		@Override
		public void onComplete(Bundle values) {

			// 从 Bundle 中解析 Token
			final Oauth2AccessToken mAccessToken = Oauth2AccessToken
					.parseAccessToken(values);
			// 返回
			Log.d("appid", "appid:" + mAccessToken.getUid());
			// This object is completed and returned only once the profile request below comes
			// back.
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
									callbackContext.error(e
											.getMessage());
								}

								@Override
								public void onComplete(String response) {
									// If the profile body is not JSON or lacks screen_name, the
									// exception is only logged and success still returns uid and
									// token.
									try {
										JSONObject user = new JSONObject(response);
										json.put("screen_name",
												user.get("screen_name"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									callbackContext.success(json);
								}
							});
		}

		@Override
		public void onWeiboException(WeiboException e) {
			callbackContext.error(e.getMessage());
		}
	}

	private class PostAuthListener implements WeiboAuthListener {

		@Override
		public void onCancel() {
			// A post cancel here sends the text "取消" rather than "0".
			callbackContext.error("取消");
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
				// args uses the same layout as SinaActivity: flag, status text, then image path.
				// Only JSONException is caught here, while the activity catches any Exception.
				if (args.getString(0).equals("0")) {
					params.put("status", args.getString(1));
					path = "https://api.weibo.com/2/statuses/update.json";
				} else {
					params.put("status", args.getString(1));
					File file = new File(args.getString(2));
					Bitmap bitmap = null;
					if (file.exists()) {
						bitmap = BitmapFactory.decodeFile(args.getString(2));
					}
					params.put("pic", bitmap);
					path = "https://api.weibo.com/2/statuses/upload.json";
				}
			} catch (JSONException e) {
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
						}

						@Override
						public void onComplete(String response) {
							// A reply body that is not JSON is passed to error unchanged.
							JSONObject json = null;
							try {
								json = new JSONObject(response);
							} catch (JSONException e) {
								e.printStackTrace();
								callbackContext.error(response);
								return;
							}
							callbackContext.success(json);
						}
					});
		}

		@Override
		public void onWeiboException(WeiboException e) {
			callbackContext.error(e.getMessage());
		}
	}
}
