// Stand-in for the Weibo share SDK's request.
package com.sina.weibo.sdk.api;

public class BaseRequest {
	public String transaction;
}
