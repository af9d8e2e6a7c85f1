/*
 * Drives a QQ sign-in through the QQ SDK and then syncs the result with the app's own server. A
 * subclass calls initTencent() and then login(). On success the listener saves the token reply to
 * preferences and starts a background thread that fetches the QQ nickname and avatar. Then,
 * depending on ParamGlobal.open_bind, it either posts the open id to the login endpoint
 * (LoadDataTask) or asks the server to bind it to the current uid (RequestQQBind). State is shared
 * through qqOpenId and the static fields of PlatformData, LoginModel and ParamGlobal, which the
 * tasks and other screens read later.
 */
package login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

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
import java.util.List;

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

public abstract class QqActivity extends Activity{
	public static final String AppID = "YOUR_QQ_APP_ID";
	/**
	 * Null until initTencent() runs; login() and logout() dereference it, while onActivityResult
	 * checks for null first.
	 */
	protected Tencent mTencent;
	List<QQInfo> list;
	/**
	 * Open id from the last successful login; the user-info thread and both server tasks read it,
	 * so it must be set before they start.
	 */
	private String qqOpenId;
	/**
	 * Nickname parsed by the user-info thread; stays null if that reply lacks a nickname key.
	 */
	private String qqNick;

	

	public void initTencent() {
		mTencent = Tencent.createInstance(AppID,this);
 	}
	@Override
	protected void onResume()
	{
		super.onResume();
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}
	/**
	 * Receives status text from the login listener; each subclass decides whether and how to show
	 * it.
	 */
	public abstract void showMessage(String msg);

