/*
 * Login screen offering account login by nickname and password, a link to registration, and QQ and
 * Weibo sign-in. For account login, the shared click handler records the platform choice and
 * starts LoadDataTask. The task passes the password through FileEncryption.Md5 and posts a
 * URL-encoded JSON body to the login path. On HTTP 200 it saves the login to the login_info
 * preferences and sets LoginModel.loginBoolean. onPostExecute then parses the returned profile
 * into the platform_login_info preferences and into LoginModel's static fields, and closes the
 * screen when loginBoolean is true.
 */
package login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalsavan.imgtxt.R;
import com.tencent.stat.StatService;
import com.weibo.sdk.view.LoginButton;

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

public class LoginActivity extends QqActivity {

	private EditText userID_text, userciPher_text;
	private Button loginBtn, registerBtn;
	private ImageButton closeBtn;
	private String userPher;
	private LinearLayout loginButton;
	private LoginButton weiboButton;
	
	

	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call comes first and
		// the screen gets no title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loing_main);
		loginBtn = (Button) findViewById(R.id.loing_button);
		registerBtn = (Button) findViewById(R.id.button2);
		closeBtn = (ImageButton)findViewById(R.id.loing_closbtn);
		loginButton = (LinearLayout)findViewById(R.id.qqLayout);
		weiboButton = (LoginButton)findViewById(R.id.sinaLayout);
		userID_text = (EditText) findViewById(R.id.userID_text);
		userciPher_text = (EditText) findViewById(R.id.userciPher_text);
		// The nickname comes from the login_nick_info preferences and defaults to an empty string,
		// so the field starts blank when nothing has been saved.
		String nameString = this.getSharedPreferences("login_nick_info", Context.MODE_PRIVATE).getString("login_nick", "");
		userID_text.setText(nameString);
		onbuttonclick buttonclick = new onbuttonclick();
		loginBtn.setOnClickListener(buttonclick);
		registerBtn.setOnClickListener(buttonclick);
		closeBtn.setOnClickListener(buttonclick);
		loginButton.setOnClickListener(buttonclick);
		
