package updateVersion.upgrade;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import secondActivity.LookGifActivity;

public class NetworkTool {

	/**
	 * GET请求，返回内容；失败时抛出异常
	 */
	public static String getContent(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			return new String(LookGifActivity.readStream(conn.getInputStream()), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
