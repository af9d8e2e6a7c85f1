// Stand-in for the Weibo share SDK's message content.
package com.sina.weibo.sdk.api;

public class BaseMediaObject {
}
