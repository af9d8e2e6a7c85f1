/*
 * Shows a list of Content items that supports pull-to-refresh and pull-to-load-more, filled from a
 * cache file or from a JSON POST to the server. onCreate uses the cached list when the global SD
 * flag is set and the cache is non-empty; otherwise, if the global network flag is set, it starts
 * LoadDataTask. Refresh and load-more set requestFirst, wait 2000 ms, and start a task unless one
 * is already running. The task picks its bid from list and firstPosition, posts the request,
 * parses the reply, hands the rows to the adapter and rewrites the cache with every row shown. The
 * static requestBoolean flag keeps requests from overlapping.
 */
package com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import arrayAdapter.MyArraryAdapter;

import com.jalsavan.imgtxt.R;

import dataObj.BufferStore;

import global.CustomToast;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

import xlist.XListView;

/**
 * 该Activity处理，热点信息流中的请求其中的top
 */
public class PicHottestActivity extends Activity implements XListView.IXListViewListener {

	/**
	 * Passed to MyArraryAdapter and also sent as the "type" extra to CommentActivity.
	 */
	private static final int request_select = 22;//区别点击栏目的type

	private ArrayList<String> items = new ArrayList<String>();//没使用

	private XListView img_txt_list;//xlist的引用
	private String path; //内外部存储 详细
	private BufferStore bufferStore;//用于缓存本地数据的对象

	/**
	 * Static, so it outlives this instance; it holds the raw text of the latest reply, which is ""
	 * when the request failed.
	 */
	public static String temp;//请求回来的数据
	/**
	 * Static and shared by all instances; set in onPreExecute and cleared in onPostExecute, and
	 * both gesture paths check it before requesting.
	 */
	private static Boolean requestBoolean = false;//是否请求
	private static Long requestBid = 0L;//请求下一屏的起始值


	List<Content> list;//接受数据List
	List<Map<String, Object>> lm;//没使用
	List<Content> newList;//没使用
	LinearLayout ly;//没使用

	MyArraryAdapter adapter;//数据适配器
	private Handler mHandler;//延迟执行刷新和加载

	private int lastVisiblePosition = 0;//检测最后的Item的位置
	private int lastVisiblePositionY = 0;//最后Item在屏幕上的纵坐标
	/**
	 * Read by the refresh request to choose its bid: index firstPosition - 1, clamped to 0. For
	 * example, firstPosition 3 gives list index 2, and firstPosition 0 gives index 0.
	 */
	private int firstPosition = 0;//第一条显示的item
	private final int FIRST = 1,BOTTOM = 2;//mmHandler处理标识
	/**
	 * Written on the UI thread by onRefresh or onLoadMore and read later by doInBackground, so it
	 * reflects the most recent gesture.
	 */
	private int requestFirst = 0;//值为1是请求刷新，值为0是上拉加载
	ProgressBar dataProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		img_txt_list = (XListView) findViewById(R.id.img_txt_list);
		dataProgressBar = (ProgressBar) findViewById(R.id.data_progress);
		dataProgressBar.setVisibility(View.VISIBLE);

