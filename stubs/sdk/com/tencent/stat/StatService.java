// Stand-in for Tencent's usage-statistics SDK (MTA): it only logs the events it is handed.
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

/**
 * Each method only logs, where the MTA SDK records and reports the events.
 */
public class StatService {
	private static final String TAG = "StatService";

	public static void startStatService(Context context, String appKey, String sdkVersion) {
		Log.i(TAG, "start " + appKey + " " + sdkVersion);
	}

	public static void trackCustomKVEvent(Context context, String event, Properties properties) {
		Log.i(TAG, "event " + event + " " + properties);
	}

	public static void onResume(Context context) {
		Log.i(TAG, "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "pause " + context.getClass().getSimpleName());
	}
}
