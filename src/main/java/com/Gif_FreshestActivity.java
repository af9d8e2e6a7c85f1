/*
 * Shows a pull-to-refresh list of content rows for the gif channel. On start it fills the list
 * from a cache file on external storage if that file has rows, and otherwise POSTs a JSON request
 * through LoadDataTask. Pull-down sets requestFirst to 1 and pull-up sets it to 0, and
 * doInBackground reads that flag to choose the bid and direction it sends. onPostExecute parses
 * the reply with AnalysisJSON, hands it to the adapter through setListData and writes the
 * adapter's full list back to the cache. Scroll callbacks and mmHandler keep requestBid and
 * firstPosition current, and tapping a row opens CommentActivity with that row.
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

public class Gif_FreshestActivity extends Activity implements XListView.IXListViewListener {
	/**
	 * The same value goes to the adapter and to CommentActivity as the "type" extra.
	 */
	private final static int request_select = 31;
	private static Boolean requestBoolean = false;
	private XListView img_txt_list;
	/**
	 * Static, so it carries over between instances. mmHandler resets it to 0 at the top and sets
	 * it to the last item's bid at the bottom.
	 */
	private static Long requestBid = 0L;
	public static String temp;
	MyArraryAdapter adapter;
	ProgressBar dataProgressBar;
	private ArrayList<String> items = new ArrayList<String>();
	private Handler mHandler;
	/**
	 * Backs item clicks and request bids. After each successful load it is replaced by
	 * adapter.getList(), so it then holds every row shown.
	 */
	List<Content> list;
	List<Content> newList;
	List<Map<String, Object>> lm;

	private BufferStore bufferStore;
	private String path;
	LinearLayout ly;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置默认视图
		setContentView(R.layout.main);

		// 刷新ui控件初始化
		img_txt_list = (XListView) findViewById(R.id.img_txt_list);
		dataProgressBar = (ProgressBar) findViewById(R.id.data_progress);
		dataProgressBar.setVisibility(View.VISIBLE);

		CustomToast.destroyToast();
		// Read in onCreate and rewritten after each successful load.
		path = Environment.getExternalStorageDirectory() + "/data/json31.txt";
		bufferStore = new BufferStore(path);
		// 从存贮文件中读取数据
		if (ParamGlobal.haveSD && bufferStore.read().size() > 0) {
			list = bufferStore.read();
			dataProgressBar.setVisibility(View.GONE);
			adapter = new MyArraryAdapter(Gif_FreshestActivity.this,
					request_select, R.layout.img_txt_item, list);
		} else {// 请求网络新数据
			// With no cache and no network, adapter stays null, so the list gets a null adapter
			// below until a later pull fills it.
			if (ParamGlobal.netConnect) {
				try {
					// Asynchronous, so adapter is still null when setAdapter runs below.
					// setListData installs the adapter when the response arrives.
					requestLoadData();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				// 显示网络请求未能接连，
			} else {
				dataProgressBar.setVisibility(View.GONE);
				Toast.makeText(Gif_FreshestActivity.this, "亲，请连接网络后再尝试！",
						Toast.LENGTH_LONG).show();
			}

		}
		img_txt_list.setPullLoadEnable(true);
		img_txt_list.setAdapter(adapter);
		img_txt_list.setXListViewListener(Gif_FreshestActivity.this);
		mHandler = new Handler();
		// 设置条目的事件
		img_txt_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (list != null && list.size() > 0) {
					// Position 0 is the header row, so it is ignored and position p maps to list
					// index p - 1.
					if (position >= 1) {
						// 点击的条目内容
						Content itemContent = list.get(position - 1);
						Intent comIntent = new Intent(
								Gif_FreshestActivity.this, CommentActivity.class);
						// 传递点击的内容项
						comIntent.putExtra("content", itemContent);
						// 设置操作类型
						comIntent.putExtra("type", request_select);
						startActivity(comIntent);
						ParamGlobal.enter_comment_view = 1;
					}
				}
			}

		});
		// 进行滚动区域的监听
		img_txt_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// At the bottom, the first idle stop records the last position and its
					// on-screen Y and then returns. For example, a first stop at position 20 with
					// Y 800 stores that pair. A second stop at position 20 falls through, takes
					// the last item's bid and then clears the pair.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						int positionY = 0;
						View child = view.getChildAt(view.getChildCount() - 1);
						int[] location = new int[2];
						child.getLocationOnScreen(location);
						positionY = location[1];
						// 当新的底部和旧的底部不在同一个位置时，将新的底部保存
						if (view.getLastVisiblePosition() != lastVisiblePosition
								&& lastVisiblePositionY != positionY) {
							lastVisiblePosition = view
									.getLastVisiblePosition();
							lastVisiblePositionY = positionY;
							return;
						} else if (view.getLastVisiblePosition() == lastVisiblePosition) {
						}
						if (list != null && list.size() > 0) {
							requestBid = list.get(list.size() - 1).getBid();
						}
					}
					// 初始化赋值
					lastVisiblePosition = 0;
					lastVisiblePositionY = 0;
					firstPosition = view.getFirstVisiblePosition();
				}
			}

			// 滚动到顶部或底部时更新请求位置
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 当拉到第一个的时候重置请求位置
				if (firstVisibleItem == 0) {
					// Sent on every scroll callback while the top row is visible. mmHandler
					// handles it afterwards on the UI thread.
					Message msg = Message.obtain();
					msg.what = FIRST;
					mmHandler.sendMessage(msg);
					firstPosition = firstVisibleItem;
				}
				// 到底部之后
				if ((visibleItemCount + firstVisibleItem) == totalItemCount) {
					Message msg = Message.obtain();
					msg.what = BOTTOM;
					mmHandler.sendMessage(msg);
				}
			}
		});
	}

	// 创建内容请求url对象、内部类对象，开始执行任务
	private void requestLoadData() throws MalformedURLException {
		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString
				+ ParamGlobal.GET_CHANNEL);
		LoadDataTask loadDataTask = new LoadDataTask();
		loadDataTask.execute(requestUrl);
	}

	/**
	 * ui更新关闭等待框
	 * */

	private void setListData(List<Content> list) {
		dataProgressBar.setVisibility(View.GONE);
		// The first successful load creates the adapter with the parsed list. Later loads go
		// through addList and notifyDataSetChanged.
		if (adapter == null) {
			adapter = new MyArraryAdapter(Gif_FreshestActivity.this,
					request_select, R.layout.img_txt_item, list);
			img_txt_list.setAdapter(adapter);
		} else {
			adapter.addList(list);
			adapter.notifyDataSetChanged();
		}
	}

	/** 收集上拉、下拉最后加载的一项 */
	private int lastVisiblePosition = 0, lastVisiblePositionY = 0;;
	/** 最初加载时的开始位置 */
	private int firstPosition = 0;
	/** 请求类型：下拉刷新1、上拉加载0 */
	private int requestFirst = 0;
	private final int FIRST = 1;
	private final int BOTTOM = 2;
	// 设置异步处理
	private Handler mmHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FIRST:
				// 重置为加载最新数据
				requestBid = 0L;
				break;
			case BOTTOM:
				if (list != null && list.size() > 0) {
					requestBid = list.get(list.size() - 1).getBid();
				}
			}
		};
	};

	/**
	 * Runs 2 s after a pull whether or not the request has finished, so the indicators stop on
	 * that timer rather than on the response. The time shown is the one onRefresh saved, or 刚刚
	 * before any refresh.
	 */
	private void onLoad() {
		SharedPreferences preferences = getSharedPreferences("g_f",
				Context.MODE_PRIVATE);
		String time = preferences.getString("time", "刚刚");
		img_txt_list.stopRefresh();
		img_txt_list.stopLoadMore();
		img_txt_list.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		// 保存刷新时间
		final SharedPreferences preferences = getSharedPreferences("g_f",
				Context.MODE_PRIVATE);
		// Saved before the request starts, so onLoad shows this pull's time even when the pull
		// brings no data.
		preferences.edit().putString("time", Utils.getSystemTime()).commit();
		// doInBackground reads this to choose bid and up_down. It is set even when a request is
		// already running and no new one is started.
		requestFirst = 1;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (ParamGlobal.netConnect) {
					try {
						// 没有正在进行的请求时才发起请求
						if (!requestBoolean) {
							requestLoadData();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(Gif_FreshestActivity.this, "亲，请连接网络后再尝试！",
							Toast.LENGTH_LONG).show();
				}

				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// Mirrors onRefresh, but it saves no time and selects the last-item bid with up_down 1.
		requestFirst = 0;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (ParamGlobal.netConnect) {
					try {
						// 没有正在进行的请求时才发起请求
						if (!requestBoolean) {
							requestLoadData();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(Gif_FreshestActivity.this, "亲，请连接网络后再尝试！",
							Toast.LENGTH_LONG).show();
				}

				onLoad();
			}
		}, 2000);
	}

	/**
	 * 内容请求内部类
	 * */
	class LoadDataTask extends AsyncTask<URL, Void, String> {
		@Override
		protected void onPreExecute() {
			// Set before the POST, on the UI thread, and cleared only in onPostExecute, so
			// onRefresh and onLoadMore skip starting a second request while one is running. It is
			// static and shared by every instance of this activity.
			requestBoolean = true;
		}

		@Override
		protected String doInBackground(URL... arg0) {
			JSONObject json = new JSONObject();
			try {
				// 请求参数
				json.put("uid", LoginModel.uid);
				json.put("channel_id", ParamGlobal.channel_gif);
				json.put("channel_kind", 1);
				// Refresh (1) sends the bid of the item at firstPosition with up_down 0. Load-more
				// (0) sends the bid of the last item with up_down 1. An empty or null list sends
				// bid 0 in both cases.
				if (requestFirst == 1) {
					// 如果列表从来没有加载过，第一个内容肯定为0
					if (list != null && list.size() != 0) {
						// firstPosition is 0 after reaching the top, or the first visible position
						// from the last idle scroll; row 0 of the list view is the header.
						json.put("bid", list.get(Math.max(firstPosition - 1, 0)).getBid());
					} else {
						json.put("bid", 0);
					}
					json.put("up_down", 0);
				} else if (requestFirst == 0) {
					// 如果列表从来没有加载过，最后一个内容肯定为0
					if (list != null && list.size() != 0) {
						json.put("bid", list.get(list.size() - 1).getBid());
					} else {
						json.put("bid", 0);
					}
					json.put("up_down", 1);
				}
				json.put("create_timestamp", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Uses only the first URL; requestLoadData passes exactly one.
			HttpPost httpPost = new HttpPost(arg0[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			try {
				// The JSON text is URL-encoded as UTF-8 and sent as the body. After a
				// JSONException above, whatever fields were already put are still sent.
				String jsonString = URLEncoder.encode(
						json.toString(), "UTF-8");

				StringEntity se = new StringEntity(jsonString);
				se.setContentType("application/json");
				httpPost.setEntity(se);
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}

			// A new client is created for each request and shut down in finally, so its
			// connections close on success and on failure.
			HttpClient httpClient = new DefaultHttpClient();
			String pageInfo = "";
			try {
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// Any non-200 status leaves pageInfo empty, and onPostExecute reports that as no
				// new data. readLine strips line breaks, so the lines are joined without them.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = httpResponse.getEntity();
					InputStream inputStream = entity.getContent();
					BufferedReader in = new BufferedReader(
							new InputStreamReader(inputStream));
					String line = "";
					while ((line = in.readLine()) != null) {
						pageInfo += line;
					}
					inputStream.close();
					in.close();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				pageInfo = "";
			} catch (IOException e) {
				e.printStackTrace();
				pageInfo = "";
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

			return pageInfo;

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			temp = result;
			// Cleared before the result is checked, so an empty or failed response still lets the
			// next pull start a request.
			requestBoolean = false;
			if (!result.equals("")) {
				// When an adapter already exists, setListData appends the parsed page to it
				// through addList; list then holds every row shown.
				list = AnalysisJSON.getContents(result);
				setListData(list);
				// list now refers to the adapter's full list, which is what gets cached and what
				// clicks and bids index.
				list = adapter.getList();
				bufferStore.write(list);
			} else {
				// An empty result comes from a non-200 status, a network error or an empty body.
				// The toast sits at the top for a refresh and at the bottom for load-more.
				if (requestFirst == 1) {
					CustomToast.initToast(getApplicationContext(), "暂无更新数据",
							Gravity.TOP | Gravity.FILL_HORIZONTAL);
				} else {
					CustomToast.initToast(getApplicationContext(), "暂无更新数据",
							Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
				}
				dataProgressBar.setVisibility(View.GONE);
			}

		}

	}

}