	public void login() {
		// Requires initTencent() to have run first, since mTencent is used directly here.
		mTencent.login(this, "all", new IUiListener() {
			@Override
			public void onError(UiError error) {
				showMessage("Login Error:" + error.errorMessage);
			}

			@Override
			public void onComplete(JSONObject response) {
				showMessage("Login Success:" + response.toString());
				try {
					// The open id is copied before anything else because getUserInfoInThread,
					// requestServer and requestQQBind all read qqOpenId.
					qqOpenId =  response.getString("openid");
					PlatformData.qqOpenId = response.getString("openid");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				SharedPreferences userInfo = getSharedPreferences("qq_user_info", Context.MODE_PRIVATE);
				try {
					// Each key is committed on its own. If the reply lacks a key, getString or
					// getInt throws and the keys after it are not written, while those already
					// committed stay.
					userInfo.edit().putInt("ret", response.getInt("ret")).commit(); //返回码。“0”表示登录成功
					userInfo.edit().putString("pay_token", response.getString("pay_token")).commit();
					userInfo.edit().putString("pf", response.getString("pf")).commit();// 平台来源
					userInfo.edit().putString("expires_in", response.getString("expires_in")).commit(); //access token的失效时间，单位为秒
					userInfo.edit().putString("openid", response.getString("openid")).commit(); //用户在应用的open id
					userInfo.edit().putString("pfkey", response.getString("pfkey")).commit(); //用于支付，加密串
					userInfo.edit().putString("msg", response.getString("msg")).commit(); //返回信息
					userInfo.edit().putString("access_token", response.getString("access_token")).commit(); //用于后续接口调用的授权，可以看作是用户在应用的登录态。
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				//把登陆返回的数据存储到本地

				QQCount.onActivityOpen(QqActivity.this,
						"qq_login_id");

				// The thread starts before finish(), so it keeps running after this screen closes
				// and writes preferences and static fields on its own schedule.
				getUserInfoInThread();
				finish();
				//发送服务器请求数据
				if(ParamGlobal.open_bind==0)
				{
					// An open_bind of 0 means a plain sign-in: the open id is sent to the login
					// endpoint to look up the account.
					try {
						requestServer();//请求服务器
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}	
				}
				LoginModel.loginBoolean = true;//登陆标志
				// An open_bind equal to qq_platform, as UserInfoActivity sets before calling
				// login(), requests linking this QQ id to LoginModel.uid instead.
				if(ParamGlobal.open_bind==ParamGlobal.qq_platform)
				{
					try {
						requestQQBind();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}					
			}

			@Override
			public void onCancel() {
				showMessage("Login cancel");
			}
		});
	}

	public void logout() {
		mTencent.logout(this);
	}

	public void getUserInfoInThread() {
		new Thread() {
			@Override
			public void run() {
				// A blocking SDK call that returns the parsed reply, which is why it runs on a
				// separate thread rather than in the listener.
				JSONObject json = mTencent.request("user/get_simple_userinfo", null, "GET");
				SharedPreferences userInfo = getSharedPreferences("qq_back_user_info", Context.MODE_PRIVATE);
				// Written before parsing, so the open id is stored even when the reply lacks one
				// of the fields below.
				userInfo.edit().putString("qq_id", qqOpenId).commit(); 
				try {
					qqNick = json.getString("nickname");
					PlatformData.qqIcon = json.getString("figureurl");
					userInfo.edit().putInt("ret", json.getInt("ret")).commit();//返回码，0时正确返回，其他为错误返回
					userInfo.edit().putString("nickname", json.getString("nickname")).commit(); //用户在QQ空间的昵称
					userInfo.edit().putString("gender", json.getString("gender")).commit(); //大致性别
					userInfo.edit().putString("figureurl", json.getString("figureurl")).commit();//QQ空间头像URL
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				// login_info marks the session as a QQ login; UserInfoActivity reads the login key
				// to choose which profile preferences to display.
				SharedPreferences loginInfo = getSharedPreferences("login_info",Context.MODE_PRIVATE);
				loginInfo.edit().putString("login", ParamGlobal.QQ_TYPEString).commit();
				loginInfo.edit().putBoolean("login_success", true).commit();
				loginInfo.edit().putString("qq_id", qqOpenId).commit();
				//保存登陆后的昵称
				loginInfo.edit().putString("qq_login_nick", qqNick).commit(); 
				//修改登陆标识
				LoginModel.loginBoolean = true;
			    // Values are read back from preferences; putString with a null qqNick removes the
			    // key, so the empty default is returned here.
			    PlatformData.qqNickName = loginInfo.getString("qq_login_nick", "");
				LoginModel.nickname = loginInfo.getString("qq_login_nick", "");//呢称
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultcode, Intent data) {
		super.onActivityResult(requestCode, resultcode, data);

		// Forwards activity results to the SDK so it can complete the login flow it started;
		// skipped when initTencent() was never called.
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultcode, data);
		}
	}
	
	/**
	 * 请求服务器
	 * @throws MalformedURLException
	 */
	private void requestServer() throws MalformedURLException
	{
		// The URL is the server base address joined with the open-login path; a malformed result
		// reaches the listener as MalformedURLException, which only logs it.
		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString+ParamGlobal.OPEN_LOGIN);
		LoadDataTask loadDataTask = new LoadDataTask();
		loadDataTask.execute(requestUrl);		
	}
	/**
	 * Posts the QQ open id to the login endpoint off the UI thread, then stores the returned
	 * account data on the UI thread.
	 */
	class LoadDataTask extends AsyncTask<URL, Void, String>
	{
		@Override
		protected String doInBackground(URL... arg0) {
			//封装提交到服务器的数据
			JSONObject object  = new JSONObject();
			try {
				object.put("open_platform_type", ParamGlobal.qq_platform);
				object.put("open_id", qqOpenId);     
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Stays empty on a non-200 status or an I/O error, which onPostExecute treats as no
			// reply.
			String data = "";
			HttpPost httpPost = new HttpPost(arg0[0].toString());
			System.out.println(arg0[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			try {
				// The whole JSON text is URL-encoded as one string rather than sent as key=value
				// pairs; for example {"open_id":"x"} becomes %7B%22open_id%22%3A%22x%22%7D.
				String dataR = URLEncoder.encode(object.toString(), "UTF-8");
				StringEntity he = new StringEntity(dataR);
				he.setContentType("application/json");
				httpPost.setEntity(he);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			HttpClient hc = new DefaultHttpClient();
			HttpResponse ht;
			try {
				ht = hc.execute(httpPost);
				if(ht.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
				{
					HttpEntity het = ht.getEntity();
					InputStream is = het.getContent();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is));
					String readLine = "";
					// Lines are joined with no separator, which is enough for a single JSON
					// document.
					while ((readLine = br.readLine()) != null) {
						data += readLine;
					}
					is.close();
					br.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				data = "";
			} catch (IOException e) {
				e.printStackTrace();
				data = "";
			}
			return data;
		}
		@Override
		protected void onPostExecute(String result) {
			if(!result.equals(""))
			{
				try {
					JSONObject object = new JSONObject(result);	
					// getLong and getInt throw if any of the four keys is missing, and in that
					// case nothing is saved.
					long uid = object.getLong("uid");//用户id
					int blog_num = object.getInt("blog_num");		
					int criticismNum = object.getInt("criticism");
					String open_platform_binding = object.getString("open_platform_binding");
			        //保存数据
					SharedPreferences bindLoginInfo=getSharedPreferences("bind_login_info", Context.MODE_PRIVATE);
					bindLoginInfo.edit().putLong("uid",uid).commit();  
					bindLoginInfo.edit().putInt("blog_num", blog_num).commit();
					bindLoginInfo.edit().putInt("criticism", criticismNum).commit(); 
					bindLoginInfo.edit().putString("open_platform_binding", open_platform_binding).commit();
				    // LoginModel is refreshed from the just-committed preferences, so memory
				    // matches what later launches will read.
				    LoginModel.uid = bindLoginInfo.getLong("uid", 0l);
					LoginModel.open_platform_binding = bindLoginInfo.getString("open_platform_binding", "");	
					// A uid of 0 is the server's answer for an open id with no account.
					// select_platform tells RequestPlatform to register with the QQ fields of
					// PlatformData, including the nickname that the user-info thread fills in.
					if(uid==0)//未注册过
					{
						ParamGlobal.select_platform = ParamGlobal.qq_platform;
						RequestPlatform	requestPlatform = new RequestPlatform();
						requestPlatform.initData();			
					}						
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}			
	}
	/**
	 * 请求服务器绑定qq
	 * @throws MalformedURLException
	 */
	private void requestQQBind() throws MalformedURLException
	{
		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString+ParamGlobal.OPEN_BINDING);
		RequestQQBind loadDataTask = new RequestQQBind();
		loadDataTask.execute(requestUrl);	
	}
	/**
	 * 绑定qq请求
	 *
	 */
	class RequestQQBind extends AsyncTask<URL, Void, String>
	{
		@Override
		protected String doInBackground(URL... params) {
			//封装提交到服务器的数据
			JSONObject object  = new JSONObject();
			try {
				// Sends the uid of the account already signed in, so this request depends on an
				// earlier login having set LoginModel.uid.
				object.put("uid", LoginModel.uid);
				object.put("open_platform_type", ParamGlobal.qq_platform);
				object.put("open_id", qqOpenId);     
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String data = "";
			HttpPost httpPost = new HttpPost(params[0].toString());
			System.out.println(params[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			try {
				String dataR = URLEncoder.encode(object.toString(), "UTF-8");
				StringEntity he = new StringEntity(dataR);
				he.setContentType("application/json");
				httpPost.setEntity(he);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			HttpClient hc = new DefaultHttpClient();
			HttpResponse ht;
			try {
				ht = hc.execute(httpPost);
				if(ht.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
				{
					HttpEntity het = ht.getEntity();
					InputStream is = het.getContent();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is));
					String readLine = "";
					while ((readLine = br.readLine()) != null) {
						data += readLine;
					}
					is.close();
					br.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				data = "";
			} catch (IOException e) {
				e.printStackTrace();
				data = "";
			}
			return data;
		}	

		@Override
		protected void onPostExecute(String result) {
			if(!result.equals(""))
			{
				try {
					JSONObject object = new JSONObject(result);	
					int is_binding_successful = object.getInt("is_binding_successful");//绑定是否成功
					// The value is discarded, but the key must be present as an int or the
					// JSONException skips everything after it.
					object.getInt("failed_reason");//原因
					String open_platform_binding = object.getString("open_platform_binding");
			        //保存绑定数据
					LoginModel.open_platform_binding = open_platform_binding;
					// Only a value of 1 counts as success. It records the QQ binding for the
					// profile screen and resets open_bind so the next QQ login is treated as a
					// plain sign-in.
					if(is_binding_successful==1)
					{
						SharedPreferences qqBind=getSharedPreferences("qq_bind", Context.MODE_PRIVATE);
						qqBind.edit().putInt("qq", 1).commit();
						ParamGlobal.open_bind = 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}		
		}
		
	}	
}