    	// The Weibo button is bound to this activity, and its click opens WeiboActivity and then
    	// finishes this screen.
    	weiboButton.setCurrentActivity(this);
        weiboButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	Intent intent = new Intent(LoginActivity.this, WeiboActivity.class);
            	startActivity(intent); 
            	LoginActivity.this.finish();
           }});
	}
	
		/**
		 * Reports this screen's resume and pause to the statistics service, so each
		 * StatService.onResume here has a matching onPause.
		 */
		@Override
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
	 * Overrides showMessage from QqActivity with an empty body, so any message passed here is not
	 * shown.
	 */
	@Override
	public void showMessage(String msg) {
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * One listener serves the login, register, close and QQ views and dispatches on the clicked
	 * view's id.
	 */
	class onbuttonclick implements View.OnClickListener {

		public void onClick(View v) {
			if(v.getId() == R.id.loing_button){
				// Marks the app's own account platform in the shared global before the request
				// starts.
				ParamGlobal.select_platform = ParamGlobal.our_platform;
				try {
					// A malformed URL is only logged; no request is sent and no message is shown
					// to the user.
					requestLoadData();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}else if(v.getId() == R.id.button2){
				Intent b = new Intent();
				b.setClass(LoginActivity.this, ZhuceActivity.class);
				startActivity(b);
			}else if(v.getId() == R.id.loing_closbtn){				
				LoginActivity.this.finish();
			}else if(v.getId() == R.id.qqLayout){
				// Marks the QQ platform, then calls initTencent and then login, both inherited
				// from QqActivity.
				ParamGlobal.select_platform = ParamGlobal.qq_platform;
				initTencent();
				login();
			}
		}

	}

	private void showToast(String neiRong) {
		Toast.makeText(this, neiRong, Toast.LENGTH_LONG).show();
	}

	// 发起登录请求
	private void requestLoadData() throws MalformedURLException {
		// The login URL is the server base followed directly by the login path name.
		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString+ParamGlobal.LOGIN_STRING);
		LoadDataTask mLoadDataTask = new LoadDataTask();
		mLoadDataTask.execute(requestUrl);
	}

	/**
	 * Runs the login request off the UI thread. doInBackground returns the raw response body, or
	 * an empty string for a non-200 status or any failure, and onPostExecute treats an empty
	 * result as a rejected login.
	 */
	class LoadDataTask extends AsyncTask<URL, Void, String> {

		
		protected void onPreExecute() {
		}
		
		protected String doInBackground(URL... params) { // URL...为可变参数
			// The password is replaced by the result of FileEncryption.Md5 before it is sent or
			// saved.
			userPher = FileEncryption.Md5(userciPher_text.getText().toString());
			String result = "";
			JSONObject jsonObject = new JSONObject();
			// If a put throws, the exception is only logged and the request is still sent with
			// whatever fields were added.
			try {
				jsonObject.put("nickname",userID_text.getText().toString());
				jsonObject.put("passwd", userPher);
			} catch (JSONException e1) {
				e1.printStackTrace();
			} 
			HttpPost httpPost = new HttpPost(params[0].toString());
			System.out.println(params[0].toString()); 
			httpPost.setHeader("Content-Type","application/x-www-form-urlencoded");
			try {
				// The JSON text is percent-encoded as UTF-8 and sent as the body, the same way
				// HttpToServer.doPost encodes its payload.
				String jsonString = URLEncoder.encode(jsonObject.toString(), "UTF-8");
				StringEntity se = new StringEntity(jsonString);
				se.setContentType("application/json");
				httpPost.setEntity(se);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			HttpClient hc = new DefaultHttpClient();
			try {
				HttpResponse ht = hc.execute(httpPost);
 				// Only HTTP 200 counts as success, and the whole body is read before any
 				// preference is written.
 				if (ht.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity het = ht.getEntity();
					InputStream is = het.getContent();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is));
					
					
					String strTem = "";
					while((strTem = br.readLine())!=null){
						result += strTem;
					}
					is.close();
					br.close();
					
					// Each key is committed through its own editor, so four synchronous writes
					// happen in order, and login_success is stored only after the first three.
					SharedPreferences sharedPreferences = getSharedPreferences("login_info",Context.MODE_PRIVATE);
					sharedPreferences.edit().putString("login",ParamGlobal.OUR_TYPEString).commit();
					sharedPreferences.edit().putString("login_nick", userID_text.getText().toString()).commit();
					sharedPreferences.edit().putString("password", userPher).commit();
					sharedPreferences.edit().putBoolean("login_success", true).commit();
					
					// onPostExecute checks this flag to close the screen; AsyncTask runs
					// onPostExecute after this method returns, so the flag is already set when it
					// is checked.
					LoginModel.loginBoolean = true;

				} else {
					// A non-200 status, like the two exceptions below, returns an empty string,
					// which onPostExecute reports as a wrong account or password.
					result = "";
				}
			} catch (ClientProtocolException e) {
				result = "";
				e.printStackTrace();
			} catch (IOException e) {
				result = "";
				e.printStackTrace();
			} //网络交互
			
			return result ; //返回访问网络后的字符串数据・・・・・・
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			
			// Any non-empty body is treated as success, and the success toast and statistics event
			// come before the profile is parsed.
			if(!result.equals("")){
				
				showToast("登录成功!");
				
				QQCount.onActivityOpen(LoginActivity.this, "login_id");
				
				JSONObject jsonObject = null;
				try {
					// Every get call throws JSONException when its key is missing, and all of them
					// run before any preference is written. So one absent field means none of the
					// profile fields are stored and LoginModel's profile stays unchanged.
					jsonObject = new JSONObject(result);
					long uid = jsonObject.getLong("uid");
					String nickname = jsonObject.getString("nickname");//our_name
					String icon = jsonObject.getString("icon");//our_icon_url
					int gender = jsonObject.getInt("gender");
					String email = jsonObject.getString("email");//our_email
					int blog_num = jsonObject.getInt("blog_num");
					int criticism = jsonObject.getInt("criticism");
					String open_platform_binding = jsonObject.getString("open_platform_binding");
					
					// The profile fields are committed to platform_login_info and then read back
					// into LoginModel's static fields. open_platform_binding goes straight to
					// LoginModel and is not saved.
					SharedPreferences sharedPreferences = getSharedPreferences("platform_login_info", Context.MODE_PRIVATE);
					sharedPreferences.edit().putLong("uid", uid).commit();
					sharedPreferences.edit().putString("nickname", nickname).commit();
					sharedPreferences.edit().putString("icon", icon).commit();
					sharedPreferences.edit().putInt("gender", gender).commit();
					sharedPreferences.edit().putString("email", email).commit();
					sharedPreferences.edit().putInt("blog_num", blog_num).commit();
					sharedPreferences.edit().putInt("criticism", criticism).commit();
					
					/**
					 * 加载个人信息
					 */
					LoginModel.uid = sharedPreferences.getLong("uid",0);
					LoginModel.nickname = sharedPreferences.getString("nickname", "");
					LoginModel.icon = sharedPreferences.getString("icon", "");
					LoginModel.gender = sharedPreferences.getInt("gender", 0);
					LoginModel.email = sharedPreferences.getString("email", "");
					LoginModel.blog_num = sharedPreferences.getInt("blog_num", 0);
					LoginModel.criticism = sharedPreferences.getInt("criticism", 0);
					
					LoginModel.open_platform_binding = open_platform_binding;

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				showToast("亲,帐号或者密码错误，请重新输入!");
			}
			// The screen closes whenever LoginModel.loginBoolean is true, even when parsing the
			// profile above failed.
			if(LoginModel.loginBoolean){
				LoginActivity.this.finish();
			}
		
		}
	}
}
