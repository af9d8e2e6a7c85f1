// Stand-in for the Weibo share SDK's API handle.
package com.sina.weibo.sdk.api;

import android.app.Activity;

public interface IWeiboAPI {
	boolean registerApp();

	void registerWeiboDownloadListener(IWeiboDownloadListener listener);

	boolean isWeiboAppSupportAPI();

	int getWeiboAppSupportAPI();

	boolean sendRequest(Activity activity, BaseRequest request);
}
