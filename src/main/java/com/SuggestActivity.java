/*
 * Feedback screen: the user types text, and the send button posts it to a server in the
 * background, closing the screen once the server answers with HTTP 200. onClick checks
 * connectivity and non-empty text, then requestLoadData builds the URL from ParamGlobal and starts
 * a LoadDataTask. The task reads the text and disables send in onPreExecute, posts a JSON body
 * holding uid and content from doInBackground, and onPostExecute reads the shared textSuccess flag
 * to either finish or re-enable the button.
 */
package com;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jalsavan.imgtxt.R;

import global.ParamGlobal;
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

/**
 * The activity is the click listener for both buttons and dispatches on the view id in onClick.
 */
public class SuggestActivity extends Activity implements View.OnClickListener {

	ImageButton backButton, sendButton;
	EditText editText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        /** 去除title */  
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
        // setContentView must come after requestWindowFeature, because Android rejects a window
        // feature request once content has been added.
        setContentView(R.layout.suggest_layout);
        
        backButton = (ImageButton) findViewById(R.id.suggest_back_btn);
        sendButton = (ImageButton) findViewById(R.id.suggset_send_btn);
        editText = (EditText) findViewById(R.id.suggest_test);
        
        // Only these two views route clicks here; the edit text has no listener.
        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.suggest_back_btn:
			finish();
			break;
		case R.id.suggset_send_btn:
		{
			// Connectivity is checked first, so with no network the offline toast shows even when
			// the text is empty.
			if (Utils.isNetworkConnected(getApplicationContext()))
			{
				// Only an empty field is rejected; whitespace-only text passes and is sent.
				if (editText.getText().length() == 0)
				{
					Toast.makeText(this, "请输入反馈内容，亲！", Toast.LENGTH_SHORT).show();
					return ;
				}
				// A malformed URL is only logged; the button stays enabled because no task was
				// started.
				try {
					requestLoadData();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			else
			{
				Toast.makeText(this, "亲，请连接网络后再尝试！", Toast.LENGTH_SHORT).show();
			}
		}
			break;
		}
	}

	/**
	 * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread;
	 * it starts false and only doInBackground assigns it, to true.
	 */
	private boolean textSuccess = false;
	private void requestLoadData() throws MalformedURLException
	{
		// The URL is the plain concatenation of the two ParamGlobal strings; a bad combination
		// throws here before any task runs.
		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString + ParamGlobal.USER_FEEDBACK);
		LoadDataTask ldt = new LoadDataTask();
		ldt.execute(requestUrl);
	}
	
	/**
	 * requestLoadData creates a new task for each send, since an AsyncTask instance can execute
	 * only once.
	 */
	class LoadDataTask extends AsyncTask<URL, Void, String>
	{
		private String content;

		@Override
		protected void onPreExecute() {
			// The text is read on the UI thread, and the button waits for this send to end.
			content = editText.getText().toString();
			sendButton.setEnabled(false);
		}
		
		@Override
		protected String doInBackground(URL... params) {
			// Starts empty and is reset to empty on errors; response lines are joined with no line
			// separators.
			String back = "";	//返回值
			JSONObject json = new JSONObject();
			try {
				// Logged-in users send LoginModel.uid; otherwise ParamGlobal.YOUHU_ID goes in the
				// uid field.
				if (LoginModel.loginBoolean)
					json.put("uid", LoginModel.uid);
				else
					json.put("uid", ParamGlobal.YOUHU_ID);
				json.put("content", content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// params[0] is the single URL passed in by requestLoadData.
			HttpPost httpPost = new HttpPost(params[0].toString());
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			
			String strUTF8 = "";
			//URL 编码后的 Json 作为请求体
			try {
				// The whole JSON text is URL-encoded and sent as the raw body, e.g. {"uid":1}
				// becomes %7B%22uid%22%3A1%7D.
				strUTF8 = URLEncoder.encode(json.toString(), "UTF-8");
				StringEntity postEntity = new StringEntity(strUTF8);
				postEntity.setContentType("application/json");
				httpPost.setEntity(postEntity);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpResponse response = httpClient.execute(httpPost);
				// Only status 200 counts as success; any other status returns an empty string and
				// leaves textSuccess unchanged.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
				{
					HttpEntity entity = response.getEntity();
					InputStream in = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					String line = "";
					while((line = reader.readLine()) != null) 
					{
						back += line;
					}
					textSuccess = true;	//传输成功
					in.close();
					reader.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// Protocol or I/O failures discard any partly read text.
				back = "";
			} catch (IOException e) {
				e.printStackTrace();
				back = "";
			} finally {
				// Shutting down the connection manager releases the client's connections on both
				// the success and failure paths.
				httpClient.getConnectionManager().shutdown();
			}
			return back;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The returned string is not inspected; the outcome rests only on textSuccess.
			if (textSuccess)
			{
				Toast.makeText(SuggestActivity.this, "您的反馈已提交成功！！", Toast.LENGTH_SHORT).show();
				finish();
			}
			else
			{
				// Re-enabling the button lets the user retry after a failed send.
				sendButton.setEnabled(true);
			}
		}
	}
}
