package jsonToListmap;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonUtils {

	/**
	 * 把两个JSON数组的元素合成一个数组，空的或读不出的一边不加元素
	 */
	public static String JsonConnect(String oldJson, String newJson) {
		JSONArray result = new JSONArray();
		for (String json : new String[] { oldJson, newJson }) {
			try {
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++) {
					result.put(array.get(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * 把source里每一处target原样替换为replacement
	 */
	public static String zhengReplace(String target, String replacement, String source) {
		return source.replace(target, replacement);
	}
}
