/*
 * Runs as the daily-recommendation screen and sets process-wide state that other screens read: the
 * SD-card and network flags, the screen sizes and the login flag. Unless the static more flag is
 * set, it posts one first-page request for the daily channel and shows the parsed rows. An empty
 * reply sends the user to BottomActivity, and so does the "look more" button. Back asks for
 * confirmation and then kills the process.
 */
package com;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import arrayAdapter.MyArraryAdapter;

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

public class RecommendedDailyActivity extends ListActivity implements AbsListView.OnScrollListener{

	/**
	 * Given only to MyArraryAdapter; unlike the hottest list, no "type" extra is sent to
	 * CommentActivity.
	 */
	private static final int request_select = 40;
	MyArraryAdapter adapter;//自定义的数据适配器
	List<Content> list;
	private DisplayMetrics dm;
	private Button moreBtn;
	/**
	 * Static, so it survives until the process dies. It stays 0 until the button sets it to 1, and
	 * it gates both the startup request and the empty-reply redirect.
	 */
	private static int more = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must come before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommended_daily_layout);
		QQCount.onActivityOpen(this, "recom_day");//回调，不可别删除
		// These global flags are also read by PicHottestActivity. netConnect is only ever set true
		// here and is never cleared.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){//判断SD卡是否存在
			// Only ever set true here; a missing card leaves any earlier value in place.
			ParamGlobal.haveSD = true; //有SD卡，后台获取SD卡存储权限
		}
		if(!checkNetWorkStatus()){//判断是否连接网络，没有的话弹窗，提示连接网络
			Toast.makeText(this, "亲，请连接网络后再尝试！", Toast.LENGTH_LONG).show(); //未连接网络
		}else {
			ParamGlobal.netConnect = true;
		}
		// Both the Display sizes and the DisplayMetrics pixel sizes are stored, in separate
		// globals.
		Display display = getWindowManager().getDefaultDisplay(); //获取显示的窗口
		ParamGlobal.Phone_width = display.getWidth();
		ParamGlobal.Phone_height = display.getHeight();
		dm= new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ParamGlobal.PHONEWIDTH = dm.widthPixels;
		ParamGlobal.PHONEHEIGHT = dm.heightPixels;

		// A uid of 0 is treated as logged out.
		if(LoginModel.uid != 0){//判断用户账号，为0时未登录
			LoginModel.loginBoolean = true;//登录
		}else{
			LoginModel.loginBoolean = false;
		}

		moreBtn = (Button) findViewById(R.id.look_more_btn);
		moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This activity finishes and then sets more to 1, so a later creation in the same
				// process skips the request.
				Intent bottomIntent = new Intent(RecommendedDailyActivity.this,BottomActivity.class);
				startActivity(bottomIntent);
				finish();
				more = 1;
			}
		});

		if(more == 0){
			try {
				requestLoadData();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

		}
	}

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
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// getItem(position) is used directly, with no header offset, because this ListView has no
		// header row.
		Content currentContent = adapter.getItem(position);
		Intent comIntent = new Intent(RecommendedDailyActivity.this,CommentActivity.class);
		comIntent.putExtra("content", currentContent);
		startActivity(comIntent);
		ParamGlobal.enter_comment_view = 1;//进入评论标示
		super.onListItemClick(l, v, position, id);
	}
	/**
	 * 发送JSON格式参数请求数据
	 */
	private void requestLoadData() throws MalformedURLException {
		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString+ParamGlobal.GET_CHANNEL);
		LoadDataTask loadDataTask = new LoadDataTask();//每一次访问都会去新建一个新的网络对象
		loadDataTask.execute(requestUrl);
	}

	/**
	 * 设置ListView的关联数据
	 * @param pcList
	 */
	private void setListData(List<Content> pcList){
		// Only the first reply builds the adapter; later replies would be ignored. Each creation
		// sends at most one request.
		if(adapter == null){ //adapter 为空
			adapter = new MyArraryAdapter(this,request_select,
					R.layout.img_txt_item, pcList);
			getListView().setAdapter(adapter);
		}
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Only the first press, with repeat count 0, shows the dialog and consumes the key;
		// held-key repeats and other keys go to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			dialog();
		}else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("每天开心福利社,明天还要来哦~");
		builder.setTitle("退出开心福利社");
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Ends the whole process, which also resets static state such as more.
				android.os.Process.killProcess(android.os.Process.myPid());// 关闭程序
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns false when there is no active network; otherwise it reports whether that network is
	 * available.
	 */
	private boolean checkNetWorkStatus(){
		boolean netStatus = false;
		ConnectivityManager cwjManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		if(cwjManager.getActiveNetworkInfo() != null){
			netStatus = cwjManager.getActiveNetworkInfo().isAvailable();
		}
		return netStatus;
	}

	//异步任务： JSON
	class LoadDataTask extends AsyncTask<URL, Void, String>{
		@Override
		protected String doInBackground(URL... params) {
			//服务端获取： 输入流
			JSONObject object = new JSONObject();
			try {
				object.put("uid", LoginModel.uid);//用户Id
				object.put("channel_id", ParamGlobal.channel_daily); //栏目ID
				object.put("channel_kind", 1);//频道Id
				// Always the first page: bid 0, no timestamp, direction 1.
				object.put("bid", 0); //请求的第一页
				object.put("create_timestamp",0);//没有时间戳
				object.put("up_down", 1);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpPost httpPost = new HttpPost(params[0].toString()); //创建HtttpPost
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");//设置发送参数的编码格式
			try {
				String json = URLEncoder.encode(object.toString(), "UTF-8");//编码
				StringEntity entity = new StringEntity(json);//定义Stringentity
				entity.setContentType("application/json");//设置JSON格式
				httpPost.setEntity(entity);//设置参数

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			HttpClient hc = new DefaultHttpClient();//获取HttpClient
			// Lines are joined without separators. A non-200 status or an I/O failure leaves "".
			String data = "";
			try {
				HttpResponse ht = hc.execute(httpPost);//执行
				if(ht.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { //返回状态码
					HttpEntity het = ht.getEntity(); //获取数据
					InputStream is = het.getContent(); //获取数据流
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String line = "";
					while ((line = br.readLine()) != null) {
						data += line;
					}
					is.close(); //关闭资源
					br.close();//关闭资源
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				data = "";
			} catch (IOException e) {
				e.printStackTrace();
				data = "";
			} finally {
				hc.getConnectionManager().shutdown();
			}
			return data;//返回结果
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty reply while more is 0 leaves this screen for BottomActivity; any other
			// reply is parsed and shown.
			if(result.equals("") && more == 0){
				Intent bottomIntent = new Intent(RecommendedDailyActivity.this,BottomActivity.class);
				startActivity(bottomIntent);
				finish();
			}else {
				//解析JSON
				list = AnalysisJSON.getContents(result);//解析
				setListData(list); //设置ListView
			}
		}

		@Override
		protected void onPreExecute() {

		}

	}
}
