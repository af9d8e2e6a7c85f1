// Stand-in for Tencent's usage-statistics SDK configuration: it keeps the channel it is handed.
package com.tencent.stat;

public class StatConfig {
	public static String installChannel;

	public static void setInstallChannel(String channel) {
		installChannel = channel;
	}
}
