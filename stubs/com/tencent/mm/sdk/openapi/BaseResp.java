/* Stand-in for the WeChat open SDK (no registry serves it): the members this app calls. */
package com.tencent.mm.sdk.openapi;

public class BaseResp {
	public int errCode;
	public String errStr;
}
