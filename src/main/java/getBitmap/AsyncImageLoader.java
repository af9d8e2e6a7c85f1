package getBitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import secondActivity.LookGifActivity;

/**
 * 异步下载图片：内存缓存，设置了缓存目录时还存到文件；回调在主线程
 */
public class AsyncImageLoader {
	private static final HashMap<String, Bitmap> memoryCache = new HashMap<String, Bitmap>();
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean cache2File = false;
	private String cachedDir;

	public interface ImageCallback {
		void onImageLoaded(Bitmap bitmap, String imageUrl);
	}

	public AsyncImageLoader(Context context) {
	}

	public void setCache2File(boolean cache2File) {
		this.cache2File = cache2File;
	}

	public void setCachedDir(String cachedDir) {
		this.cachedDir = cachedDir;
	}

	public void downloadImage(final String url, final boolean cache, final ImageCallback callback) {
		if (url == null || url.length() == 0) {
			callback.onImageLoaded(null, url);
			return;
		}
		synchronized (memoryCache) {
			if (cache && memoryCache.containsKey(url)) {
				callback.onImageLoaded(memoryCache.get(url), url);
				return;
			}
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				if (bitmap != null && cache) {
					synchronized (memoryCache) {
						memoryCache.put(url, bitmap);
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onImageLoaded(bitmap, url);
					}
				});
			}
		});
	}

	private Bitmap load(String url) {
		File file = null;
		if (cache2File && cachedDir != null) {
			file = new File(cachedDir, String.valueOf(url.hashCode()));
			if (file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap != null) {
					return bitmap;
				}
			}
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			byte[] data = LookGifActivity.readStream(conn.getInputStream());
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null && file != null) {
				FileOutputStream out = new FileOutputStream(file);
				out.write(data);
				out.close();
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
