/*
 * Stand-in for the WeChat open SDK (no registry serves it). WeChat is the app com.tencent.mm:
 * a request is handed to it in an Intent, and its answer comes back in the extras of the Intent
 * that reopens the caller's WXEntryActivity.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

class WXAPIImpl implements IWXAPI {
	private static final String WX_PACKAGE = "com.tencent.mm";
	private final Context context;

	WXAPIImpl(Context context) {
		this.context = context;
	}

	/**
	 * Does nothing and returns true, unlike the real SDK, which registers the app ID with WeChat.
	 */
	@Override
	public boolean registerApp(String appId) {
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (!intent.hasExtra("errCode")) {
			return false;
		}
		BaseResp resp = new BaseResp();
		resp.errCode = intent.getIntExtra("errCode", 0);
		resp.errStr = intent.getStringExtra("errStr");
		handler.onResp(resp);
		return true;
	}

	@Override
	public boolean isWXAppInstalled() {
		try {
			context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Checks only that WeChat is installed; the real SDK also checks WeChat's supported API
	 * version.
	 */
	@Override
	public boolean isWXAppSupportAPI() {
		return isWXAppInstalled();
	}

	@Override
	public boolean sendReq(BaseReq req) {
		SendMessageToWX.Req send = (SendMessageToWX.Req) req;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(WX_PACKAGE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("transaction", send.transaction);
		intent.putExtra("scene", send.scene);
		intent.putExtra("description", send.message.description);
		intent.putExtra("thumbData", send.message.thumbData);
		if (send.message.mediaObject instanceof WXTextObject) {
			intent.putExtra("text", ((WXTextObject) send.message.mediaObject).text);
		} else {
			intent.putExtra("imagePath", ((WXImageObject) send.message.mediaObject).imagePath);
		}
		context.startActivity(intent);
		return true;
	}
}
