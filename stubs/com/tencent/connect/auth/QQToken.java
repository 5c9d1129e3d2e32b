/* Stand-in for the QQ open SDK (no registry serves it): the login session that Tencent keeps. */
package com.tencent.connect.auth;

public class QQToken {
	private String openId;
	private String accessToken;

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
