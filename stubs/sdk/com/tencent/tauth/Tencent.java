// Stand-in for the QQ sign-in SDK: no QQ service is reachable here, so login completes at once for
// one stand-in account whose openid derives from the app id, and the profile request answers for it.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private final String appId;
	private boolean loggedIn;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	private String getOpenId() {
		return String.format("%032X", (long) appId.hashCode() & 0xffffffffL);
	}

	/**
	 * Completes at once with a fixed answer and no QQ screen, where the QQ SDK opens its sign-in
	 * and answers later.
	 */
	public int login(Activity activity, String scope, IUiListener listener) {
		try {
			JSONObject response = new JSONObject();
			response.put("ret", 0);
			response.put("openid", getOpenId());
			response.put("access_token", "token-" + getOpenId());
			response.put("pay_token", "pay-" + getOpenId());
			response.put("pf", "desktop_m_qq-10000144-android-2002-");
			response.put("expires_in", "7776000");
			response.put("pfkey", "pfkey-" + getOpenId());
			response.put("msg", "");
			loggedIn = true;
			listener.onComplete(response);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), null));
		}
		return 0;
	}

	public void logout(Context context) {
		loggedIn = false;
	}

	public JSONObject request(String graphPath, android.os.Bundle params, String httpMethod) {
		JSONObject json = new JSONObject();
		try {
			if (!loggedIn || !"user/get_simple_userinfo".equals(graphPath)) {
				json.put("ret", 100030);
				json.put("msg", "not allowed");
				return json;
			}
			json.put("ret", 0);
			json.put("nickname", "QQ用户" + getOpenId().substring(24));
			json.put("gender", "男");
			json.put("figureurl", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Does nothing here, where the QQ SDK hands the sign-in result on to the listener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
