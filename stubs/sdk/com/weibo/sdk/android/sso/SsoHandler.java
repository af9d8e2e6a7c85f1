// Stand-in for the Weibo single sign-on handler: no Weibo service is reachable here, so authorize
// completes at once with a token, its lifetime and the uid of one stand-in account.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {
	private final Weibo weibo;

	public SsoHandler(Activity activity, Weibo weibo) {
		this.weibo = weibo;
	}

	public void authorize(WeiboAuthListener listener, String packageName) {
		String uid = String.valueOf(10000000000L + ((long) weibo.appKey.hashCode() & 0xffffffL));
		Bundle values = new Bundle();
		values.putString("access_token", "token-" + uid);
		values.putString("expires_in", "157679999");
		values.putString("uid", uid);
		listener.onComplete(values);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
