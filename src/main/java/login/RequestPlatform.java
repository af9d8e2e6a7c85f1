/*
 * Registers a new account on the server for a user who signed in through Sina Weibo or QQ and has
 * no uid yet. initData() builds the register URL and starts LoadDataTask. The task posts the open
 * id and nickname of the platform chosen by ParamGlobal.select_platform, read from PlatformData,
 * and stores the uid from the reply in LoginModel.uid. Callers must set select_platform and the
 * matching PlatformData fields before calling initData().
 */
package login;

import android.os.AsyncTask;

import global.ParamGlobal;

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

public class RequestPlatform {
	
	/**
	 * 请求服务器
	 */
	public void initData()
	{
		
		// A malformed URL is only logged, so the caller gets no signal that no request was sent.
		try {
			requestLoadData();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
	}
	private void requestLoadData() throws MalformedURLException
	{
		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString+ParamGlobal.REGISTER_STRING);
		LoadDataTask loadDataTask = new LoadDataTask();
		loadDataTask.execute(requestUrl);		
	}
	class LoadDataTask extends AsyncTask<URL, Void, String>
	{
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected String doInBackground(URL... arg) {
			//封装提交到服务器的数据
			JSONObject object  = new JSONObject();
			// If select_platform matches neither platform, the body sent is the empty object {}.
			try {
				//根据新浪微博或qq设置创建类型
				if(ParamGlobal.select_platform==ParamGlobal.sinaWeibo_platform)
				{
					    object.put("create_type", ParamGlobal.sinaWeibo_platform);
						object.put("open_id", PlatformData.weiboOpenId);     
						object.put("nickname", PlatformData.weiboNickName);	
				}
				else if (ParamGlobal.select_platform==ParamGlobal.qq_platform) {
					object.put("create_type", ParamGlobal.qq_platform);
					object.put("open_id", PlatformData.qqOpenId);     
					object.put("nickname", PlatformData.qqNickName);	
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String data = "";
			HttpPost httpPost = new HttpPost(arg[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			try {
				// The whole JSON text is URL-encoded into one body string, the same way as in the
				// QQ tasks.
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
			} finally {
				// Runs on every path, including errors, so the client's connections are released
				// once the reply has been read.
				hc.getConnectionManager().shutdown();
			}
			return data;
		}
		@Override
		protected void onPostExecute(String result) {
			// An empty result means a non-200 status or a failed request; LoginModel.uid then
			// keeps its previous value.
			if(!result.equals(""))
			{
				try {					
					JSONObject object = new JSONObject(result);					
					long uid = object.getLong("uid");//用户id
					// Held only in memory; nothing here writes the uid to preferences.
					LoginModel.uid = uid;//获取uid	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
