/*
 * Shows the user's saved items in a pull-to-refresh list, loaded from the server a page at a time,
 * and opens a comment screen when a row is tapped. onCreate sets up the list and starts the first
 * load. onRefresh and onLoadMore set requestFirst and, after a delay, call requestLoadData, which
 * runs LoadDataTask. The task builds a JSON body anchored on a bid taken from list and posts it
 * off the UI thread. onPostExecute then parses the reply and hands it to setListData.
 * requestFirst, firstPosition and list are set on the UI thread and read by the background step.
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

public class MySaveActivity extends Activity implements
		XListView.IXListViewListener {
	ImageButton backButton;
	ProgressBar progressBar;

	private XListView saveList;
	private Handler mHandler;
	MyArraryAdapter adapter;
	private static Boolean requestBoolean = false;
	/**
	 * Besides choosing the request kind, this value picks which bid doInBackground sends and
	 * whether up_down is 0 or 1, and it places the empty-reply toast at the top or the bottom.
	 */
	private int requestFirst = 0; // 1下拉刷新，0加载更多
	private int lastVisiblePosition = 0, lastVisiblePositionY = 0;// 看ListView是否滚动到了底部
	/**
	 * Read by doInBackground as firstPosition - 1 for the refresh anchor, the same one-row offset
	 * the item-click handler uses between list positions and list indices.
	 */
	private int firstPosition = 0;

	/**
	 * Null until the first non-empty reply; after that it is the adapter's full list, not just the
	 * latest page.
	 */
	List<Content> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_save_layout);

		backButton = (ImageButton) findViewById(R.id.save_back_btn);

		progressBar = (ProgressBar) findViewById(R.id.save_data_progress);
		saveList = (XListView) findViewById(R.id.save_list);
		progressBar.setVisibility(View.VISIBLE);
		saveList.setPullLoadEnable(true);

		saveList.setAdapter(adapter);
		saveList.setXListViewListener(this);
		mHandler = new Handler();
		// Only this first load checks Utils.isNetworkConnected; later loads check
		// ParamGlobal.netConnect instead.
		if (Utils.isNetworkConnected(getApplicationContext())) {
			try {
				requestLoadData();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		} else {
			progressBar.setVisibility(View.GONE);
			Toast.makeText(MySaveActivity.this, "亲，请连接网络后再尝试！",
					Toast.LENGTH_LONG).show();
		}

		// 条目点击，进入评论界面
		saveList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is skipped, so tapping position 3 opens list.get(2).
				if (list != null && list.size() > 0 && position >= 1) {
					Content itemContent = list.get(position - 1);
					Intent comIntent = new Intent(MySaveActivity.this,
							CommentActivity.class);
					comIntent.putExtra("content", itemContent);
					comIntent.putExtra("type", 0);
					MySaveActivity.this.startActivity(comIntent);
					ParamGlobal.enter_comment_view = 1;
				}
			}
		});

		saveList.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					int y = 0;
					// On idle with the last row visible, the remembered position and the on-screen
					// Y of the last child tell a first arrival at the bottom apart from a repeat.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						View v = view.getChildAt(view.getChildCount() - 1);
						int[] location = new int[2];
						v.getLocationOnScreen(location);
						y = location[1];
						// A first arrival stores both values and returns early, skipping the reset
						// below; every other idle state clears them and records firstPosition.
						if (view.getLastVisiblePosition() != lastVisiblePosition && lastVisiblePositionY != y) {
							// 第一次拖至底部
							lastVisiblePosition = view.getLastVisiblePosition();
							lastVisiblePositionY = y;
							return;
						} else if (view.getLastVisiblePosition() == lastVisiblePosition) {
							// 第二次拖至底部
						}
					}
					lastVisiblePosition = 0;
					lastVisiblePositionY = 0;
					firstPosition = view.getFirstVisiblePosition();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// firstPosition is updated here only at the top, so a refresh after scrolling to
				// the top anchors on list.get(0).
				if (firstVisibleItem == 0) {
					firstPosition = firstVisibleItem;
				}
			}
		});
	}

	public void on_ClickView(View v) {
		if (v.getId() == R.id.save_back_btn) {
			MySaveActivity.this.finish();
		}
	}

	/**
	 * 
	 * 请求网络获取数据
	 * 
	 * @throws MalformedURLException
	 */
	private void requestLoadData() throws MalformedURLException {
		// A MalformedURLException is not caught here; it goes back to the callers, which print it.
		URL url = new URL(ParamGlobal.SERVER_ADDRESSString
				+ ParamGlobal.GET_COLLECT_BLOG);
		LoadDataTask loadDataTask = new LoadDataTask();
		loadDataTask.execute(url);
	}

	/**
	 * The first successful page creates the adapter and attaches it to the list; later pages are
	 * appended through addList. The progress bar is hidden in both cases.
	 */
	private void setListData(List<Content> list) {
		progressBar.setVisibility(View.GONE);
		if (adapter == null) {
			adapter = new MyArraryAdapter(this, 0, R.layout.img_txt_item, list);
			saveList.setAdapter(adapter);
		} else {
			adapter.addList(list);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Called right after requestLoadData returns, so the header and footer spinners stop before
	 * the reply arrives.
	 */
	private void onLoad() {
		saveList.stopRefresh();
		saveList.stopLoadMore();
		saveList.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		requestFirst = 1;
		// The request starts only after a 2000 ms delay, and only if ParamGlobal.netConnect is set.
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
					Toast.makeText(MySaveActivity.this, "亲，请连接网络后再尝试！",
							Toast.LENGTH_LONG).show();
				}
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// Load-more uses the same 2000 ms delay and the same checks as onRefresh, differing only
		// in requestFirst.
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
					Toast.makeText(MySaveActivity.this, "亲，请连接网络后再尝试！",
							Toast.LENGTH_LONG).show();
				}
				onLoad();
			}

		}, 2000);
	}

	class LoadDataTask extends AsyncTask<URL, Void, String> {

		@Override
		protected void onPreExecute() {
			// requestBoolean is static, so it is shared by every instance of this activity. It is
			// set here on the UI thread and cleared in onPostExecute. While it is true, onRefresh
			// and onLoadMore start no new request.
			requestBoolean = true; // 设置正在请求标志位
		}

		@Override
		protected String doInBackground(URL... params) {
			// 提交参数（JSON格式）
			JSONObject jobject = new JSONObject();
			try {
				jobject.put("uid", LoginModel.uid);
				// Example: a refresh with firstPosition 3 sends list.get(2)'s bid with up_down 0,
				// and a load-more with 20 rows sends list.get(19)'s bid with up_down 1. With an
				// empty list, either sends bid 0, and firstPosition 0 gives Math.max(-1, 0) = 0.
				if (requestFirst == 1) {
					if (list == null || list.size() == 0) {
						jobject.put("bid", 0);
					} else {
						jobject.put("bid", list.get(Math.max(firstPosition - 1, 0)).getBid());
					}
					jobject.put("up_down", 0);
				} else if (requestFirst == 0) {
					if (list == null || list.size() == 0) {
						jobject.put("bid", 0);
					} else {
						jobject.put("bid", list.get(list.size() - 1).getBid());
					}
					jobject.put("up_down", 1);
				}
				jobject.put("cid", 0);
				jobject.put("order_type", 1);
				jobject.put("create_timestamp", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			HttpPost httpPost = new HttpPost(params[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			try {
				// The JSON text is URL-encoded as UTF-8 and sent as the body. If encoding throws,
				// the request goes out with no entity.
				String _jobject = URLEncoder.encode(jobject.toString(), "UTF-8");
				StringEntity entity = new StringEntity(_jobject);
				entity.setContentType("application/json");
				httpPost.setEntity(entity);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			HttpClient httpClient = new DefaultHttpClient();
			String result = "";
			try {
				HttpResponse response = httpClient.execute(httpPost);
				// Only status 200 returns a body, with its lines joined without newlines; any
				// other status, or any exception, ends with "".
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = response.getEntity();
					InputStream inputStream = httpEntity.getContent();
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(inputStream));
					String line = "";
					while ((line = rd.readLine()) != null) {
						result += line;
					}
					inputStream.close();
					rd.close();
					return result;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				result = "";
			} catch (IOException e) {
				e.printStackTrace();
				result = "";
			} finally {
				// Runs on every path, including the early return, so each request's client is shut
				// down.
				httpClient.getConnectionManager().shutdown();
			}

			return result;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			requestBoolean = false; // 关闭正在请求标志位
			// An empty result covers both a non-200 reply and a network failure, and the same
			// toast is shown for both.
			if (!result.equals("")) {
				// setListData appends the parsed page to the adapter, and list is then its list,
				// so later bid anchors and item clicks use indices of the rows shown.
				list = AnalysisJSON.getContents(result);
				setListData(list);
				list = adapter.getList();
			} else {
				if(requestFirst == 1){
					CustomToast.initToast(getApplicationContext(), "暂无更新数据", Gravity.TOP | Gravity.FILL_HORIZONTAL);
				}else{
					CustomToast.initToast(getApplicationContext(), "暂无更新数据", Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
				}
				progressBar.setVisibility(View.GONE);
			}
		}
	}
}
