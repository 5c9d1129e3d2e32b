/* Stand-in for the Sina Weibo SDK (no registry serves it): the members this app calls. */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
	public WeiboException(String message) {
		super(message);
	}
}
