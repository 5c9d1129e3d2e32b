/* Stand-in for the WeChat open SDK (no registry serves it): the members this app calls. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	/**
	 * The appId is ignored here, unlike the real SDK, which keeps it.
	 */
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXAPIImpl(context);
	}
}
