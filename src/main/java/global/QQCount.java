/*
 * Reports a custom key-value event, named by activityName, to the Tencent statistics service.
 */
package global;

import android.content.Context;

import com.tencent.stat.StatService;

import java.util.Properties;

public class QQCount {

	/**
	 * 统计activity的打开登录次数：activity_id
	 * 
	 */
	public static void onActivityOpen(Context context, String activityName) {

		 Properties prop = new Properties();
		 // The event carries one empty key and value, so only its name is recorded.
		 prop.setProperty("", "");
		 StatService.trackCustomKVEvent(context, activityName, prop);
	}

}