		CustomToast.destroyToast();// 关闭样式
		path = Environment.getExternalStorageDirectory() + "/data/"+"json22.txt"; //定义文件存储路径
		bufferStore = new BufferStore(path); //实例化缓存
		// A non-empty cache skips the network entirely at startup. read() is called once for the
		// test and again to get the list.
		if(ParamGlobal.haveSD && bufferStore.read().size()>0){ //有SD卡，且读取数据不为空
			list = bufferStore.read();//直接获取数据，初始化
			dataProgressBar.setVisibility(View.GONE);
			adapter = new MyArraryAdapter(this, request_select,R.layout.img_txt_item, list);//数据适配器处理
		}else{//有网络链接
			if(ParamGlobal.netConnect){
				//加载数据
				try {
					// The adapter stays null on this path until the first reply reaches
					// setListData.
					requestLoadData();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}else {//Toast友好提示，连接网络
				dataProgressBar.setVisibility(View.GONE);
				Toast.makeText(this, "亲，请连接网络后再尝试！", Toast.LENGTH_LONG).show(); //未连接网络
			}
		}

		img_txt_list.setPullLoadEnable(true);//上拉加载设置
		// On the network and offline paths this passes a null adapter; setListData installs the
		// real one later.
		img_txt_list.setAdapter(adapter);//放入数据
		img_txt_list.setXListViewListener(this);//设置重写的XListView的接口
		mHandler = new Handler();

		//Item被点击
		img_txt_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 of XListView is the header, so position 1 maps to list.get(0); clicks on
				// the header fall outside the check.
				if(list!= null && list.size()>0 && position >= 1){
					Content itemContent = null;
					itemContent = list.get(position-1);//设定选中的Item
					Intent comIntent = new Intent(PicHottestActivity.this,CommentActivity.class);
					comIntent.putExtra("content", itemContent);
					comIntent.putExtra("type",request_select);
					startActivity(comIntent);
					ParamGlobal.enter_comment_view = 1;//进入评论标示
				}
			}
		});
		//自定义加载更多 setOnScrollListener
		img_txt_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					// Acts only when the last adapter row is on screen after scrolling stops.
					if(view.getLastVisiblePosition() == (view.getCount()-1)){
						final View v = view.getChildAt(view.getChildCount()-1);
						int[] location = new int[2];
						v.getLocationOnScreen(location);
						int y = location[1];
						// The first idle stop at the bottom with both a new last position and a
						// new screen y records them and returns early, skipping the reset below. A
						// later stop that differs in at most one of them goes on to set
						// requestBid.
						if(view.getLastVisiblePosition() != lastVisiblePosition
								&& lastVisiblePositionY != y){
							lastVisiblePosition = view.getLastVisiblePosition();
							lastVisiblePositionY = y;
							return;
						}else if(view.getLastVisiblePosition() == lastVisiblePosition){
						}
						if(list!= null && list.size()>0){
							requestBid = list.get(list.size()-1).getBid(); //请求下一屏的起始参数
						}
					}
					// Reset so that the next arrival at the bottom counts as new again.
					lastVisiblePosition = 0;
					lastVisiblePositionY = 0;
					// This value feeds the bid of the next refresh request.
					firstPosition = view.getFirstVisiblePosition();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// onScroll fires for every scroll step, so these messages repeat while the top or
				// bottom is visible. When the whole list fits on screen, both messages fire.
				if(firstVisibleItem == 0){
					Message msg = Message.obtain();
					msg.what = FIRST;
					mmHandler.sendMessage(msg);
					firstPosition = firstVisibleItem;
				}
				if(visibleItemCount+firstVisibleItem == totalItemCount){
					Message msg = Message.obtain();
					msg.what = BOTTOM;
					mmHandler.sendMessage(msg);
				}
			}
		});
	}

	//用于判断当前是刷新还是加载更多数据
	private Handler mmHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FIRST:
				requestBid = 0L;// when request the refresh,the set request_bid is zero
				break;
			case BOTTOM:
				if(list!= null && list.size()>0){
					requestBid = list.get(list.size()-1).getBid();
				}
				break;
			}
		}
	};

	/**
	 * 发送JSON格式参数请求数据
	 */
	private void requestLoadData() throws MalformedURLException {
		// A malformed URL throws to the caller, which prints the trace and sends no request.
		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString+ParamGlobal.GET_CHANNEL);
		// An AsyncTask can be executed only once, so each request needs a fresh task.
		LoadDataTask loadDataTask = new LoadDataTask();//每一次访问都会去新建一个新的网络对象
		loadDataTask.execute(requestUrl);

	}

	/**
	 * 设置XListView的关联数据
	 * @param pcList
	 */
	private void setListData(List<Content> pcList){
		// Hides the startup spinner whether this is the first page or a later one.
		dataProgressBar.setVisibility(View.GONE);
		if(adapter == null){ //adapter 为空
			adapter = new MyArraryAdapter(this,request_select,
					R.layout.img_txt_item, pcList);
			img_txt_list.setAdapter(adapter);
		}else {//更新数据
			// The existing adapter keeps its rows; addList takes the parsed page, and
			// notifyDataSetChanged redraws the list.
			adapter.addList(pcList);
			adapter.notifyDataSetChanged();
		}

	}

	//刷新定制
	private void onLoad() {
		// Until a refresh has saved a time, the default text is shown.
		SharedPreferences sp = getSharedPreferences("p_h", Context.MODE_PRIVATE);
		String refreshTime = sp.getString("time", "刚刚");
		// Both stops are called whatever the gesture was, so one method ends either the header or
		// the footer animation.
		img_txt_list.stopRefresh();
		img_txt_list.stopLoadMore();
		img_txt_list.setRefreshTime(refreshTime);
	}
	// 刷新查询，继承XListViewListener
	@Override
	public void onRefresh() {
		SharedPreferences sp = getSharedPreferences("p_h", Context.MODE_PRIVATE);
		sp.edit().putString("time", Utils.getSystemTime()).commit(); //默认刷新时间数据
		requestFirst = FIRST; //当前是刷新界面
		// After the 2000 ms delay, onLoad runs right after the task is started, not when its reply
		// arrives.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() { //延迟过程

				if (ParamGlobal.netConnect) {
					// 再请求数据
					try {
						if(requestBoolean == false){ //没有请求
							// 加载刷新数据
							requestLoadData();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(PicHottestActivity.this, "亲，请连接网络后再尝试！",
							Toast.LENGTH_LONG).show();

				}
				onLoad();//刷新处理
			}
		}, 2000);
	}
	// 加载更多的查询，继承XListViewListener
	@Override
	public void onLoadMore() {
		// A value of 0 selects the load-more branch when the task builds its body.
		requestFirst = 0; //当前为上拉加载数据
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (ParamGlobal.netConnect) {
					// 再请求数据
					try {
						if(requestBoolean == false){//没有进行请求
							// 加载更多数据
							requestLoadData();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(PicHottestActivity.this, "亲，请连接网络后再尝试！",
							Toast.LENGTH_LONG).show();
				}
				onLoad();//加载
			}
		}, 2000);
	}

	//异步任务： JSON
	class LoadDataTask extends AsyncTask<URL, Void, String>{
		@Override
		protected String doInBackground(URL... params) {

			//服务端获取： 输入流
			JSONObject object = new JSONObject();
			try {
				object.put("uid", LoginModel.uid);//用户Id
				object.put("channel_id", ParamGlobal.channel_pic); //栏目ID
				object.put("channel_kind", 2);//频道Id

				// Refresh sends the bid of the item in the first visible row (the header is row 0)
				// with up_down 0. Load more sends the last item's bid with up_down 1. An empty or
				// null list sends bid 0 in both cases.
				if(requestFirst == FIRST){//刷新
					if(list != null && list.size() != 0){
						object.put("bid", list.get(Math.max(firstPosition - 1, 0)).getBid());//热门刷新，从设置的第一个数组项去参数去请求
					}else{
						object.put("bid", 0);
					}
					object.put("up_down", 0);//上拉标识为1，刷新标识为0
				}else if(requestFirst == 0){// loadmore加载更多
					if(list != null && list.size() != 0){
						object.put("bid", list.get(list.size()-1).getBid()); //热门，下一屏则从最后一个Item的bid请求去下一屏数据
					}else{
						object.put("bid", 0);
					}
					object.put("up_down", 1);//上拉标识为1，刷新标识为0
				}
				// Always 0, whatever the gesture.
				object.put("create_timestamp",0);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpPost httpPost = new HttpPost(params[0].toString()); //创建HtttpPost
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");//设置发送参数的编码格式
			try {
				// The body is the whole URL-encoded JSON text, not a key=value pair. If encoding
				// fails, the POST is sent without a body.
				String json = URLEncoder.encode(object.toString(), "UTF-8");//编码
				StringEntity entity = new StringEntity(json);//定义Stringentity
				entity.setContentType("application/json");//设置JSON格式
				httpPost.setEntity(entity);//设置参数

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			HttpClient hc = new DefaultHttpClient();//获取HttpClient
			// Lines are joined without separators. A non-200 status or an I/O failure leaves "",
			// which onPostExecute treats as "no new data".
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
				// Runs on success and on failure, releasing the client's connections every time.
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

			temp = result;//保存最新结果，可否给二级界面使用
			requestBoolean = false;//请求下一个结果
			// A non-empty result is parsed and shown, either in a new adapter or appended to the
			// existing one; list then holds every row shown, and is written to the cache file.
			if(!result.equals("")){//有数据返回
				//解析JSON
				list = AnalysisJSON.getContents(result);//解析

				setListData(list); //设置XListView
				list = adapter.getList();
				bufferStore.write(list);//缓存本地数据
			}else{
				// The same message is placed at the top for a refresh and at the bottom for a
				// load-more, near the gesture that asked.
				if(requestFirst == FIRST){
					CustomToast.initToast(getApplicationContext(), "暂无更新数据", Gravity.TOP | Gravity.FILL_HORIZONTAL);
				}else{
					CustomToast.initToast(getApplicationContext(), "暂无更新数据", Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
				}
				dataProgressBar.setVisibility(View.GONE);//暂无更新数据

			}

		}

		@Override
		protected void onPreExecute() {
			// Set on the UI thread and cleared in onPostExecute, so requests never overlap
			// through the refresh or load-more paths.
			requestBoolean = true; //发送请求，阻断下一个请求
		}

	}

}
