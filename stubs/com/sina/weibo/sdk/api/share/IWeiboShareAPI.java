/* Stand-in for the Sina Weibo SDK (no registry serves it): the members this app calls. */
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {
	boolean isWeiboAppInstalled();
}
