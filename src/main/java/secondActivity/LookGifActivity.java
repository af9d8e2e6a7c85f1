/*
 * Shows a GIF for the Content passed under the intent key "content". It first looks for a copy in
 * the joke folder on external storage, named by the last segment of the image URL. Without a copy
 * it downloads on a worker thread into the shared data field, and connectHandler hands it to the
 * GifView on the UI thread. The button starts a second thread that downloads the URL again and
 * writes it to that folder, passing the outcome text through mSaveMessage to messageHandler.
 * Tapping the image or pressing back finishes the activity and tears down the GifView.
 */
package secondActivity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.Content;
import com.jalsavan.imgtxt.R;

import gifView.GifAction;
import gifView.GifView;
import gifView.GifView.GifImageType;

import global.ParamGlobal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class LookGifActivity extends Activity implements GifAction {
	private static final String TAG = "LookGifActivity";
	GifView gifView_2;
	ProgressBar progressBar;
	Content currentContent;
	/**
	 * GIF bytes: written by the cache read or the download thread and read by connectHandler on
	 * the UI thread; null when nothing could be read or the status was not 200.
	 */
	byte[] data;
	private boolean isplay = false;
	Button button;

	// 需要显示的图片的URL
	String filePath;
	// 获得sd卡路径
	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/joke/";
	/**
	 * Last path segment of filePath, set only by connectNet and used by the save thread as the
	 * file name under ALBUM_PATH.
	 */
	private String mFileName;
	private int gif_width;
	private int gif_height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, which adds the window content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gif_layout);

		gifView_2 = (GifView) findViewById(R.id.gif2);
		progressBar = (ProgressBar) findViewById(R.id.gif_progress_bar);
		button = (Button) findViewById(R.id.load_gif);
		gifView_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// currentImage set means frames were decoded, so the view is destroyed and the
				// field dropped after finish() is requested.
				if (gifView_2.currentImage != null) {
					gifView_2.destroyDrawingCache();
					gifView_2.postInvalidate();
					gifView_2.destroy();
					gifView_2 = null;
				}
			}
		});
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The spinner turns while saving; messageHandler hides it when the save thread
				// reports back.
				progressBar.setIndeterminate(true);
				new Thread(saveFileRunnable).start();
			}
		});

		// The launching intent must carry a Content here; its image name is appended to the
		// big-picture server prefix.
		currentContent = (Content) getIntent().getSerializableExtra("content");
		filePath = ParamGlobal.server_pic_big + currentContent.getImg();
		// For example a filePath ending in "/pics/a1.gif" yields "a1.gif", the name looked up
		// under ALBUM_PATH.
		String[] segments = filePath.split("/");
		String fileName = segments[segments.length - 1];

		// A cached copy skips the network and also hides the save button, since the file is
		// already in the folder.
		data = getGifFromSd(fileName);
		if (data != null) {
			gifView_2.setGifImageType(GifImageType.COVER);
			gifView_2.setGifImage(data);
			progressBar.setVisibility(View.INVISIBLE);
			button.setVisibility(View.INVISIBLE);
		} else {
			new Thread(connectNet).start();
		}
	}

	/**
	 * 将本地的GIF转为字节数组
	 * 
	 * @param fileName
	 *            需要读取的图片名称
	 * @return 图片的字节数组，读取失败时为null
	 */
	private byte[] getGifFromSd(String fileName) {
		// Any failure, a missing file included, is printed and becomes null, which onCreate treats
		// as not cached.
		File myCaptureFile = new File(ALBUM_PATH + fileName);

		try {
			BufferedInputStream bos = new BufferedInputStream(
					new FileInputStream(myCaptureFile));

			return readStream(bos);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * gif解析完成或者播放完
	 */
	@Override
	public void parseOk(boolean parseStatus, int frameIndex) {
		System.out.println(frameIndex);
		// Either a finished parse or frame index -1 hides the progress bar; a false status with
		// any other index does nothing.
		if (parseStatus || frameIndex == -1) { // 动画播放结束
			progressBar.setVisibility(View.INVISIBLE);
			loadDataSuccessBoolean = true;
			return;
		}
	}

	private Boolean loadDataSuccessBoolean;

	// 点击返回键的事件处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event acts, so a held key that repeats does not run the teardown
		// again; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			if (gifView_2.currentImage != null) {
				gifView_2.destroyDrawingCache();
				gifView_2.postInvalidate();
				gifView_2.destroy();
				gifView_2 = null;
			}

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// --将网页的GIF图片转为字节数组--
	public byte[] getImage(String path) throws Exception {

		try {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// The 5000 ms limit covers only connecting; no read timeout is set here.
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");

			conn.connect();
			InputStream inStream = conn.getInputStream();

			// A failed connection or an error status throws to the caller, which shows the
			// network toast; another non-200 status ends in null.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return readStream(inStream);// 返回图片的字节数组
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return null;
	}

	public static byte[] readStream(InputStream inStream) throws Exception {
		// Copies in 1024-byte chunks until read returns -1, then closes both streams; on an
		// exception neither is closed here.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	/**
	 * Reads isplay from an app-private properties file; if the file cannot be opened or read,
	 * isplay keeps its value.
	 */
	void load(String name) {
		Properties properties = new Properties();
		try {
			FileInputStream in = openFileInput(name);
			properties.load(in);
		} catch (FileNotFoundException e) {
			return;
		} catch (IOException e) {
			return;
		}
		isplay = Boolean.valueOf(properties.get("isplay").toString());

	}

	/**
	 * 保存属性文件
	 */
	boolean save(String name) {
		Properties properties = new Properties();
		// Stores isplay as the text "true" or "false"; returns false if the file cannot be opened
		// or written.
		properties.put("isplay", String.valueOf(isplay));
		try {
			FileOutputStream out = openFileOutput(name, MODE_WORLD_WRITEABLE);
			properties.store(out, "");
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	// 开启一个线程来访问网络,获取字节流,并不直接更新UI，而是发送一个消息
	private Runnable connectNet = new Runnable() {
		@Override
		public void run() {
			try {
				if (filePath != null) {
					String[] segments = filePath.split("/");
					mFileName = segments[segments.length - 1];
				}
				// A non-200 status returns null without throwing, so the message is still sent and
				// the handler shows nothing.
				data = getImage(filePath);
				connectHandler.sendEmptyMessage(0);
				Log.d(TAG, "set image ...");
			} catch (Exception e) {
				e.printStackTrace();
				// A worker thread needs its own Looper to show a Toast; Looper.loop then keeps
				// this thread running its message loop.
				Looper.prepare();
				Toast.makeText(LookGifActivity.this, "无法链接网络！", Toast.LENGTH_LONG)
						.show();
				Looper.loop();
			}

		};
	};

	private Handler connectHandler = new Handler() {

		/**
		 * 这里用到了handler 收到消息后更新UI
		 */
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "display image");
			// With data null the spinner stays visible and the view stays empty.
			if (data != null) {
				gifView_2.setGifImageType(GifImageType.COVER);
				gifView_2.setGifImage(data);
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	};

	private Runnable saveFileRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// Fetches the URL again rather than reusing data.
				saveImage(filePath, mFileName);
				mSaveMessage = "图片保存成功！";
			} catch (Exception e) {
				mSaveMessage = "图片保存失败！";
				e.printStackTrace();
			}
			// The message carries nothing; mSaveMessage is written before sending, so the handler
			// reads the final text.
			messageHandler.sendMessage(messageHandler.obtainMessage());
		}

	};

	public void saveFile(String fileName) throws IOException {
		// mkdir creates only the last directory level; then opening and closing a stream leaves an
		// empty file, truncating any old one.
		File dirFile = new File(ALBUM_PATH);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		File myCaptureFile = new File(ALBUM_PATH + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		bos.flush();
		bos.close();
	}

	public void saveImage(String path, String saveName) throws Exception {
		URL url = new URL(path);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("GET");
		// 6000 ms connect limit; getResponseCode sends the request.
		con.setConnectTimeout(6 * 1000);
		if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
			InputStream inputStream = con.getInputStream();
			byte[] b = getByte(inputStream);
			// The folder and an empty file are made first; the downloaded bytes then overwrite
			// that file.
			saveFile(saveName);
			// 往文件里面写入字节流 图片字节流
			File file = new File(ALBUM_PATH + saveName);
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(b);
			fileOutputStream.close();
		} else {
			// Any other status throws, which saveFileRunnable reports as a failed save.
			throw new IOException("HTTP " + con.getResponseCode());
		}
	}

	private byte[] getByte(InputStream inputStream) throws Exception {
		byte[] b = new byte[1024];
		int len = 0;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		while ((len = inputStream.read(b)) != -1) {
			byteArrayOutputStream.write(b, 0, len);
		}
		byteArrayOutputStream.close();
		inputStream.close();
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Written on the save thread and read by messageHandler on the UI thread.
	 */
	private String mSaveMessage;
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			Log.d(TAG, mSaveMessage);
			Toast.makeText(LookGifActivity.this, mSaveMessage,
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Copied once when the class loads, so later changes to the ParamGlobal values are not seen
	 * here.
	 */
	private static int sd_gif_width = ParamGlobal.PHONEWIDTH;
	private static int sd_gif_height = ParamGlobal.PHONEHEIGHT;

}
