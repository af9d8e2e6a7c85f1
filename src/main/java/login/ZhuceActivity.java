/*
 * Collects a nickname, password and email, registers them with the app server, and on success
 * stores the login and opens UserInfoActivity. Both buttons share one listener. The enter button
 * runs register, which checks the fields and hashes the password into passwdStr. It then starts
 * LoadDataTask. That task posts the data and, on HTTP 200, writes login preferences and sets
 * LoginModel.loginBoolean. onPostExecute then reads the returned uid and decides whether to leave
 * the screen.
 */
package login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jalsavan.imgtxt.R;
import com.tencent.stat.StatService;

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

public class ZhuceActivity extends Activity {

	private ImageButton closeBtn;
	private Button enter;
	/**
	 * Hashed password set by register; LoadDataTask sends it and saves it to prefs.
	 */
	private String passwdStr;
	private EditText zhuce_userName;
	private EditText zhuce_userpasswd;
	private EditText zhuce_usermail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhuce);
		closeBtn = (ImageButton) findViewById(R.id.closbtn);
		enter = (Button) findViewById(R.id.enter);
		zhuce_userName = (EditText) findViewById(R.id.zhuce_userName);
		zhuce_userpasswd = (EditText) findViewById(R.id.zhuce_userpasswd);
		zhuce_usermail = (EditText) findViewById(R.id.zhuce_usermail);
		// Email input type only changes the keyboard; the address is not validated anywhere here.
		zhuce_usermail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		// A single listener serves both buttons and dispatches on the view id in onClick.
		closbtnClick clickbtn = new closbtnClick();
		enter.setOnClickListener(clickbtn);
		closeBtn.setOnClickListener(clickbtn);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// StatService.onResume and onPause are called as a pair so the statistics service sees
		// both ends of each visit.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * All three fields must be non-blank after trim; otherwise only a toast is shown and nothing
	 * is sent.
	 */
	protected void register() {
		boolean mailEmpty = zhuce_usermail.getText().toString().trim().equals("");
		boolean nameEmpty = zhuce_userName.getText().toString().trim().equals("");
		boolean passwdEmpty = zhuce_userpasswd.getText().toString().trim()
				.equals("");
		if (mailEmpty || nameEmpty || passwdEmpty) {
			showToast("未填完全注册信息？");
		} else {
			// The untrimmed password text is hashed, so surrounding spaces remain part of it.
			passwdStr  = FileEncryption.Md5(zhuce_userpasswd.getText().toString());

			try {
				requestLoadData();// 请求数据
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	class closbtnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.closbtn) {
				ZhuceActivity.this.finish();
			} else if (v.getId() == R.id.enter) {
				register();
			}
		}
	}

	private void showToast(String neiRong) {
		Toast.makeText(ZhuceActivity.this, neiRong, Toast.LENGTH_LONG).show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private void requestLoadData() throws MalformedURLException {
		URL url = new URL(ParamGlobal.SERVER_ADDRESSString
				+ ParamGlobal.REGISTER_STRING);
		LoadDataTask loadDataTask = new LoadDataTask();
		loadDataTask.execute(url);
	}

	/**
	 * Posts the registration and maps the outcome to a string: the JSON body on 200, "500" or
	 * "400" for HTTP errors, and "" for I/O failures.
	 */
	class LoadDataTask extends AsyncTask<URL, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(URL... params) {
			JSONObject jsonObject = new JSONObject();
			try {
				// The field values are read again here, so they reflect the text at send time.
				jsonObject.put("create_type", ParamGlobal.our_platform);
				jsonObject.put("nickname", zhuce_userName.getText().toString());
				jsonObject.put("passwd", passwdStr);
				jsonObject.put("email", zhuce_usermail.getText().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 创建HttpPost

			HttpPost httpPost = new HttpPost(params[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			// 设置HttpPost请求参数
			try {
				// The JSON text is URL-encoded as one string, so braces and quotes arrive
				// percent-encoded (for example { becomes %7B).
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
					 // Login prefs are written here on the background thread, before onPostExecute
					 // parses the body, so they exist even if the uid cannot be parsed.
					 SharedPreferences loginInfoSharedPreferences = ZhuceActivity.this.getSharedPreferences("login_info", Context.MODE_PRIVATE);
						loginInfoSharedPreferences.edit()
								.putString("login", ParamGlobal.OUR_TYPEString).commit();
					 loginInfoSharedPreferences.edit()
							.putString("login_nick", zhuce_userName.getText().toString())
							.commit();
					 loginInfoSharedPreferences.edit().putString("password",passwdStr).commit();

					 LoginModel.loginBoolean = true;
					 
					 SharedPreferences loginnickSharedPreferences = ZhuceActivity.this.getSharedPreferences("login_nick_info", Context.MODE_PRIVATE);
					 loginnickSharedPreferences.edit().putString("login_nick", zhuce_userName.getText().toString()).commit();
				} else {
					// Any non-200 status collapses to two codes. For example, 503 returns "500"
					// and 409 or 404 return "400".
					if (response.getStatusLine().getStatusCode() >= 500)
						return "500";
					else
						return "400";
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
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			// The "400" toast is used for every status below 500 other than 200. An empty result
			// shows no toast.
			if (result.equals("")
					|| (result.equals("500") || result.equals("400"))) {

				if (result.equals("500")) {
					Toast.makeText(ZhuceActivity.this, "服务器出错了！",
							Toast.LENGTH_SHORT).show();
				} else if (result.equals("400")) {
					Toast.makeText(ZhuceActivity.this, "亲，用户名或者邮箱已经存在了！",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				try {
					JSONObject obj = new JSONObject(result);
					// A body without "uid" throws; the uid is then not stored, but the login prefs
					// from doInBackground remain.
					Long uid = obj.getLong("uid");
					LoginModel.uid = uid;
					
					SharedPreferences loginUidSharedPreferences = ZhuceActivity.
							this.getSharedPreferences("login_uid", Context.MODE_PRIVATE);
					
					loginUidSharedPreferences.edit().putLong("uid", LoginModel.uid).commit();

                    QQCount.onActivityOpen(ZhuceActivity.this,
							"register_id");

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			// LoginModel.loginBoolean is static. A true value left by any earlier login also takes
			// this branch, even after a failed registration.
			if (LoginModel.loginBoolean) {
				ZhuceActivity.this.finish();
				Intent loginIntent = new Intent(ZhuceActivity.this,
						UserInfoActivity.class);
				startActivity(loginIntent);
			}
		}

	}
}
