package global;

import android.content.Context;

/**
 * 保存在SharedPreferences里的开关设置
 */
public class SettingUtils {
	private static final String NAME = "setting";

	public static boolean get(Context context, String key, boolean defValue) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, defValue);
	}

	public static void set(Context context, String key, boolean value) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
}
