/* Stand-in for the Sina Weibo SDK (no registry serves it): a request's parameters, in order. */
package com.sina.weibo.sdk.net;

import java.util.LinkedHashMap;

public class WeiboParameters extends LinkedHashMap<String, Object> {
}
