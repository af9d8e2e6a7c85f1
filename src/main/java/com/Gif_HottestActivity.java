/*
 * An Android screen that shows a pull-to-refresh list of content items for the gif channel. On
 * start it fills the list from a JSON cache file on external storage, or else posts a JSON request
 * to the server through LoadDataTask. Pull-down refresh and load-more each wait two seconds on the
 * main thread and then start a request, unless one is already running. Responses are parsed, added
 * to the adapter and written back to the cache. The scroll listener, the message handler and the
 * task share list, requestFirst, firstPosition and the static requestBoolean and requestBid.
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

public class Gif_HottestActivity extends Activity implements XListView.IXListViewListener{
	MyArraryAdapter adapter;
	List<Content> list;
	public static String temp;
	private ArrayList<String> items = new ArrayList<String>();
	private int lastVisiblePosition = 0;
	private int lastVisiblePositionY = 0;
	private int firstPosition = 0;
	/**
	 * Passed as the adapter's second argument wherever an adapter is built here.
	 */
	private static final int request_select = 32;
	private String path;
	private BufferStore bufferStore;
	ProgressBar dataProgressBar;
	private XListView img_txt_list;
	private Handler mHandler;
	List<Content> newList;
	/**
	 * Message code from onScroll; its value 1 is also what onRefresh stores in requestFirst, so
	 * doInBackground compares requestFirst against it.
	 */
	private final int FIRST = 1;
	private final int BOTTOM = 2;
	/**
	 * 1 after a pull-down refresh and 0 after load-more or on first start. doInBackground reads it
	 * to choose the anchor bid and up_down.
	 */
	private int requestFirst = 0;
	/**
	 * True from onPreExecute until onPostExecute, and the delayed refresh and load-more runnables
	 * check it so only one task runs at a time. Being static, it is shared by every instance of
	 * this activity.
	 */
	private static Boolean requestBoolean = false;
	List<Map<String, Object>> lm;
	private static Long requestBid = 0L;
	LinearLayout ly;
	/**
	 * Runs on the main thread. FIRST (top of the list) sets requestBid to 0. BOTTOM sets it to the
	 * bid of the last loaded item, and only when the list is non-empty.
	 */
	private Handler mmHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FIRST:
				requestBid = 0L;
				break;
			case BOTTOM:
				if (list != null && list.size() > 0) {
					requestBid = list.get(list.size() - 1).getBid();
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		 img_txt_list=(XListView) findViewById(R.id.img_txt_list);	
		 dataProgressBar = (ProgressBar)findViewById(R.id.data_progress);
		dataProgressBar.setVisibility(View.VISIBLE);
		
		CustomToast.destroyToast();

		// Cache file shared by the read here and the write in onPostExecute.
		path = Environment.getExternalStorageDirectory()+"/data/json32.txt";
		bufferStore = new BufferStore(path);
		
		if (ParamGlobal.haveSD) {
			// With a non-empty cache the list is shown at once and no request is made until the
			// user refreshes or loads more.
			if (bufferStore.read().size()>0) {
				list = bufferStore.read();
				dataProgressBar.setVisibility(View.GONE);

				adapter = new MyArraryAdapter(Gif_HottestActivity.this, request_select, R.layout.img_txt_item, list);
			}
			else {
				if (ParamGlobal.netConnect) {
					try {
						requestLoadData();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
				else {
					dataProgressBar.setVisibility(View.GONE);
					Toast.makeText(Gif_HottestActivity.this, "亲，请连接网络后再尝试！",
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else {// no SD card
			if (ParamGlobal.netConnect) {
				try {
					requestLoadData();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			else {
				dataProgressBar.setVisibility(View.GONE);
				Toast.makeText(Gif_HottestActivity.this, "亲，请连接网络后再尝试！",
						Toast.LENGTH_LONG).show();
			}
		}

		img_txt_list.setPullLoadEnable(true);
		// adapter is still null on the network path, so setListData builds it and attaches it when
		// the first response arrives.
		img_txt_list.setAdapter(adapter);
		img_txt_list.setXListViewListener(this);
		mHandler = new Handler();
		img_txt_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position is offset by one: position 1 opens list index 0, and position
				// 0 is ignored.
				if (list != null && list.size() > 0 && position >= 1) {
					Content itemContent = list.get(position - 1);
					Intent comIntent = new Intent(Gif_HottestActivity.this, CommentActivity.class);
					comIntent.putExtra("content", itemContent);
					comIntent.putExtra("type", 32);
					startActivity(comIntent);
					ParamGlobal.enter_comment_view = 1;
				}
			}
		});
		img_txt_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// On reaching the last row, a new last position with a new screen y is only
					// recorded and the method returns. A repeat stop at the bottom goes on to
					// store the last item's bid in requestBid.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						View v = view.getChildAt(view
								.getChildCount() - 1);
						int[] location = new int[2];
						v.getLocationOnScreen(location);
						int y = location[1];
						if (view.getLastVisiblePosition() != lastVisiblePosition
								&& lastVisiblePositionY != y) {
							lastVisiblePosition = view.getLastVisiblePosition();
							lastVisiblePositionY = y;
							return;
						} else if (view.getLastVisiblePosition() == lastVisiblePosition) {

						}
						if (list != null && list.size() > 0) {
							requestBid = list.get(list.size() - 1).getBid();
						}
					}
					// Reached on every idle stop except the early return above, so the next bottom
					// stop counts as new.
					lastVisiblePosition = 0;
					lastVisiblePositionY = 0;
					firstPosition = view.getFirstVisiblePosition();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem == 0) {
					Message msg = Message.obtain();
					msg.what = FIRST;
					mmHandler.sendMessage(msg);
					firstPosition = firstVisibleItem;
				}
				// True whenever every item fits on screen or the last row is visible, so BOTTOM
				// can be sent on each scroll callback.
				if ((visibleItemCount + firstVisibleItem) == totalItemCount) {
					Message msg = Message.obtain();
					msg.what = BOTTOM;
					mmHandler.sendMessage(msg);
				}
			}
		});
	}

	private void requestLoadData() throws MalformedURLException {
		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString + ParamGlobal.GET_CHANNEL);
		LoadDataTask loadDataTask = new LoadDataTask();
		loadDataTask.execute(requestUrl);
	}

	private void setListData(List<Content> dataList) {
		dataProgressBar.setVisibility(View.GONE);
		if (adapter == null) {
			adapter = new MyArraryAdapter(Gif_HottestActivity.this, request_select, R.layout.img_txt_item, dataList);
			img_txt_list.setAdapter(adapter);
		} else {
			adapter.addList(dataList);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Called from the delayed runnables right after a request is started, so the refresh and
	 * load-more indicators stop before the response arrives. The label shows the saved time, or
	 * "just now" if none was saved.
	 */
	private void onLoad() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"g_h", Context.MODE_PRIVATE);
		String result = sharedPreferences.getString("time", "刚刚");
		img_txt_list.stopRefresh();
		img_txt_list.stopLoadMore();
		img_txt_list.setRefreshTime(result);
	}

	@Override
	public void onRefresh() {
		SharedPreferences timePreferences = getSharedPreferences("g_h", Context.MODE_PRIVATE);
		// Saved before the delay, so the onLoad that follows shows this refresh's own time.
		timePreferences.edit().putString("time",Utils.getSystemTime())
				.commit();
		requestFirst = 1;
		// If a task is already running, no new request is made, but onLoad still stops the
		// indicator.
		mHandler.postDelayed(new Runnable() {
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
				}
				else {
					Toast.makeText(Gif_HottestActivity.this, "亲，请连接网络后再尝试！", Toast.LENGTH_LONG).show();
				}
				onLoad();
			}
		}, 2000);//2000
	}

	@Override
	public void onLoadMore() {
		requestFirst = 0;
		mHandler.postDelayed(new Runnable() {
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
				}
				else {
					Toast.makeText(Gif_HottestActivity.this, "亲，请连接网络后再尝试！", Toast.LENGTH_LONG).show();
				}
				onLoad();
			}
		}, 2000);//2000
	}

	class LoadDataTask extends AsyncTask<URL, Void, String> {
		@Override
		protected void onPreExecute() {
			// a request is running until onPostExecute resets this
			requestBoolean = true;
		}
		@Override
		protected String doInBackground(URL... params) {
			JSONObject obj = new JSONObject();
			
			try {
				obj.put("uid", LoginModel.uid);
				obj.put("channel_id", ParamGlobal.channel_gif);
				obj.put("channel_kind", 2);
				// A refresh anchors on the item just above the first visible row, clamped to 0.
				// For example, firstPosition 5 uses index 4 and firstPosition 0 uses index 0, and
				// up_down is 0. Load-more anchors on the last item with up_down 1, and an empty
				// list sends bid 0 either way.
				if (requestFirst == FIRST) {
					if (list == null || list.size() == 0) {
						obj.put("bid", 0);
					}
					else {
						obj.put("bid", list.get(Math.max(firstPosition - 1, 0)).getBid());
					}
					obj.put("up_down", 0);
				}
				else if (requestFirst == 0) {
					if (list == null || list.size() == 0) {
						obj.put("bid", 0);
					}
					else {
						obj.put("bid", list.get(list.size()-1).getBid());
					}
					obj.put("up_down", 1);
				}
				obj.put("create_timestamp", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			HttpPost httpPost = new HttpPost(params[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			try {
				// The JSON text is percent-encoded as UTF-8 and sent as the raw POST body.
				String data = URLEncoder.encode(obj.toString(), "UTF-8");
				StringEntity se = new StringEntity(data);
				se.setContentType("application/json");
				httpPost.setEntity(se);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			HttpClient httpClient = new DefaultHttpClient();

			// Stays empty on a non-200 status or an exception, and onPostExecute treats empty as
			// "no new data".
			String getString = "";
			try {
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = httpResponse.getEntity();
					InputStream inputStream = entity.getContent();
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
					String inputString;
					while ((inputString = bufferedReader.readLine()) != null) {
						// Lines are joined without separators, which is harmless for JSON text.
						getString = getString + inputString;
					}
					inputStream.close();
					bufferedReader.close();
				}
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				getString = "";
			} catch (IOException e) {
				e.printStackTrace();
				getString = "";
			} finally {
				// Runs on success and failure, so each request's client is released.
				httpClient.getConnectionManager().shutdown();
			}
			return getString;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(String result) {
			// The raw response, including an empty one, is kept in a static field that stays
			// readable after the task ends.
			temp = result;
			requestBoolean = false;
			// The "no new data" toast is shown at the top after a refresh and at the bottom after
			// load-more or on first start.
			if (result.equals("")) {
				if (requestFirst == FIRST) {
					CustomToast.initToast(Gif_HottestActivity.this.getApplicationContext(), "暂无更新数据", Gravity.TOP | Gravity.FILL_HORIZONTAL);
				}
				else {
					CustomToast.initToast(Gif_HottestActivity.this.getApplicationContext(), "暂无更新数据", Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
				}
				dataProgressBar.setVisibility(View.GONE);
			} else {
				// An existing adapter appends the parsed page; list then holds every row shown,
				// and the cache file is written with them.
				list = AnalysisJSON.getContents(result);
				// When no adapter exists yet, the parsed page becomes the adapter's data. Either
				// way, list is then reloaded from the adapter before writing.
				setListData(list);
				list = adapter.getList();
				bufferStore.write(list);
			}
		}
	}
	
}
