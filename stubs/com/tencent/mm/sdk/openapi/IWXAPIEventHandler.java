/* Stand-in for the WeChat open SDK (no registry serves it): the members this app calls. */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
