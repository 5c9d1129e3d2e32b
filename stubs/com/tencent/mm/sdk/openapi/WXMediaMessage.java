/* Stand-in for the WeChat open SDK (no registry serves it): the members this app calls. */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public IMediaObject mediaObject;
	public String description;
	public byte[] thumbData;

	public interface IMediaObject {
	}
}
