/*
 * Lists the posts of the user whose uid is in LoginModel in a pull-to-refresh XListView. An
 * AsyncTask posts a URL-encoded JSON body to the blog history endpoint and parses the reply into
 * Content rows. requestFirst picks the direction: a refresh anchors on the row at firstPosition
 * and sends up_down 0, and a load more anchors on the last row and sends up_down 1. The scroll
 * listener keeps firstPosition current, and requestBoolean stops a second request while one is
 * running. Pull gestures wait 2 s before requesting, and tapping a row opens CommentActivity with
 * that Content.
 */
package secondActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import arrayAdapter.MyArraryAdapter;

import com.AnalysisJSON;
import com.CommentActivity;
import com.Content;
import com.jalsavan.imgtxt.R;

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

import xlist.XListView;
import xlist.XListView.IXListViewListener;

public class MyPublishActivity extends Activity implements
		IXListViewListener {

	ImageButton backButton;
	ProgressBar progressBar;
	private XListView publishList;
	List<Content> list;
	/**
	 * Static, so every instance shares it; true from onPreExecute to onPostExecute of a
	 * LoadDataTask.
	 */
	private static Boolean requestBoolean = false;

	MyArraryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_publish_layout);
		backButton = (ImageButton) findViewById(R.id.publish_back_btn);
		progressBar = (ProgressBar) findViewById(R.id.publish_data_progress);
		publishList = (XListView) findViewById(R.id.publish_list);

		progressBar.setVisibility(View.VISIBLE);
		publishList.setPullLoadEnable(true);
		// adapter is still null here; setListData sets the real adapter after the first non-empty
		// reply.
		publishList.setAdapter(adapter);

		publishList.setXListViewListener(this);
		mHandler = new Handler();

		if (Utils.isNetworkConnected(getApplicationContext())) {
			try {
				requestLoadData();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		} else {
			progressBar.setVisibility(View.GONE);
			Toast.makeText(this, "亲，请连接网络后再尝试！", Toast.LENGTH_LONG).show();
		}

		publishList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Position 0 is the list header, so a tap on the first post gives arg2 1 and list
				// index 0.
				if (list != null && list.size() > 0 && arg2 >= 1) {
					Content itemContent = list.get(arg2 - 1);
					Intent comIntent = new Intent(MyPublishActivity.this,
							CommentActivity.class);
					comIntent.putExtra("content", itemContent);
					comIntent.putExtra("type", 0);
					startActivity(comIntent);
					ParamGlobal.enter_comment_view = 1;
				}
			}
		});

		publishList.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				switch (scrollState) {
				// 当不滚动时
				case OnScrollListener.SCROLL_STATE_IDLE:
					// 判断滚动到底部
					if (view.getLastVisiblePosition() == view.getCount() - 1) {

						// The bottom row's on-screen y, compared with the one recorded at the last
						// idle stop.
						View v = view.getChildAt(view.getChildCount() - 1);

						int[] location = new int[2];
						v.getLocationOnScreen(location);// 获取在整个屏幕内的绝对坐标

						int y = location[1];

						// A stop at a new bottom position and a new y records both and returns,
						// leaving firstPosition unchanged; other stops fall through to the reset.
						if (view.getLastVisiblePosition() != lastVisiblePosition
								&& lastVisiblePositionY != y) {
							lastVisiblePosition = view.getLastVisiblePosition();
							lastVisiblePositionY = y;
							return;
						} else if (view.getLastVisiblePosition() == lastVisiblePosition) {

						}

					}
					// firstPosition, less the header row, becomes the refresh anchor index into list.
					lastVisiblePosition = 0;
					lastVisiblePositionY = 0;
					firstPosition = view.getFirstVisiblePosition();
					break;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Scrolling back to the top resets firstPosition to 0, so a refresh anchors on the
				// first row.
				if (firstVisibleItem == 0) {
					firstPosition = firstVisibleItem;
				}
			}
		});
	}

	public void on_ClickView(View arg0) {
		if (arg0.getId() == R.id.publish_back_btn) {
			this.finish();
		}
	}

	/**
	 * 1 means refresh (up_down 0, anchored at firstPosition); 0 means load more (up_down 1,
	 * anchored at the last item).
	 */
	private int requestFirst = 0;

	/**
	 * The URL joins two ParamGlobal strings; only a malformed result throws.
	 */
	private void requestLoadData() throws MalformedURLException {

		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString
				+ ParamGlobal.GET_BLOG_HISTORY);

		LoadDataTask loadDataTask = new LoadDataTask();
		loadDataTask.execute(requestUrl);
	}

	class LoadDataTask extends AsyncTask<URL, Void, String> {

		@Override
		protected void onPreExecute() {
			// Set on the UI thread before the work starts, and cleared in onPostExecute.
			requestBoolean = true;
		}

		@Override
		protected String doInBackground(URL... arg0) {
			JSONObject object = new JSONObject();

			String jsonText = "";
			try {
				object.put("uid", LoginModel.uid);
				if (requestFirst == 1) {
					if (list != null && list.size() != 0) {
						// Math.max maps the header position to the first row: firstPosition 0 or 1
						// both use index 0, and 5 uses index 4.
						object.put("bid",
								list.get(Math.max(firstPosition - 1, 0)).getBid());
					} else {
						// With no rows yet, bid 0 is sent for either direction.
						object.put("bid", 0);
					}
					object.put("up_down", 0);
				} else if (requestFirst == 0) {
					if (list != null && list.size() != 0) {
						object.put("bid", list.get(list.size() - 1).getBid());
					} else {
						object.put("bid", 0);
					}
					object.put("up_down", 1);
				}
				object.put("cid", 0);
				object.put("order_type", 1);
				object.put("create_timestamp", 0);
			} catch (JSONException e) {
				// A JSON failure is only printed, and the request goes out with whatever fields
				// were already put.
				e.printStackTrace();
			}

			HttpPost httpPost = new HttpPost(arg0[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			StringEntity he;
			try {
				// The JSON text is URL-encoded and sent as the raw body, so "{" becomes "%7B" and
				// a double quote becomes "%22".
				String jsonString = URLEncoder.encode(object.toString(), "UTF-8");
				he = new StringEntity(jsonString);
				he.setContentType("application/json");
				httpPost.setEntity(he);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			HttpClient hc = new DefaultHttpClient();

			try {
				HttpResponse ht = hc.execute(httpPost);
				// Only a 200 reply is read, with its lines joined without separators; any other
				// status leaves jsonText empty, which onPostExecute treats as no data.
				if (ht.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity het = ht.getEntity();
					InputStream is = het.getContent();
					// 当服务器返回响应成功的时候，读取返回内容
					BufferedReader br = new BufferedReader(new InputStreamReader(
							is));
					String readLine = null;
					while ((readLine = br.readLine()) != null) {
						jsonText += readLine;
					}
					is.close();
					br.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// Network failures also end in an empty result, not an exception.
				jsonText = "";
			} catch (IOException e) {
				e.printStackTrace();
				jsonText = "";
			} finally {
				// The client's connections are shut down whether the request succeeded or failed.
				hc.getConnectionManager().shutdown();
			}

			return jsonText;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first, so the next pull can request even when this reply is empty.
			requestBoolean = false;
			if (!result.equals("")) {
				// The adapter keeps every page, and list is its list, so clicks and bid anchors
				// index into the rows shown.
				list = AnalysisJSON.getContents(result);
				setListData(list);
				list = adapter.getList();
			} else {
				// The empty-data toast appears at the top for a refresh and at the bottom for a
				// load more.
				if (requestFirst == 1) {
					CustomToast.initToast(getApplicationContext(), "暂无更新数据",
							Gravity.TOP | Gravity.FILL_HORIZONTAL);
				} else {
					CustomToast.initToast(getApplicationContext(), "暂无更新数据",
							Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
				}
				progressBar.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * The first non-empty reply creates the adapter with that page; later replies go through
	 * addList and a redraw.
	 */
	private void setListData(List<Content> dataList) {
		progressBar.setVisibility(View.GONE);
		if (adapter == null) {
			adapter = new MyArraryAdapter(this, 0, R.layout.img_txt_item,
					dataList);
			publishList.setAdapter(adapter);
		} else {
			adapter.addList(dataList);
			adapter.notifyDataSetChanged();
		}

	}

	private Handler mHandler;
	private int lastVisiblePosition = 0;
	private int lastVisiblePositionY = 0;
	private int firstPosition = 0;

	/**
	 * Stops both the header and the footer indicators and updates the refresh label.
	 */
	private void onLoad() {
		publishList.stopRefresh();
		publishList.stopLoadMore();
		publishList.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// requestFirst is read later in doInBackground, so the last pull gesture made within the 2
		// s delay decides the direction.
		requestFirst = 1;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (ParamGlobal.netConnect) {
					try {
						// A request already running is skipped, but onLoad still stops the
						// indicator.
						if (!requestBoolean) {
							requestLoadData();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(MyPublishActivity.this, "亲，请连接网络后再尝试！",
							Toast.LENGTH_LONG).show();
				}
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// Selects the load-more branch, anchored on the last row with up_down 1.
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
				} else {
					Toast.makeText(MyPublishActivity.this, "亲，请连接网络后再尝试！",
							Toast.LENGTH_LONG).show();
				}
				onLoad();
			}
		}, 2000);
	}

}
