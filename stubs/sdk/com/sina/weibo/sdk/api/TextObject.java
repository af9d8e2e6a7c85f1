// Stand-in for the Weibo share SDK's text content.
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {
	public String text;
}
