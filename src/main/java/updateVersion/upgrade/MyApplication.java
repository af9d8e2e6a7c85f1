/*
 * Runs at application start. It fetches the server's version record on a background thread and
 * reads the installed version code and name from the package manager. The server's VCode and VName
 * are stored in the static fields serverVersion and versionName; the local code goes to
 * localVersion and the local name to ParamGlobal.versionName, so other code can compare the two.
 */
package updateVersion.upgrade;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import global.ParamGlobal;

import org.json.JSONObject;

public class MyApplication extends Application {
	public static int localVersion = 0;
	public static int serverVersion = 0;
	public static String downloadDir = "jj/";
	public static String versionName;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The fetch thread starts before the local version is read, so a reader may still see
		// serverVersion as 0 until the network call finishes.
		new Thread(downloadRun).start();
		
		PackageInfo pi;
		try {
			pi = this.getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0);
			localVersion = pi.versionCode;
			ParamGlobal.versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	Runnable downloadRun = new Runnable() {
		@Override
		public void run() {
			getServerVer();

		}
	};
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Any failure, whether a network error, malformed JSON or a missing key, is only logged.
	 * serverVersion and versionName then keep their earlier values, which are 0 and null on first
	 * start.
	 */
	private void getServerVer() {
		try {
			String verjson = NetworkTool.getContent("http://updates.example/downloads/version_360.ver");
			JSONObject obj = new JSONObject(verjson);
			serverVersion = obj.getInt("VCode");
			versionName = obj.getString("VName");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
