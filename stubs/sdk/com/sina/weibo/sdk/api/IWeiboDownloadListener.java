// Stand-in for the Weibo share SDK's download listener.
package com.sina.weibo.sdk.api;

public interface IWeiboDownloadListener {
	void onCancel();
}
