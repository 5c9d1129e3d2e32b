/* Stand-in for the Sina Weibo SDK (no registry serves it): the members this app calls. */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}
}
