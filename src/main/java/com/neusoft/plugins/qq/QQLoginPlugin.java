/*
 * Connects Cordova calls to the Tencent SDK for login, sharing a link or a local image, sharing to
 * Qzone, and posting text or a picture through Weibo. execute keeps one Tencent instance in a
 * field and recreates it whenever no valid session exists, and every action uses it. Each action
 * gives the SDK an IUiListener that turns completion into success with the response JSON and turns
 * errors into error with the SDK's message. Cancelling login or a Weibo post reports "0", while a
 * cancelled share reports nothing. execute always returns true, even for unknown actions, so
 * outcomes reach JavaScript only through these callbacks.
 */
package com.neusoft.plugins.qq;

import android.os.Bundle;

import com.tencent.connect.UserInfo;
import com.tencent.t.Weibo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.valnono.pregnant.R;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QQLoginPlugin extends CordovaPlugin {

	private Tencent mTencent;

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// A valid session keeps the existing instance and its token, which TQQShare relies on;
		// otherwise a fresh instance is built from the app id resource.
		if (mTencent == null || !mTencent.isSessionValid()) {
			mTencent = Tencent.createInstance(cordova.getActivity().getResources().getString(R.string.QQAppId), cordova.getActivity().getBaseContext());

		}
		if ("login".equals(action)) {

			// doComplete does not call the callback itself; it passes the login response and the
			// callback on to the profile request's BaseUIListener.
			final IUiListener listener = new BaseUiListener() {

				@Override
				protected void doComplete(JSONObject values) {
					UserInfo mInfo = new UserInfo(cordova.getActivity(), mTencent.getQQToken());
					mInfo.getUserInfo(new BaseUIListener(cordova.getActivity().getBaseContext(), "get_simple_userinfo", values, callbackContext));
				}

				@Override
				public void onError(UiError e) {
					callbackContext.error(e.errorMessage);
				}

				@Override
				public void onCancel() {
					callbackContext.error("0");
				}
			};
			Runnable runnable = new Runnable() {
				public void run() {
					mTencent.login(cordova.getActivity(), "all", listener);
				}
			};
			// Login starts on the UI thread; execute returns at once and the result arrives later
			// through the listener.
			cordova.getActivity().runOnUiThread(runnable);
		} else if ("qqShare".equals(action)) {
			// When this check fails, the error below is sent and nothing is shared.
			if (mTencent.isSupportSSOLogin(cordova.getActivity())) {

				final Bundle params = new Bundle();
				// An args[0] of "0" shares a link as type 1, with a fixed download target and
				// args[1] as the title; any other value shares the local image at args[1] as type
				// 5.
				if (args.getString(0).equals("0")) {
					params.putInt("req_type", 1);
					params.putString("targetUrl", "http://downloads.example/PregnantManagement.apk");
					params.putString("title", args.getString(1));
				} else {
					params.putInt("req_type", 5);
					params.putString("imageLocalUrl", args.getString(1));
				}
				Runnable runnable = new Runnable() {
					public void run() {
						mTencent.shareToQQ(cordova.getActivity(), params, new IUiListener() {

							public void onCancel() {
							}

							public void onComplete(Object response) {
								callbackContext.success((JSONObject) response);
							}

							public void onError(UiError e) {
								callbackContext.error(e.errorMessage);
							}

						});
					}
				};
				// Unlike the other actions, this one runs on Cordova's thread pool rather than the
				// UI thread.
				cordova.getThreadPool().execute(runnable);

			} else {
				callbackContext.error("没有安装手机QQ，请先安装手机QQ");
			}
		} else if ("QZoneShare".equals(action)) {
			if (mTencent.isSupportSSOLogin(cordova.getActivity())) {
				final Bundle params = new Bundle();
				params.putInt("req_type", 1);
				params.putString("targetUrl", "http://downloads.example/PregnantManagement.apk");
				params.putString("summary", "");
				params.putString("title", args.getString(0));
				ArrayList<String> imageUrls = new ArrayList<String>();
				// An empty args[1] leaves the image list empty instead of adding a blank entry.
				if (!args.getString(1).equals("")) {
					imageUrls.add(args.getString(1));
				}
				params.putStringArrayList("imageUrl", imageUrls);
				Runnable runnable = new Runnable() {
					public void run() {
						mTencent.shareToQzone(cordova.getActivity(), params, new IUiListener() {

							public void onCancel() {

							}

							public void onError(UiError e) {
								callbackContext.error(e.errorMessage);
							}

							public void onComplete(Object response) {
								callbackContext.success((JSONObject) response);
							}

						});
					}
				};
				cordova.getActivity().runOnUiThread(runnable);

			} else {
				callbackContext.error("没有安装手机QQ，请先安装手机QQ");
			}
		} else if ("TQQShare".equals(action)) {
			// With a valid session the post goes straight out; otherwise the user logs in first
			// and doComplete sends the same post.
			if (mTencent.isSessionValid()) {
				Runnable runnable = new Runnable() {
					public void run() {
						Weibo mWeibo = new Weibo(cordova.getActivity(), mTencent.getQQToken());
						try {
							// An args[0] of "0" posts the text args[1]; any other value posts
							// args[1] as text with the picture at args[2].
							if (args.getString(0).equals("0")) {
								mWeibo.sendText(args.getString(1), new WBIUiListener(callbackContext));
							} else {
								mWeibo.sendPicText(args.getString(1), args.getString(2), new WBIUiListener(callbackContext));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				};
				cordova.getActivity().runOnUiThread(runnable);

			} else {
				// 会话无效时先登录，登录成功后再发送
				final IUiListener listener = new BaseUiListener() {

					// Login errors and cancellation fall to BaseUiListener's empty handlers here,
					// so they produce no callback.
					@Override
					protected void doComplete(JSONObject values) {
						Weibo mWeibo = new Weibo(cordova.getActivity(), mTencent.getQQToken());
						try {
							if (args.getString(0).equals("0")) {
								mWeibo.sendText(args.getString(1), new WBIUiListener(callbackContext));
							} else {
								mWeibo.sendPicText(args.getString(1), args.getString(2), new WBIUiListener(callbackContext));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				};
				Runnable runnable = new Runnable() {
					public void run() {
						mTencent.login(cordova.getActivity(), "all", listener);
					}
				};
				cordova.getActivity().runOnUiThread(runnable);
			}
		}
		return true;
	}

	/**
	 * Casts each completion response to JSONObject and hands it to doComplete; subclasses override
	 * only the events they need, and the rest are ignored.
	 */
	private class BaseUiListener implements IUiListener {
		public void onComplete(Object response) {
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {
		}

		public void onError(UiError e) {
		}

		public void onCancel() {
		}
	}

	/**
	 * Sends a Weibo post's outcome to the stored callback; cancel reports "0", the same value the
	 * login action uses.
	 */
	private class WBIUiListener implements IUiListener {

		private CallbackContext callbackContext;

		public WBIUiListener(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		@Override
		public void onError(UiError e) {
			callbackContext.error(e.errorMessage);
		}

		@Override
		public void onComplete(Object response) {
			callbackContext.success((JSONObject) response);
		}

		@Override
		public void onCancel() {
			callbackContext.error("0");
		}

	}
}
