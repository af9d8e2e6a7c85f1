/*
 * Signs the user in through Sina Weibo SSO, then fetches the Weibo profile and either logs in to
 * or binds with the app's own server. onCreate calls initWeibo, which starts SSO. The result comes
 * back through onActivityResult to AuthDialogListener. Its onComplete stores the token and uid in
 * the "weibo_user_info" preferences and posts OBTAIN_TOKEN to mHandler. The handler then runs
 * RequestWeiboUserDataTask for the profile. When ParamGlobal.open_bind selects it, it also runs
 * LoadWeiboDataTask (server login) or RequestWeiboBind (account binding). The tasks share state
 * through fields, SharedPreferences files and the static PlatformData, LoginModel and ParamGlobal
 * values.
 */
package login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;
import com.weibo.sdk.android.util.AccessTokenKeeper;
import com.weibo.sdk.view.LogoutButton;

import global.ParamGlobal;
import global.QQCount;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import login.model.LoginModel;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboActivity extends Activity {

	private Oauth2AccessToken mAccessToken;
	private SsoHandler mSsoHandler;
	private Weibo mWeibo;
	/**
	 * Weibo uid taken from the SSO result in onComplete; LoadWeiboDataTask sends it to the server
	 * as open_id and the OBTAIN_TOKEN branch stores it.
	 */
	private String weiboOpenId;
	LogoutButton logoutBt;
	/**
	 * Values of Message.what understood by mHandler; only ERROR_RESPONSE, OBTAIN_TOKEN and
	 * REVOKE_AUTH have a case there.
	 */
	private final int ERROR_RESPONSE = 0;
	private final int SUCC_RESPONSE = 1;
	private final int OBTAIN_TOKEN = 2;
	private final int REVOKE_AUTH = 3;
	IWeiboAPI mWeiboAPI = null;
	/**
	 * Set by requestWeibo and read by RequestWeiboUserDataTask, which builds its request from this
	 * field rather than from the URL it is given.
	 */
	String urlString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before any content view is attached, so it runs
		// ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		initWeibo();
	}

	public void initWeibo() {
		// Builds the SDK objects in order: the Weibo instance and the registered API first, then
		// the SsoHandler, which needs mWeibo.
		mWeibo = Weibo.getInstance(ConstantS.APP_KEY, ConstantS.REDIRECT_URL,
				ConstantS.SCOPE);
		mWeiboAPI = WeiboSDK.createWeiboAPI(WeiboActivity.this, ConstantS.APP_KEY);
		mWeiboAPI.registerApp();
		mSsoHandler = new SsoHandler(WeiboActivity.this, mWeibo);
		// Starts authorisation; the outcome reaches AuthDialogListener only after onActivityResult
		// passes it to authorizeCallBack.
		mSsoHandler.authorize(new AuthDialogListener(), null);

		// Marks Sina Weibo as the chosen platform before any callback runs.
		ParamGlobal.select_platform = ParamGlobal.sinaWeibo_platform;

		// Loads the token saved by an earlier sign-in through AccessTokenKeeper.
		mAccessToken = AccessTokenKeeper.readAccessToken(WeiboActivity.this);
		if (mAccessToken.isSessionValid()) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
			format.format(new Date(mAccessToken.getExpiresTime()));

		}
	}

	/**
	 * Builds the users/show request from the uid and access_token that onComplete saved in
	 * "weibo_user_info". The prefs are read here on the calling thread; the task does only the
	 * network call.
	 */
	private void requestWeibo() throws MalformedURLException {
		SharedPreferences weiboUserInfoSharedPreferences = this
				.getSharedPreferences("weibo_user_info", Context.MODE_PRIVATE);

		// Missing keys default to "", which still yields a syntactically valid URL such as
		// "...show.json?uid=&access_token=".
		String access_token = weiboUserInfoSharedPreferences.getString(
				"access_token", "");
		String uid = weiboUserInfoSharedPreferences.getString("uid", "");
		urlString = "https://api.weibo.com/2/users/show.json?uid=" + uid
				+ "&access_token=" + access_token;
		URL url = new URL(urlString);
		RequestWeiboUserDataTask loadDataTask = new RequestWeiboUserDataTask();
		loadDataTask.execute(url);
	}

	/**
	 * Fetches the signed-in user's Weibo profile and copies the fields the app uses into
	 * preferences and PlatformData.
	 */
	class RequestWeiboUserDataTask extends AsyncTask<URL, Void, String> {

		@Override
		protected String doInBackground(URL... params) {
			// An empty string is the failure signal for onPostExecute: it is returned on non-200
			// status and on IOException.
			String resultString = "";
			HttpGet httpRequest = new HttpGet(urlString);
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					resultString = EntityUtils.toString(httpResponse
							.getEntity());
				}

			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return resultString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Empty result means the request failed, so nothing is written.
			if (!result.equals("")) {
				try {
					JSONObject obj = new JSONObject(result);

					// Each get* throws JSONException when the key is absent. The writes below then
					// never happen, so a partial profile is never stored.
					Long id = obj.getLong("id");
					String idstr = obj.getString("idstr");
					String screen_name = obj.getString("screen_name");
					String name = obj.getString("name");
					String profile_image_url = obj
							.getString("profile_image_url");
					String gender = obj.getString("gender");

					// Profile fields go to "weibo_back_user_info", a separate file from
					// "weibo_user_info", which holds the token data.
					SharedPreferences weiboUserInfoSharedPreferences = WeiboActivity.this
							.getSharedPreferences("weibo_back_user_info",
									Context.MODE_PRIVATE);
					weiboUserInfoSharedPreferences.edit().putLong("id", id)
							.commit();
					weiboUserInfoSharedPreferences.edit()
							.putString("idstr", idstr).commit();
					weiboUserInfoSharedPreferences.edit()
							.putString("screen_name", screen_name).commit();
					weiboUserInfoSharedPreferences.edit()
							.putString("name", name).commit();
					weiboUserInfoSharedPreferences.edit()
							.putString("profile_image_url", profile_image_url)
							.commit();
					weiboUserInfoSharedPreferences.edit()
							.putString("gender", gender).commit();

					// Reads back the values just committed, so PlatformData matches what is
					// persisted.
					PlatformData.weiboNickName = weiboUserInfoSharedPreferences
							.getString("screen_name", "");
					PlatformData.weiboIcon = weiboUserInfoSharedPreferences
							.getString("profile_image_url", "");

					SharedPreferences loginInfoSharedPreferences = WeiboActivity.this
							.getSharedPreferences("login_info",
									Context.MODE_PRIVATE);
					loginInfoSharedPreferences.edit()
							.putString("login", ParamGlobal.WEIBO_TYPEString)
							.commit();
					loginInfoSharedPreferences.edit()
							.putBoolean("login_success", true).commit();
					// weibo_id comes from PlatformData.weiboOpenId, which onComplete sets from the
					// SSO uid.
					loginInfoSharedPreferences
							.edit()
							.putString("weibo_id",
									PlatformData.weiboOpenId)
							.commit();
					loginInfoSharedPreferences
							.edit()
							.putString("weibo_login_nick",
									PlatformData.weiboNickName).commit();
					loginInfoSharedPreferences.edit()
					.putString("profile_image_url",PlatformData.weiboIcon).commit();
					LoginModel.loginBoolean = true;

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * @see {@link Activity#onActivityResult}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// SSO 授权回调
		// 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
		if (mSsoHandler != null) {
			// SsoHandler needs this forwarded result to finish SSO and call the AuthDialogListener
			// set in initWeibo.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Runs on the thread that created the activity. It receives the OBTAIN_TOKEN posted by
	 * onComplete and starts the network steps from there.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ERROR_RESPONSE:
				// Only a non-empty String in msg.obj produces a toast; a null or empty message is
				// ignored.
				if (!TextUtils.isEmpty((String) msg.obj)) {
					Toast.makeText(getApplicationContext(), (String) msg.obj,
							Toast.LENGTH_LONG).show();
				}
				break;
			case OBTAIN_TOKEN: {
				try {
					// The profile fetch starts before the token check below, so it runs even if no
					// token has been kept.
					requestWeibo();
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
				Oauth2AccessToken accessToken = AccessTokenKeeper
						.readAccessToken(getApplicationContext());
				// Login state is written only when AccessTokenKeeper returns a token with
				// non-empty text. onComplete saves it only when isSessionValid holds.
				if (accessToken != null && !TextUtils.isEmpty(accessToken.getToken())) {
					SharedPreferences loginSharedPreferences = getSharedPreferences(
							"login_info", Context.MODE_PRIVATE);
					loginSharedPreferences.edit()
							.putString("login", ParamGlobal.WEIBO_TYPEString)
							.commit();
					loginSharedPreferences.edit()
							.putBoolean("login_success", true).commit();
					loginSharedPreferences.edit()
							.putString("open_id", weiboOpenId).commit();
					loginSharedPreferences.edit()
							.putString("nickname", PlatformData.weiboNickName).commit();
					LoginModel.loginBoolean = true;

					QQCount.onActivityOpen(WeiboActivity.this, "sina_login_id");

					// open_bind selects the follow-up: 0 logs in to the app server with the Weibo
					// id. A value equal to sinaWeibo_platform binds Weibo to the current app
					// account. Any other value skips both.
					if (ParamGlobal.open_bind == 0) {
						try {
							requestServer();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
					
					if (ParamGlobal.open_bind == ParamGlobal.sinaWeibo_platform) {
						try {
							requestWeiboBind();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				}
			}
				break;
			case REVOKE_AUTH:
				finish();
				break;
			}
		}
	};

	/**
	 * Receives the SSO outcome; only onComplete continues the flow, and the other callbacks just
	 * show a toast.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// The message is queued before the fields below are written. mHandler handles it later
			// on its own thread, so if this callback runs on that thread, the prefs and
			// weiboOpenId are already set when OBTAIN_TOKEN is processed.
			Message mesg = Message.obtain();
			mesg.what = OBTAIN_TOKEN;
			mHandler.sendMessage(mesg);
			
			// The bundle values are strings; any absent key gives null, and that null is stored as
			// is.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String remind_in = values.getString("remind_in");
			String uid = values.getString("uid");
			
			weiboOpenId = uid;
			
			SharedPreferences weiboUserInfoSharedPreferences = WeiboActivity.this
					.getSharedPreferences("weibo_user_info",
							Context.MODE_PRIVATE);

			weiboUserInfoSharedPreferences.edit()
					.putString("access_token", token).commit();
			weiboUserInfoSharedPreferences.edit()
					.putString("expires_in", expires_in).commit();
			weiboUserInfoSharedPreferences.edit()
					.putString("remind_in", remind_in).commit();
			weiboUserInfoSharedPreferences.edit().putString("uid", uid).commit();
			
			
			// Read back from prefs so PlatformData holds exactly the committed uid.
			PlatformData.weiboOpenId = weiboUserInfoSharedPreferences.getString("uid", "");

			LoginModel.loginBoolean = true;

			// expires_in is passed as the string received. isSessionValid decides whether the
			// token is persisted and the success toast shown.
			mAccessToken = new Oauth2AccessToken(token, expires_in);
			if (mAccessToken.isSessionValid()) {
				new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
						.format(new java.util.Date(mAccessToken.getExpiresTime()));
				AccessTokenKeeper.keepAccessToken(WeiboActivity.this,
						mAccessToken);
				Toast.makeText(WeiboActivity.this, "认证成功", Toast.LENGTH_SHORT)
						.show();

			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Posts the Weibo open id to the app server's open-login endpoint. LoadWeiboDataTask handles
	 * the reply.
	 */
	private void requestServer() throws MalformedURLException {
		URL url = new URL(ParamGlobal.SERVER_ADDRESSString
				+ ParamGlobal.OPEN_LOGIN);
		LoadWeiboDataTask loadDataTask = new LoadWeiboDataTask();
		loadDataTask.execute(url);
	}

	/**
	 * Logs in to the app server with the Weibo identity. On success it stores the returned account
	 * data in "bind_login_info" and LoginModel, then closes the activity.
	 */
	class LoadWeiboDataTask extends AsyncTask<URL, Void, String> {

		@Override
		protected String doInBackground(URL... params) {
			JSONObject jsonObject = new JSONObject();
			try {
				// The request body identifies the platform with the same sinaWeibo_platform value
				// that initWeibo puts in select_platform.
				jsonObject.put("open_platform_type",
						ParamGlobal.sinaWeibo_platform);
				jsonObject.put("open_id", weiboOpenId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 创建HttpPost

			HttpPost httpPost = new HttpPost(params[0].toString());
			// The header is set before the entity. The entity below carries a JSON content type of
			// its own.
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			// 设置HttpPost请求参数
			try {
				// The whole JSON text is URL-encoded as one string. For example, {"open_id":"123"}
				// is sent as %7B%22open_id%22%3A%22123%22%7D.
				String jsonstr = URLEncoder.encode(jsonObject.toString(),
						"UTF-8");

				StringEntity se = new StringEntity(jsonstr);
				se.setContentType("application/json");
				httpPost.setEntity(se);

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			// 执行post请求

			HttpClient httpclient = null;
			// Stays "" for non-200 replies and is reset to "" on exceptions, so onPostExecute sees
			// only a full 200 body or nothing.
			String resultString = "";
			httpclient = new DefaultHttpClient();
			HttpResponse response = null;
			try {
				response = httpclient.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = response.getEntity();
					InputStream instream = httpEntity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(instream));
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Lines are joined without separators, which is harmless for JSON.
						resultString += line;
					}

					instream.close();
					reader.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				resultString = "";
			} catch (IOException e) {
				e.printStackTrace();
				resultString = "";
			} finally {
				// Runs on every path, so each request's client connections are released.
				httpclient.getConnectionManager().shutdown();
			}

			return resultString;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!result.equals("")) {
				try {
					JSONObject obj = new JSONObject(result);
					// A reply missing any of uid, blog_num, criticism or open_platform_binding
					// throws before anything is stored or the activity is finished.
					long uid = obj.getLong("uid");

					int blog_num = obj.getInt("blog_num");
					int criticismNum = obj.getInt("criticism");
					String open_platform_binding = obj
							.getString("open_platform_binding");

					SharedPreferences bindLoginInfoSharedPreferences = WeiboActivity.this
							.getSharedPreferences("bind_login_info",
									Context.MODE_PRIVATE);
					bindLoginInfoSharedPreferences.edit().putLong("uid", uid)
							.commit();
					bindLoginInfoSharedPreferences.edit()
							.putInt("blog_num", blog_num).commit();
					bindLoginInfoSharedPreferences.edit()
							.putInt("criticism", criticismNum).commit();
					bindLoginInfoSharedPreferences
							.edit()
							.putString("open_platform_binding",
									open_platform_binding).commit();

					// LoginModel is filled from the just-committed prefs, so the static values
					// match the stored ones.
					LoginModel.open_platform_binding = bindLoginInfoSharedPreferences
							.getString("open_platform_binding", "");
					LoginModel.uid = bindLoginInfoSharedPreferences.getLong(
							"uid", 0);

					// finish() only schedules closing; the code below still runs in this callback.
					WeiboActivity.this.finish();
					// A uid of 0 from the server leads to RequestPlatform.initData with Sina Weibo
					// reselected as the platform.
					if (uid == 0) {
						ParamGlobal.select_platform = ParamGlobal.sinaWeibo_platform;
						final RequestPlatform requestPlatform = new RequestPlatform();
						requestPlatform.initData();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}
	}

	/**
	 * Sends the binding request for the current app account to the server's open-binding endpoint;
	 * RequestWeiboBind handles the reply.
	 */
	private void requestWeiboBind() throws MalformedURLException {
		URL url = new URL(ParamGlobal.SERVER_ADDRESSString + ParamGlobal.OPEN_BINDING);
		RequestWeiboBind loadDataTask = new RequestWeiboBind();
		loadDataTask.execute(url);

	}

	/**
	 * Binds the Weibo id to the existing app account. The request is built like
	 * LoadWeiboDataTask's, but the reply is a success flag instead of account data.
	 */
	class RequestWeiboBind extends AsyncTask<URL, Void, String> {
		@Override
		protected String doInBackground(URL... params) {

			JSONObject object = new JSONObject();
			try {
				// uid is the app account id in LoginModel.uid, and open_id is the Weibo uid saved
				// by onComplete.
				object.put("uid", LoginModel.uid);
				object.put("open_platform_type", ParamGlobal.sinaWeibo_platform);
				object.put("open_id", PlatformData.weiboOpenId);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			HttpPost httpPost = new HttpPost(params[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			// 设置HttpPost请求参数
			try {
				String jsonstr = URLEncoder.encode(object.toString(), "UTF-8");

				StringEntity se = new StringEntity(jsonstr);
				se.setContentType("application/json");
				httpPost.setEntity(se);

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			// 执行post请求

			HttpClient httpclient = null;
			String resultString = "";
			httpclient = new DefaultHttpClient();
			HttpResponse response = null;
			try {
				response = httpclient.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = response.getEntity();
					InputStream instream = httpEntity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(instream));
					String line = null;
					while ((line = reader.readLine()) != null) {
						resultString += line;
					}

					instream.close();
					reader.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				resultString = "";
			} catch (IOException e) {
				e.printStackTrace();
				resultString = "";
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return resultString;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!result.equals("")) {
				try {

					// -1 is the value before parsing; both are replaced by the reply, or parsing
					// throws.
					int is_binding_successful = -1, failed_reason = -1;
					JSONObject obj = new JSONObject(result);

					is_binding_successful = obj.getInt("is_binding_successful");
					// failed_reason is required even on success. If it is missing, the
					// JSONException skips the open_platform_binding update as well.
					failed_reason = obj.getInt("failed_reason");
					String open_platform_binding = obj
							.getString("open_platform_binding");

					LoginModel.open_platform_binding = open_platform_binding;

					// Only 1 counts as success. Any other value leaves the activity open and
					// open_bind unchanged.
					if (is_binding_successful == 1) {

						SharedPreferences sinaBindSharedPreferences = WeiboActivity.this.getSharedPreferences("sina_bind", Context.MODE_PRIVATE);
						sinaBindSharedPreferences.edit().putInt("weibo", 1).commit();
						
						WeiboActivity.this.finish();
						// Resetting open_bind to 0 makes the next Weibo sign-in take the
						// server-login branch instead of binding again.
						ParamGlobal.open_bind = 0;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
