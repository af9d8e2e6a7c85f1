// Stand-in for the Weibo share SDK: no Weibo app is on this device, so the handle it makes reports
// support level 10351 and keeps the requests it is handed, where a test can read them.
package com.sina.weibo.sdk;

import android.app.Activity;
import android.content.Context;

import com.sina.weibo.sdk.api.BaseRequest;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboDownloadListener;

import java.util.ArrayList;
import java.util.List;

public class WeiboSDK {
	public static final List<BaseRequest> sent = new ArrayList<BaseRequest>();

	public static IWeiboAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboAPI() {
			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
			}

			@Override
			public boolean isWeiboAppSupportAPI() {
				return true;
			}

			@Override
			public int getWeiboAppSupportAPI() {
				return 10351;
			}

			@Override
			public boolean sendRequest(Activity activity, BaseRequest request) {
				sent.add(request);
				return true;
			}
		};
	}
}
