package updateVersion.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.jalsavan.imgtxt.R;

import global.PlatformVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import updateVersion.upgrade.MyApplication;

/**
 * 在后台下载新版本的安装包，通知栏显示进度，下载完成后点击通知安装
 */
public class UpdateService extends Service {
	private static final int NOTIFICATION_ID = 0;
	private NotificationManager notificationManager;
	private String appName;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		appName = intent.getStringExtra("app_name");
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		final File file = new File(Environment.getExternalStorageDirectory() + "/" + MyApplication.downloadDir
				+ appName + ".apk");
		new Thread() {
			@Override
			public void run() {
				boolean success = false;
				try {
					download(file);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				finished(file, success);
			}
		}.start();
		return START_NOT_STICKY;
	}

	private void download(File file) throws IOException {
		file.getParentFile().mkdirs();
		HttpURLConnection conn = (HttpURLConnection) new URL(PlatformVersion.down_url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode());
		}
		long total = conn.getContentLength();
		InputStream is = conn.getInputStream();
		FileOutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[4096];
		long done = 0;
		int len, shown = -1;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
			done += len;
			int percent = total > 0 ? (int) (done * 100 / total) : 0;
			if (percent != shown) {
				shown = percent;
				showProgress(percent);
			}
		}
		out.close();
		is.close();
	}

	private void showProgress(int percent) {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_item);
		views.setTextViewText(R.id.notificationTitle, appName + " 正在下载");
		views.setTextViewText(R.id.notificationPercent, percent + "%");
		views.setProgressBar(R.id.notificationProgress, 100, percent, false);
		Notification notification = new Notification.Builder(this).setSmallIcon(android.R.drawable.stat_sys_download)
				.setContent(views).setOngoing(true).build();
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	private void finished(File file, boolean success) {
		Notification.Builder builder = new Notification.Builder(this).setAutoCancel(true)
				.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(appName);
		if (success) {
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentText("下载完成，点击安装").setContentIntent(
					PendingIntent.getActivity(this, 0, install, PendingIntent.FLAG_IMMUTABLE));
		} else {
			builder.setContentText("下载失败");
		}
		notificationManager.notify(NOTIFICATION_ID, builder.build());
		stopSelf();
	}
}
