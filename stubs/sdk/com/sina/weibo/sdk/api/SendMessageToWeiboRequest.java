// Stand-in for the Weibo share SDK's single-part request.
package com.sina.weibo.sdk.api;

public class SendMessageToWeiboRequest extends BaseRequest {
	public WeiboMessage message;
}
