/*
 * Runs a launch screen that records the network kind into ParamGlobal.is_Wifi, starts usage
 * statistics, and then does two independent things at once. A background thread posts progress
 * messages to mHandler over about four seconds, then MSG_INIT_OK, which opens
 * RecommendedDailyActivity and finishes this screen. timeOutTask, posted for five seconds, sets
 * isTimeout so the thread stops early. Meanwhile initLogin reads the last login type from the
 * login_info preferences and replays that login with one of three AsyncTasks, whose results land
 * in preferences and the static LoginModel fields. Navigation does not wait for login, so the next
 * screen may start before LoginModel is filled.
 */
package com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;

import com.jalsavan.imgtxt.R;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import global.ParamGlobal;
import global.PlatformVersion;
import global.QQCount;
import global.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import login.model.LoginModel;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class IntroduceActivity extends Activity {
	/**
	 * Credentials read from login_info by initLogin and sent by LoadOurLoginDataTask, which writes
	 * them back after a 200 reply.
	 */
	private String loginNameString;
	private String passwordString;
	private String qqNick;
	/**
	 * Read from qq_id; only a non-empty value together with a non-empty qqNick triggers
	 * requestQQLogin.
	 */
	private String qqOpenid;
	/**
	 * Read from open_id and nickname; both must be non-empty for requestWeibo to run.
	 */
	private String weiboIdString, weiboNickString;
	private static final String APPKEY = "YOUR_APP_KEY";

	/**
	 * Message codes for mHandler: OK moves on to the next screen, INFO carries a progress string
	 * in obj, TIMEOUT only clears the pending timeout callback.
	 */
	int MSG_INIT_OK = 1;
	int MSG_INIT_INFO = 2;
	int MSG_INIT_TIMEOUT = 9;
	/**
	 * Set by timeOutTask on the main thread and polled by the init thread before each step, so
	 * once it flips the thread sends no more messages, MSG_INIT_OK included.
	 */
	boolean isTimeout = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because requesting a window feature after content is
		// set throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introduce_layout);
		StatService.startStatService(this, APPKEY, "1.5.1");
		// 设置渠道号
		StatConfig.setInstallChannel(PlatformVersion.Channel);
		// The getAPNType result maps onto is_Wifi as 1 to 1, 0 to 2 and anything else to 0; for
		// example a return of 0 stores 2.
		if (Utils.getAPNType(getApplicationContext()) == 1) {
			ParamGlobal.is_Wifi = 1;
		} else if (Utils.getAPNType(getApplicationContext()) == 0) {
			ParamGlobal.is_Wifi = 2;
		} else {
			ParamGlobal.is_Wifi = 0;
		}
		// initSystem runs before initLogin, so the splash timer and the login request start
		// together and proceed independently.
		initSystem();
		initLogin();
		QQCount.onActivityOpen(this, "init_login");
	}

	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * 初始化系统
	 */
	private void initSystem() {
		initThread();
		// The thread's sleeps total 1000 + 1000 + 2000 = 4000 ms, under this 5000 ms timeout, so
		// normally MSG_INIT_OK arrives first; if the timeout wins, the TIMEOUT branch only removes
		// callbacks and no screen change follows.
		mHandler.postDelayed(timeOutTask, 5000);
	}

	private void initThread() {
		new Thread() {
			public void run() {
				try {
					// Each step is skipped once isTimeout is set; a check that passes just before
					// the flag flips can still let one more message through.
					if (!isTimeout) {
						sendInitInfo("初始化 step 1");
						Thread.sleep(1000);
					}
					if (!isTimeout) {
						sendInitInfo("初始化 step 2");
						Thread.sleep(1000);
					}
					if (!isTimeout) {
						sendInitInfo("初始化 step 3");
						Thread.sleep(2000);
					}
					if (!isTimeout) {
						sendInitInfo("初始化完成");
						// The message goes to mHandler, which runs on the main thread, so
						// startActivity and finish happen there rather than on this worker.
						Message msg = Message.obtain();
						msg.what = MSG_INIT_OK;
						mHandler.sendMessage(msg);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Sends the text as msg.obj with MSG_INIT_INFO; mHandler's INFO branch does nothing with it,
	 * so the text is not shown anywhere in this class.
	 */
	private void sendInitInfo(String info) {
		Message msg = Message.obtain();
		msg.what = MSG_INIT_INFO;
		msg.obj = info;
		mHandler.sendMessage(msg);
	}

	/**
	 * Created on the main thread during construction, so it binds to the main looper and every
	 * branch runs there.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_INIT_TIMEOUT) {
				// By the time TIMEOUT arrives timeOutTask has already run, so the removal has
				// nothing pending to cancel.
				if (mHandler != null && timeOutTask != null)
					mHandler.removeCallbacks(timeOutTask);
			} else {
				if (msg.what == MSG_INIT_OK) {
					// Removing the pending timeout keeps it from setting isTimeout and posting
					// TIMEOUT after this screen has finished.
					if (mHandler != null && timeOutTask != null)
						mHandler.removeCallbacks(timeOutTask);
					Intent recomIntent = new Intent(IntroduceActivity.this,
							RecommendedDailyActivity.class);
					startActivity(recomIntent);
					finish();
				} else if (msg.what == MSG_INIT_INFO) {
				}
			}
		}
	};

	/**
	 * Runs on the main thread five seconds after initSystem unless the OK branch removes it first.
	 */
	Runnable timeOutTask = new Runnable() {
		@Override
		public void run() {
			isTimeout = true;
			Message msg = Message.obtain();
			msg.what = MSG_INIT_TIMEOUT;
			mHandler.sendMessage(msg);
		}
	};

	private void initLogin() {
		SharedPreferences bind_platformInfo = getSharedPreferences(
				"bind_login_info", Context.MODE_PRIVATE);
		// The binding is loaded before any request, so LoginModel holds the stored value even when
		// no login is replayed or the request fails.
		LoginModel.open_platform_binding = bind_platformInfo.getString(
				"open_platform_binding", "");
		SharedPreferences login_info = getSharedPreferences("login_info", Context.MODE_PRIVATE);
		// An empty or unrecognised type, as on a first launch, matches no branch and no request is
		// sent.
		String type = login_info.getString("login", "");
		// type为1说明上次的登录时通过自己后台进行账号注册登录的
		if (type.equals(ParamGlobal.OUR_TYPEString)) {
			loginNameString = login_info.getString("login_nick", "");
			passwordString = login_info.getString("password", "");
			if (!loginNameString.equals("") && !passwordString.equals("")) {
				try {
					requestOurLoginData();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
		// type为2说明上次是用qq登录的
		else if (type.equals(ParamGlobal.QQ_TYPEString)) {
			qqOpenid = login_info.getString("qq_id", "");
			qqNick = login_info.getString("qq_login_nick", "");
			// The nickname is set before the request, so it stays in LoginModel even if
			// requestQQLogin or its task fails.
			LoginModel.nickname = qqNick;
			if (!qqOpenid.equals("") && !qqNick.equals("")) {
				try {
					requestQQLogin();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
		// type为3说明上次是用新浪微博登录的
		else if (type.equals(ParamGlobal.WEIBO_TYPEString)) {
			weiboIdString = login_info.getString("open_id", "");
			weiboNickString = login_info.getString("nickname", "");
			if (!weiboIdString.equals("") && !weiboNickString.equals("")) {
				try {
					requestWeibo();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 如果用户之前是注册过而没有退出，则进行登录
	 * 
	 * @throws MalformedURLException
	 */
	private void requestOurLoginData() throws MalformedURLException {
		// A MalformedURLException here propagates to initLogin, which prints it and skips this
		// login.
		URL url = new URL(ParamGlobal.SERVER_ADDRESSString
				+ ParamGlobal.LOGIN_STRING);
		LoadOurLoginDataTask loadOurLoginDataTask = new LoadOurLoginDataTask();
		loadOurLoginDataTask.execute(url);
	}

	/**
	 * 如果用户之前登录的是qq,就去判断是否登录
	 * 
	 * @throws MalformedURLException
	 */
	private void requestQQLogin() throws MalformedURLException {
		// Shares OPEN_LOGIN with requestWeibo; the two tasks differ in the open_platform_type sent
		// and the preferences file they write.
		URL url = new URL(ParamGlobal.SERVER_ADDRESSString
				+ ParamGlobal.OPEN_LOGIN);
		LoadQQDataTask loadQQDataTask = new LoadQQDataTask();
		loadQQDataTask.execute(url);
	}

	/**
	 * 如果用户之前登录的是微博,就去判断是否登录
	 * 
	 * @throws MalformedURLException
	 */
	private void requestWeibo() throws MalformedURLException {
		URL url = new URL(ParamGlobal.SERVER_ADDRESSString
				+ ParamGlobal.OPEN_LOGIN);
		LoadWeiboDataTask loadWeiboDataTask = new LoadWeiboDataTask();
		loadWeiboDataTask.execute(url);
	}

	/**
	 * Replays an account login with the stored name and password; doInBackground returns the raw
	 * body on 200, "400" on a 400 reply and "" on any other status or I/O error, and onPostExecute
	 * acts on that string.
	 */
	class LoadOurLoginDataTask extends AsyncTask<URL, Void, String> {

		@Override
		protected String doInBackground(URL... args) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("nickname", loginNameString);
				jsonObj.put("passwd", passwordString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpPost httpPost = new HttpPost(args[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			try {
				// The whole JSON text is URL-encoded, so {"nickname":"a","passwd":"b"} goes out as
				// %7B%22nickname%22%3A%22a%22%2C%22passwd%22%3A%22b%22%7D, and the entity is then
				// labelled application/json.
				String params = URLEncoder
						.encode(jsonObj.toString(), "UTF-8");
				StringEntity entity = new StringEntity(params);
				entity.setContentType("application/json");
				httpPost.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// A fresh client per call; the finally block shuts its connection manager down
			// whatever the outcome.
			HttpClient httpClient = new DefaultHttpClient();
			String response = "";
			try {
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = httpResponse.getEntity();
					InputStream is = httpEntity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					String line = null;
					// Lines are joined without separators, which leaves a JSON body parseable.
					while ((line = reader.readLine()) != null) {
						response += line;
					}
					is.close();
					reader.close();
					// 登录成功，则保存用户数据到本地
					SharedPreferences login_info = getSharedPreferences(
							"login_info", Context.MODE_PRIVATE);
					// Runs on the worker thread and each commit writes synchronously; the values
					// stored are the ones just sent, so the next launch replays the same login.
					login_info.edit().putString("login", ParamGlobal.OUR_TYPEString).commit();
					login_info.edit().putString("login_nick", loginNameString).commit();
					login_info.edit().putString("password", passwordString).commit();
					login_info.edit().putBoolean("login_success", true).commit();
					// Set in the background before the reply is parsed, so it stays true even if
					// parsing in onPostExecute then fails.
					LoginModel.loginBoolean = true;
				} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
					response = "400";
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				response = "";
			} catch (IOException e) {
				e.printStackTrace();
				response = "";
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return response;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(final String response) {
			// Runs on the main thread; every key is read before anything is written, so a reply
			// missing any of the eight keys throws JSONException and leaves platform_login_info
			// and LoginModel untouched.
			if (!response.equals("400") && !response.equals("")) {
				try {
					if (!response.equals("400")) {
						JSONObject jsonObject = new JSONObject(response);
						long uid = jsonObject.getLong("uid");
						String nickname = jsonObject.getString("nickname");
						String icon = jsonObject.getString("icon");
						int gender = jsonObject.getInt("gender");
						String email = jsonObject.getString("email");
						int blog_num = jsonObject.getInt("blog_num");
						int criticism = jsonObject.getInt("criticism");
						String open_platform_binding = jsonObject.getString("open_platform_binding");
						// 登录成功，则保存用户的信息
						SharedPreferences userInfo = getSharedPreferences(
								"platform_login_info", Context.MODE_PRIVATE);
						userInfo.edit().putLong("uid", uid).commit();
						userInfo.edit().putString("nickname", nickname).commit();
						userInfo.edit().putString("icon", icon).commit();
						userInfo.edit().putInt("gender", gender).commit();
						userInfo.edit().putString("email", email).commit();
						userInfo.edit().putInt("blog_num", blog_num).commit();
						userInfo.edit().putInt("criticism", criticism).commit();

						// LoginModel is filled by reading back the values just committed, so its
						// fields equal the reply; the defaults would apply only if a key were
						// absent.
						LoginModel.uid = userInfo.getLong("uid", 0);
						LoginModel.nickname = userInfo.getString("nickname", "");
						LoginModel.icon = userInfo.getString("icon", "");
						LoginModel.gender = userInfo.getInt("gender", 0);
						LoginModel.email = userInfo.getString("email", "");
						LoginModel.blog_num = userInfo.getInt("blog_num", 0);
						LoginModel.criticism = userInfo.getInt("criticism", 0);

						// The binding is kept only in memory, not in platform_login_info, so the
						// next launch again starts from the bind_login_info value.
						LoginModel.open_platform_binding = open_platform_binding;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {
		}
	}

	/**
	 * 请求登录的异步请求
	 * 
	 */
	class LoadQQDataTask extends AsyncTask<URL, Void, String> {

		/**
		 * Unlike the account task, any non-200 status, 400 included, yields "", and nothing is
		 * saved before the reply is parsed.
		 */
		@Override
		protected String doInBackground(URL... args) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("open_platform_type", ParamGlobal.qq_platform);
				jsonObj.put("open_id", qqOpenid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpPost httpPost = new HttpPost(args[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			try {
				// As in the account task the JSON is URL-encoded whole, so {"open_id":"x"} would
				// be sent as %7B%22open_id%22%3A%22x%22%7D.
				String params = URLEncoder
						.encode(jsonObj.toString(), "UTF-8");
				StringEntity entity = new StringEntity(params);
				entity.setContentType("application/json");
				httpPost.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpClient httpClient = new DefaultHttpClient();
			String response = "";
			try {
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					HttpEntity httpEntity = httpResponse.getEntity();
					InputStream is = httpEntity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					String line = null;
					while ((line = reader.readLine()) != null) {
						response += line;
					}
					is.close();
					reader.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				response = "";
			} catch (IOException e) {
				e.printStackTrace();
				response = "";
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return response;
		}

		@Override
		protected void onPostExecute(final String response) {
			// Only uid, blog_num, criticism and the binding are taken from the reply; the nickname
			// in LoginModel comes from initLogin.
			if(!response.equals("")){
				try {
					JSONObject jsonObject = new JSONObject(response);
					long uid = jsonObject.getLong("uid");
					int blog_num = jsonObject.getInt("blog_num");
					int criticismNum = jsonObject.getInt("criticism");
					String open_platform_binding = jsonObject.getString("open_platform_binding");
					// Results go to qq_login_info, separate from the account and weibo stores;
					// loginBoolean is not touched on this path.
					SharedPreferences userInfo = getSharedPreferences(
							"qq_login_info", Context.MODE_PRIVATE);
					userInfo.edit().putLong("uid", uid).commit();
					userInfo.edit().putInt("blog_num", blog_num).commit();
					userInfo.edit().putInt("criticism", criticismNum).commit();
					LoginModel.open_platform_binding = open_platform_binding;
					LoginModel.uid = userInfo.getLong("uid", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 请求登录的异步请求
	 * 
	 */
	class LoadWeiboDataTask extends AsyncTask<URL, Void, String> {

		@Override
		protected String doInBackground(URL... args) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("open_platform_type", ParamGlobal.sinaWeibo_platform);
				jsonObj.put("open_id", weiboIdString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpPost httpPost = new HttpPost(args[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			try {
				String params = URLEncoder
						.encode(jsonObj.toString(), "UTF-8");
				StringEntity entity = new StringEntity(params);
				entity.setContentType("application/json");
				httpPost.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpClient httpClient = new DefaultHttpClient();
			String response = "";
			try {
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					HttpEntity httpEntity = httpResponse.getEntity();
					InputStream is = httpEntity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					String line = null;
					while ((line = reader.readLine()) != null) {
						response += line;
					}
					is.close();
					reader.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				response = "";
			} catch (IOException e) {
				e.printStackTrace();
				response = "";
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return response;
		}

		@Override
		protected void onPostExecute(final String response) {
			// Same handling as the QQ task but writing to weibo_login_info; LoginModel.nickname is
			// not set on this path.
			if(!response.equals("")){
				try {
					JSONObject jsonObject = new JSONObject(response);
					long uid = jsonObject.getLong("uid");
					int blog_num = jsonObject.getInt("blog_num");
					int criticismNum = jsonObject.getInt("criticism");
					String open_platform_binding = jsonObject.getString("open_platform_binding");
					SharedPreferences userInfo = getSharedPreferences(
							"weibo_login_info", Context.MODE_PRIVATE);
					userInfo.edit().putLong("uid", uid).commit();
					userInfo.edit().putInt("blog_num", blog_num).commit();
					userInfo.edit().putInt("criticism", criticismNum).commit();
					LoginModel.open_platform_binding = open_platform_binding;
					LoginModel.uid = userInfo.getLong("uid", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, with repeat count 0, shows the dialog and is consumed by
		// returning true; repeats and other keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			dialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 对话框提示
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("每天开心福利社,明天还要来哦~");
		builder.setTitle("退出开心福利社");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Ends the whole process rather than just this activity, so the splash
						// thread, the timeout and any running login task stop with it.
						android.os.Process.killProcess
								(android.os.Process.myPid());
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling only closes the dialog; the splash timer keeps running and
						// may still move on to the next screen.
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

}
