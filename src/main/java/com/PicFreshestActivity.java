/*
 * Shows a pull-to-refresh list of Content items for one channel, loaded from a JSON cache file on
 * external storage when it has entries and otherwise from the server. Pull-down and pull-up on the
 * XListView each schedule a delayed request through LoadDataTask. The task posts a JSON body with
 * a bid cursor and an up_down direction, then parses the reply, hands it to the adapter and
 * rewrites the cache. The list field, firstPosition and requestFirst are shared between the UI
 * callbacks and the task and decide which bid is sent.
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

public class PicFreshestActivity extends Activity implements XListView.IXListViewListener {
	List<Content> list;
	MyArraryAdapter adapter;
	ProgressBar dataProgressBar;
	private BufferStore bufferStore;
	private String path;// sd卡路径
	private XListView img_txt_list;
	private Handler mHandler;
	/**
	 * Passed to the adapter and sent as the "type" extra to CommentActivity.
	 */
	private static final int request_select = 21;
	private ArrayList<String> items = new ArrayList<String>();
	public static String temp;
	LinearLayout ly;
	List<Map<String, Object>> lm;
	/**
	 * Static, so both flags are shared by every instance of this activity and outlive a recreated
	 * one.
	 */
	private static Boolean requestBoolean = false;
	private static Long requestBid = 0L;
	/**
	 * Position and screen y of the last item, as recorded at the previous idle stop at the bottom;
	 * reset to 0 after the stop that follows it.
	 */
	private int lastVisiblePosition = 0;
	private int lastVisiblePositionY = 0;
	private int firstPosition = 0;
	private final int FIRST = 1;
	private final int BOTTOM = 2;
	/**
	 * Set to FIRST by a pull-down and to 0 by a pull-up; the task reads it to pick the bid and
	 * up_down values and where to place its toast.
	 */
	private int requestFirst = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		img_txt_list = (XListView) findViewById(R.id.img_txt_list);
		dataProgressBar = (ProgressBar) findViewById(R.id.data_progress);
		dataProgressBar.setVisibility(View.VISIBLE);
		CustomToast.destroyToast();  //  销毁已有的吐司

		path=Environment.getExternalStorageDirectory()  //    取得sd卡存储路径
				+"/data/json21.txt";
		bufferStore=new BufferStore(path);  //   获得缓存对象
		// The cache is used only when an SD card is present and read() returns entries.
		if (ParamGlobal.haveSD&&bufferStore.read().size() > 0) {
			list=bufferStore.read();
			dataProgressBar.setVisibility(View.GONE);
			// On the network path the adapter stays null here, so the setAdapter call below gets
			// null until setListData builds and sets an adapter.
			adapter=new MyArraryAdapter(this, request_select, R.layout.img_txt_item, list);
		}
		else
		{
		if (ParamGlobal.netConnect) {
			// 刚开始上来去数据
			try {
				requestLoadData();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		else
		{
			dataProgressBar.setVisibility(View.GONE);
			Toast.makeText(this, "亲，请连接网络后再尝试！", Toast.LENGTH_LONG).show();
		}
		}

		img_txt_list.setPullLoadEnable(true);  //  设置listView能够上拉加载更多
		img_txt_list.setAdapter(adapter);
		img_txt_list.setXListViewListener(this);
		mHandler = new Handler(); //    设置hand
		
		//	listView  item点击
		img_txt_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			

			@SuppressWarnings("unused")
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				if (list!=null&&list.size() > 0) {
					// Index 0 of list maps to position 1, so position 0 is skipped and the rest
					// are shifted down by one.
					if (position >=1)
					{
				Content itemContent=list.get(position-1);
				// 创建intent对象
				Intent comIntent = new Intent( PicFreshestActivity.this, CommentActivity.class);
				// 传递对象到下一个Activity
				comIntent.putExtra("content",itemContent);
				comIntent.putExtra("type", request_select);
				// 启动下一个Activity
				startActivity(comIntent);
				ParamGlobal.enter_comment_view = 1;
				}
				}
			}
		});

		// 用户下拉上拉更据某种条件控制某种效果
		img_txt_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) { // 不滚动时的状态

					// The first idle stop on the last item only records its position and y and
					// returns. A second stop at the same position falls through and records the
					// last bid. Example: a stop at 10 with y=500 is recorded; the next stop at 10
					// stores the bid and then resets both values to 0.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {// 滚动到了最后一项

						View v = view.getChildAt(view.getChildCount() - 1);
						int[] location = new int[2];
						v.getLocationOnScreen(location);// 获取在整个屏幕内的绝对坐标
						int y = location[1];

						if (view.getLastVisiblePosition() != lastVisiblePosition
								&& lastVisiblePositionY != y) {
							lastVisiblePosition = view
									.getLastVisiblePosition();
							lastVisiblePositionY = y;
							return;
						} else if (view.getLastVisiblePosition() == lastVisiblePosition) {
						}
						// 记录最后一项的bid
						if (list!=null&&list.size() > 0) {
							requestBid = list.get(list.size() - 1).getBid();
						}

					}
					lastVisiblePosition = 0;
					lastVisiblePositionY = 0;

					// Updated on every idle stop; the refresh request uses it to choose its bid.
					firstPosition = view.getFirstVisiblePosition();// 获取加载数据后第一项的索引

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 滚动时一直回调，直到停止滚动时才停止回调。单击时回调一次。
				if (firstVisibleItem == 0 ) {
					Message msg=Message.obtain();
					msg.what=FIRST;
					mmHandler.sendMessage(msg);
					
					firstPosition = firstVisibleItem;// 获取第一项的索引

				}
				// 当滚动到最后一行
				if (visibleItemCount + firstVisibleItem == totalItemCount ) {
					Message msg=Message.obtain();
					msg.what=BOTTOM;
					mmHandler.sendMessage(msg);

				}
			}

		});

	}
	
	/**
	 * Created when the activity is constructed, so its messages are handled on the thread that
	 * built the activity.
	 */
	private Handler mmHandler=new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
					super.handleMessage(msg);	
					switch (msg.what) {
					case FIRST:
						//更新第一个bid为0
						requestBid=0L;
						break;
					case BOTTOM:
						// 取得list中的ID值
						if (list!=null&&list.size() > 0) {
							requestBid = list.get(list.size() - 1).getBid();
						}

						break;
						default:
						break;
					}
		};
	};
	
	/**
	 * 发送请求获取数据
	 * @throws MalformedURLException
	 */
	private void requestLoadData() throws MalformedURLException {
		// The URL is built from the two global constants; a malformed result throws, and every
		// caller catches the exception and only logs it.
		URL requestUrl = new URL(
				ParamGlobal.SERVER_ADDRESSString + ParamGlobal.GET_CHANNEL);
		 LoadDataTask loadDataTask = new LoadDataTask();
		 loadDataTask.execute(requestUrl);
		}

	/**
	 * 请求数据后绑定数据
	 * @param list
	 */
	 private void setListData(List<Content> list) {
		dataProgressBar.setVisibility(View.GONE);
		// The first successful load creates and sets the adapter; later loads pass their items to
		// addList and then refresh the view.
		if (adapter==null) {
			adapter=new MyArraryAdapter(this, request_select, R.layout.img_txt_item, list);
			img_txt_list.setAdapter(adapter);
		}
		else
		{
			adapter.addList(list);
			adapter.notifyDataSetChanged();
		}
		}
	
	// 每次下拉或者上拉加载后都要执行此方法
	private void onLoad() {
		SharedPreferences preferences = getSharedPreferences("p_f", Context.MODE_PRIVATE);
		// Reads the time stored by onRefresh; "刚刚" is shown until a refresh has stored one.
		String timeString = preferences.getString("time", "刚刚");
		img_txt_list.stopRefresh();//刷新停止获取数据
		img_txt_list.stopLoadMore();//加载停止获取数据
		img_txt_list.setRefreshTime(timeString);
	}


	/**
	 * 下拉刷新监听
	 */
	@Override
	public void onRefresh() {
		// 更改时间为最近时间
		SharedPreferences preferences =getSharedPreferences("p_f",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The time is stored before the request runs, so it changes even when the request fails or
		// is skipped.
		editor.putString("time", Utils.getSystemTime()).commit();
		// 发送请求去获取数据
		requestFirst = FIRST;
		// After the 2000 ms delay, requestBoolean is checked again, so a load started in the
		// meantime makes this one skip. onLoad runs in every case, which ends the refresh and
		// load-more indicators.
		mHandler.postDelayed(new Runnable() {

			@SuppressWarnings("unused")
			@Override
			public void run() {
				if (ParamGlobal.netConnect) {
					try {
						if (!requestBoolean) {
							requestLoadData();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				
				} else {
					Toast.makeText(PicFreshestActivity.this, "亲，请连接网络后再尝试！",
							Toast.LENGTH_LONG).show();
				}
				onLoad();
			}
		}, 2000);
	}

	/**
	 * 上拉加载监听
	 */
	@Override
	public void onLoadMore() {
		requestFirst = 0;
		mHandler.postDelayed(new Runnable() {

			@SuppressWarnings("unused")
			@Override
			public void run() {
				if (ParamGlobal.netConnect) {
					try {
						if (!requestBoolean) {
							requestLoadData();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(PicFreshestActivity.this, "亲，请连接网络后再尝试！",
							Toast.LENGTH_LONG).show();
				}
				onLoad();
			}
		}, 2000);
	}
	
	
	// 数据加载任务
	class LoadDataTask extends AsyncTask<URL, Void, String> {
		protected void onPreExecute() {
			// This flag is set here, on the UI thread, and cleared only in onPostExecute.
			// onRefresh and onLoadMore skip the request while it is set, so only one load runs at
			// a time. The flag is static, so it is shared across instances.
			requestBoolean = true;
		}

		protected String doInBackground(URL... params) {
			// 发送请求列表
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("uid", LoginModel.uid);
				jsonObject.put("channel_id", ParamGlobal.channel_pic);
				jsonObject.put("channel_kind", 1);
				// Refresh uses the bid of the item just above firstPosition, clamped at index 0.
				// Example: firstPosition 3 sends list.get(2), and 0 sends list.get(0). With no
				// items the bid is 0.
				if (requestFirst==FIRST) {
					if (list==null||list.size()==0) {
						jsonObject.put("bid", 0);
					}
					else
					{
					jsonObject.put("bid", list.get(Math.max(firstPosition - 1, 0)).getBid());
					}
					jsonObject.put("up_down", 0);	
				}
				else if (requestFirst==0)
				{
					if (list==null||list.size()==0) {
						jsonObject.put("bid", 0);
					}
					else
					{
					// Load-more uses the bid of the last loaded item as its cursor, with up_down
					// 1.
					jsonObject.put("bid", list.get(list.size() - 1).getBid());
					}
					jsonObject.put("up_down", 1);
				}
				jsonObject.put("create_timestamp", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			HttpPost httppost = new HttpPost(params[0].toString());
			httppost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			try {
				// The whole JSON text is URL-encoded as UTF-8 and sent as the raw request body.
				String str = URLEncoder.encode(jsonObject.toString(), "UTF-8");
				StringEntity entity = new StringEntity(str);
				entity.setContentType("application/json");
				httppost.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpClient client = new DefaultHttpClient();
			String str = "";
			try {
				HttpResponse response = client.execute(httppost);
				// A non-200 status leaves str empty, which onPostExecute treats the same as a
				// failed request.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					BufferedReader bReader = new BufferedReader(
							new InputStreamReader(inputStream));
					String s = "";
					// readLine drops line breaks, so the lines are joined with no separator.
					while ((s = bReader.readLine()) != null) {
						str += s;
					}
					inputStream.close();
					bReader.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				str = "";
			} catch (IOException e) {
				e.printStackTrace();
				str = "";
			} finally {
				// The client is shut down after every request, whether it succeeded or failed.
				client.getConnectionManager().shutdown();
			}
			return str;
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(String json) {
			temp = json;
			requestBoolean = false;
			// An empty string covers failures, non-200 replies and empty bodies; each of these
			// only shows a toast and hides the progress bar.
			if (!json.equals("")) {
				// 从服务器取得数据
				list = AnalysisJSON.getContents(json);
				setListData(list);
				list = adapter.getList();
				bufferStore.write(list);
			}	
			else
			{

				// The toast appears at the top for a pull-down and at the bottom for a pull-up.
				if (requestFirst==FIRST) {
					CustomToast.initToast(getApplicationContext(), "暂无更新数据", Gravity.TOP | Gravity.FILL_HORIZONTAL);
				}
				else
				{
					CustomToast.initToast(getApplicationContext(), "暂无更新数据", Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
				}
				dataProgressBar.setVisibility(View.GONE);
			}

		}
	}

}
