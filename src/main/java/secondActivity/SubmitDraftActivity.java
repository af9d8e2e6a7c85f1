package secondActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalsavan.imgtxt.R;

import global.ParamGlobal;
import global.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import login.model.LoginModel;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * 投稿界面：标题、内容和一张可选的图片
 */
public class SubmitDraftActivity extends Activity implements View.OnClickListener {
	private static final int PICK_PICTURE = 1;
	private EditText titleText, contentText;
	private ImageView picView;
	/** 选中的图片 */
	private byte[] picture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tougao);
		titleText = (EditText) findViewById(R.id.tougao_title);
		contentText = (EditText) findViewById(R.id.tougao_edittext);
		picView = (ImageView) findViewById(R.id.load_pic);
		findViewById(R.id.tougao_insert_btn).setOnClickListener(this);
		findViewById(R.id.tougao_send_btn).setOnClickListener(this);
		findViewById(R.id.tougao_back_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tougao_back_btn:
			finish();
			break;
		case R.id.tougao_insert_btn:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_PICTURE);
			break;
		case R.id.tougao_send_btn:
			if (titleText.getText().toString().equals("") || contentText.getText().toString().equals("")) {
				Toast.makeText(this, "亲，标题和内容都要填写哦！", Toast.LENGTH_SHORT).show();
			} else if (!Utils.isNetworkConnected(getApplicationContext())) {
				Toast.makeText(this, "亲，请连接网络后再尝试！", Toast.LENGTH_SHORT).show();
			} else {
				new SubmitTask().execute(titleText.getText().toString(), contentText.getText().toString());
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				picture = LookGifActivity.readStream(getContentResolver().openInputStream(data.getData()));
				Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
				picView.setImageBitmap(bitmap);
				picView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
				picture = null;
			}
		}
	}

	/**
	 * 以multipart上传图片，返回服务器保存的图片名
	 */
	private String uploadPicture() throws Exception {
		String boundary = "----imgtxt" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(ParamGlobal.actionUrl).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"upload.jpg\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		out.write(picture);
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("upload " + conn.getResponseCode());
		}
		return new String(LookGifActivity.readStream(conn.getInputStream()), "UTF-8").trim();
	}

	class SubmitTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				String image = picture == null ? "" : uploadPicture();
				JSONObject object = new JSONObject();
				object.put("uid", LoginModel.uid);
				object.put("title", params[0]);
				object.put("content", params[1]);
				object.put("image", image);
				object.put("video", "");
				object.put("blog_type", ParamGlobal.channel_select);
				HttpPost httpPost = new HttpPost(ParamGlobal.SERVER_ADDRESSString + ParamGlobal.CREATE_BLOG);
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
				StringEntity entity = new StringEntity(URLEncoder.encode(object.toString(), "UTF-8"));
				entity.setContentType("application/json");
				httpPost.setEntity(entity);
				HttpClient hc = new DefaultHttpClient();
				HttpResponse ht = hc.execute(httpPost);
				if (ht.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity het = ht.getEntity();
					BufferedReader br = new BufferedReader(new InputStreamReader(het.getContent()));
					String line;
					while ((line = br.readLine()) != null) {
						result += line;
					}
					br.close();
				} else if (ht.getStatusLine().getStatusCode() == 463) {
					result = "463";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("463")) {
				Toast.makeText(SubmitDraftActivity.this, "亲，您的标题或内容有敏感词！", Toast.LENGTH_SHORT).show();
			} else if (!result.equals("")) {
				Toast.makeText(SubmitDraftActivity.this, "投稿成功！", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(SubmitDraftActivity.this, "投稿失败，请稍后再试！", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
