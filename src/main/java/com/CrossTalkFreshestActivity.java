/*
 * Shows a pull-to-refresh list of items for the cross-talk channel, filling it from a cache file
 * on external storage or from the server. Pulling down sets requestFirst to 1 and pulling up sets
 * it to 0. After a two-second delay, either one starts LoadDataTask, unless the static
 * requestBoolean shows a request is already running. The task posts a JSON body whose bid cursor
 * and up_down direction come from requestFirst and the current list. It returns the raw response
 * text. On success the parsed items go into the adapter, and the adapter's whole list becomes the
 * list field and is written back to the cache file.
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import xlist.XListView.IXListViewListener;

public class CrossTalkFreshestActivity extends Activity implements
		IXListViewListener {
	/**
	 * Passed to the adapter as the channel marker; the same number, 11, is sent to the comment
	 * screen as "type".
	 */
	private static final int request_select = 11;// 标记区分频道，（请求网络数据时使用）
	private XListView img_txt_list;// 下拉刷新
	MyArraryAdapter adapter;
	List<Map<String, Object>> lm;
	private BufferStore bufferStore;// 读取Sd卡中的内容
	private String path;// sd卡中路径
	private ArrayList<String> items = new ArrayList<String>();// 集合
	List<Content> list, newList;// 结构
	private Handler mHandler;// 线程刷新
	/**
	 * Static, so the in-flight guard is shared by every instance of this activity.
	 */
	private static Boolean requestBoolean = false;// 判别是否有请求正在执行
	private int lastVisiblePosition = 0, lastVisiblePositionY = 0;// 定位
	LinearLayout ly;// 下拉加载进度条布局
	ProgressBar dataProgressBar;// 进度条，首次进入
	private int firstPosition = 0;// 记录第一个可见的Item的位置
	private final int FIRST = 1;// 列表滑到顶部时的消息
	private final int BOTTOM = 2;// 列表滑到底部时的消息
	public static String temp;
	private static Long requestBid = 0l;
	/**
	 * Set to 1 by onRefresh and to 0 by onLoadMore, then read in doInBackground to choose the
	 * cursor and direction.
	 */
	private int requestFirst = 0;// 判断下滑，0是下滑，1是上滑更新
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		img_txt_list = (XListView) findViewById(R.id.img_txt_list);
		dataProgressBar = (ProgressBar) findViewById(R.id.data_progress);
		dataProgressBar.setVisibility(View.VISIBLE);
		CustomToast.destroyToast();
		path = Environment.getExternalStorageDirectory()
				+ "/data/json11.txt";
		bufferStore = new BufferStore(path);
		// A non-empty cache is shown at once. If the cache is empty and there is no network, the
		// adapter stays null until a later load succeeds.
		if (ParamGlobal.haveSD && bufferStore.read().size() > 0) {
			list = bufferStore.read();
			dataProgressBar.setVisibility(View.GONE);
			adapter = new MyArraryAdapter(CrossTalkFreshestActivity.this, request_select,
					R.layout.img_txt_item, list);
		} else {
			if (ParamGlobal.netConnect) {
				try {
					requestLoadData();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			} else {
				dataProgressBar.setVisibility(View.GONE);
				Toast.makeText(this, "亲，请连接网络后再尝试！", Toast.LENGTH_LONG).show();
			}
		}
		img_txt_list.setPullLoadEnable(true);
		img_txt_list.setAdapter(adapter);
		img_txt_list.setXListViewListener(this);
		mHandler = new Handler();
		img_txt_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// List positions are offset by one from list indexes, so tapping position 3 opens
				// item 2, and position 0 opens nothing.
				if (list != null && list.size() > 0 && arg2 >= 1) {
					Content itemContent = list.get(arg2 - 1);
					Intent comIntent = new Intent(CrossTalkFreshestActivity.this,
							CommentActivity.class);
					comIntent.putExtra("content", itemContent);
					comIntent.putExtra("type", 11);
					startActivity(comIntent);
					ParamGlobal.enter_comment_view = 1;
				}
			}
		});
		// 向下滑动监听
		img_txt_list.setOnScrollListener(new OnScrollListener() {
			// 手指滑动改变状态
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops at the last item, a new bottom position only records its
				// index and screen y and returns. A second stop at the same place sets requestBid
				// to the last item's bid. The trackers are then cleared and the first visible
				// position is saved.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						View v = view.getChildAt(view.getChildCount()-1);
						int[] location = new int[2];
						v.getLocationOnScreen(location);
						int y = location[1];
						if ((view.getLastVisiblePosition() != lastVisiblePosition)
								&& (lastVisiblePositionY != y)) {
							lastVisiblePosition = view
									.getLastVisiblePosition();
							lastVisiblePositionY = y;
							return;
						} else if (view.getLastVisiblePosition() == lastVisiblePosition) {
						}
						if (list != null && list.size() > 0) {
							requestBid = list.get(list.size() - 1).getBid();
						}
					}
					lastVisiblePosition = 0;
					lastVisiblePositionY = 0;
					firstPosition = view.getFirstVisiblePosition();
				}
			}

			// 此方法可以检测当前的第一条数据的位置
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Reaching the top posts FIRST, which resets requestBid to 0; reaching the bottom
				// posts BOTTOM.
				if (firstVisibleItem == 0) {
					Message msg = Message.obtain();
					msg.what = FIRST;
					mmHandler.sendMessage(msg);
					firstPosition = firstVisibleItem;
				}
				if (visibleItemCount + firstVisibleItem == totalItemCount) {
					Message msg = Message.obtain();
					msg.what = BOTTOM;
					mmHandler.sendMessage(msg);
				}
			}
		});
	}

	// 请求网络数据
	private void requestLoadData() throws MalformedURLException {
		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString
				+ ParamGlobal.GET_CHANNEL);
		LoadDataTask loadDataTask = new LoadDataTask();
		loadDataTask.execute(requestUrl);
	}

	// 关联adapter
	private void setListData(List<Content> dataList) {
		dataProgressBar.setVisibility(View.GONE);
		// The first successful load creates and attaches the adapter. Later loads append the new
		// items after the existing ones and redraw.
		if (adapter == null) {
			adapter = new MyArraryAdapter(CrossTalkFreshestActivity.this, request_select,
					R.layout.img_txt_item, dataList);
			img_txt_list.setAdapter(adapter);
		} else {
			adapter.addList(dataList);
			adapter.notifyDataSetChanged();
		}
	}

	// 刷新的方法
	private void onLoad() {
		// Shows the last time saved by onRefresh, or "刚刚" if none has been saved yet.
		SharedPreferences timePreferences = getSharedPreferences("c_f", Context.MODE_PRIVATE);
		String currentTime = timePreferences.getString("time", "刚刚");
		img_txt_list.stopRefresh();
		img_txt_list.stopLoadMore();
		img_txt_list.setRefreshTime(currentTime);
	}

	private final Handler mmHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FIRST:
				requestBid = 0l;
				break;
			case BOTTOM:
				// Moves the cursor to the bid of the last loaded item; an empty or null list
				// leaves it unchanged.
				if (list != null && list.size() > 0) {
					requestBid = list.get(list.size() - 1).getBid();
				}
				break;
			}
		};
	};

	@Override
	public void onRefresh() {
		SharedPreferences timePreferences = getSharedPreferences("c_f", Context.MODE_PRIVATE);
		timePreferences.edit().putString("time", Utils.getSystemTime())
				.commit();
		requestFirst = 1;
		// onLoad runs right after the task is started, not after it finishes, so the refresh
		// indicator stops before the data arrives.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 检测网络
				if (ParamGlobal.netConnect) {
					try {
						// Skips the request when another one is still running.
						if (requestBoolean == false) {
							requestLoadData();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(CrossTalkFreshestActivity.this, "亲，请连接网络后再尝试！",
							Toast.LENGTH_LONG).show();
				}
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		requestFirst = 0;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (ParamGlobal.netConnect) {
					try {
						if (requestBoolean == false) {
							requestLoadData();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(CrossTalkFreshestActivity.this, "亲，请连接网络后再尝试！",
							Toast.LENGTH_LONG).show();
				}
				onLoad();
			}
		}, 2000);
	}

	/**
	 * 请求网络的操作
	 * 
	 * */
	class LoadDataTask extends AsyncTask<URL, Void, String> {
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work starts, which sets the guard before
			// any new request can check it.
			requestBoolean = true;
		}

		@Override
		protected String doInBackground(URL... arg0) {
			JSONObject object = new JSONObject();
			try {
				object.put("uid", LoginModel.uid);
				object.put("channel_id", ParamGlobal.channel_cross_talk);
				object.put("channel_kind", 1);
				// A refresh sends the bid of the item just above the first visible one, clamped to
				// index 0, with up_down 0. For example, firstPosition 0 or 1 both give index 0,
				// and 5 gives index 4. Loading more sends the last item's bid with up_down 1. An
				// empty list sends bid 0 either way.
				if (requestFirst == 1) {
					if (list == null || list.size() == 0) {
						object.put("bid", 0);
					} else {
						object.put("bid", list.get(Math.max(firstPosition - 1, 0)).getBid());
					}
					object.put("up_down", 0);
				} else if (requestFirst == 0) {
					if (list == null || list.size() == 0) {
						object.put("bid", 0);
					} else {
						object.put("bid", list.get(list.size() - 1).getBid());
					}
					object.put("up_down", 1);
				}
				object.put("create_timestamp", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Stays empty on a non-200 status or an exception, and onPostExecute treats an empty
			// result as "no new data".
			String result = "";
			HttpPost httpPost = new HttpPost(arg0[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			try {
				// The body is the JSON text URL-encoded as UTF-8 and sent as a plain string
				// entity.
				String json = java.net.URLEncoder.encode(object.toString(),
						"UTF-8");
				StringEntity he = new StringEntity(json);
				he.setContentType("application/json");
				httpPost.setEntity(he);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpClient hc = new DefaultHttpClient();
			try {
				HttpResponse ht = hc.execute(httpPost);
				if (ht.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity het = ht.getEntity();
					InputStream is = het.getContent();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is));
					String lines = "";
					// Lines are joined without separators, so any line breaks in the response are
					// lost.
					for (String s = br.readLine(); s != null; s = br.readLine()) {
						lines = lines + s;
					}
					is.close();
					br.close();
					result = lines;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The connection manager is shut down whether the request succeeded or threw.
				hc.getConnectionManager().shutdown();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			temp = result;
			requestBoolean = false;
			if (!result.equals("")) {
				// 处理请求数据
				list = AnalysisJSON.getContents(result);
				setListData(list);
				// The list is reassigned to the adapter's full list so that click indexes, bid
				// cursors and the cache all cover every loaded item, not just this page.
				list = adapter.getList();
				// 存入到本地
				bufferStore.write(list);
			} else {
				// The "no new data" toast appears at the top after a refresh and at the bottom
				// after loading more.
				if(requestFirst == 1){
					CustomToast.initToast(getApplicationContext(), "暂无更新数据", Gravity.TOP | Gravity.FILL_HORIZONTAL);
				}else{
					CustomToast.initToast(getApplicationContext(), "暂无更新数据", Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
				}
				dataProgressBar.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
