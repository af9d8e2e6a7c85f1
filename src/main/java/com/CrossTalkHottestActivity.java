/*
 * Shows a channel's content items in a pull-to-refresh list, filled first from a JSON cache file
 * on external storage when it has rows, and otherwise from a server POST. onRefresh and onLoadMore
 * wait two seconds, start LoadDataTask unless one is already running, then stop the list's refresh
 * and load indicators. LoadDataTask builds a JSON body whose bid and up_down depend on
 * requestFirst (1 for refresh, 0 for more) and posts it. On a non-empty reply it parses the items
 * and passes them to setListData, which creates or appends to the adapter. The adapter's full list
 * is then written back to the cache. Scroll callbacks track the first visible position and update
 * requestBid through mmHandler.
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
 * 最热 列表
 */

public class CrossTalkHottestActivity extends Activity implements
XListView.IXListViewListener {
  /**
   * Holds the last raw reply string passed to onPostExecute, including null or empty.
   */
  public static String temp;
  /**
   * Set true in onPreExecute and false in onPostExecute; refresh and load-more start no new task
   * while it is true. Being static, it is shared by every instance of this activity.
   */
  private  static   Boolean requestBoolean=false;//标识正在请求标志	
  /**
   * Passed both to the adapter and to CommentActivity as the "type" extra.
   */
  private static final int request_select=12;// 网络请求标识
  /**
   * Reset to 0 when the list reaches the top, and set to the last row's bid at the bottom.
   */
  private   static Long requestBid=0L;//请求 服务器 要用到的  bid 
  MyArraryAdapter adapter;
	private XListView img_txt_list;
	
	private Handler mHandler;
	
	private BufferStore bufferStore;
	private String path;
	List<Map<String, Object>> lm;
	private ArrayList<String> items = new ArrayList<String>();
	ProgressBar dataProgressBar;// 数据加载 进度条
	/**
	 * Last visible position and its screen y from an idle stop at the bottom; reset to 0 after
	 * every idle stop that does not return early.
	 */
	private int lastVisiblePosition = 0, lastVisiblePositionY = 0;
	 /**
	  * The refresh request uses this to pick which row's bid to send.
	  */
	 private int firstPosition=0;  //记录 第一个item 的 位置 
	List<Content> list,newList;
	LinearLayout ly;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		img_txt_list = (XListView) findViewById(R.id.img_txt_list);
		dataProgressBar= (ProgressBar) findViewById(R.id.data_progress);
		dataProgressBar.setVisibility(View.VISIBLE);
		
		CustomToast.destroyToast();
		
	  path=Environment.getExternalStorageDirectory()+"/data/json12.txt";
    bufferStore=new BufferStore(path);
    // Cached rows are shown at once without a network request; the progress bar is hidden because
    // no task will hide it.
    if (ParamGlobal.haveSD&&bufferStore.read().size() > 0) {
    	list=bufferStore.read();
    	dataProgressBar.setVisibility(View.GONE);
    	adapter = new MyArraryAdapter(CrossTalkHottestActivity.this,
    			request_select, R.layout.img_txt_item, list);
    	 			
		} else{

			// Reads the global connectivity flag; no request is made while it is false.
			if (ParamGlobal.netConnect) {
	    		try {
	    			requestLoadData();
	    		} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
	    		
	  
				} else {
					dataProgressBar.setVisibility(View.GONE);
					Toast.makeText(CrossTalkHottestActivity.this, "亲，请连接网络后再尝试！",
							Toast.LENGTH_LONG).show();
				}
				

		
		} 


		
		

		img_txt_list.setPullLoadEnable(true);
		// When data comes from the network the adapter is still null here; setListData creates it
		// and attaches it once the task finishes.
		img_txt_list.setAdapter(adapter);
		img_txt_list.setXListViewListener(this);
		mHandler = new Handler();

		img_txt_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if ( list != null &&list.size() > 0) {
					// Positions are offset by one, so position 1 opens list index 0 and position 0
					// opens nothing.
					if (position>=1) {
						
						
					
					Content itemContent = list.get(position-1);
				
					Intent comIntent = new Intent(CrossTalkHottestActivity.this,
							CommentActivity.class);
					comIntent.putExtra("content", itemContent);
					comIntent.putExtra("type", request_select);
					
					
					startActivity(comIntent);
					
					// Set after the comment screen has been launched.
					ParamGlobal.enter_comment_view=1;
					}
				}

			}

			
		});


		img_txt_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
		
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				
		

				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				  if (view.getLastVisiblePosition() == view.getCount() - 1) {// 判断是否滚动到底部
						View v = view.getChildAt(view
								.getChildCount() - 1);
						int[] location = new int[2];
						v.getLocationOnScreen(location);// 获取在当前窗口内的绝对坐标
						int y = location[1];
						// Example: with the stored values at 0 and 0, a first idle stop at last
						// position 20, y 800 stores 20 and 800 and returns, skipping the reset
						// below. A later stop at position 20 falls through, records the bid and
						// resets both values.
						if((view.getLastVisiblePosition()!=lastVisiblePosition)&&lastVisiblePositionY != y){//第一次拖动ListView
							lastVisiblePosition = view.getLastVisiblePosition();
							lastVisiblePositionY = y;
							return;
						}else if(view.getLastVisiblePosition() == lastVisiblePosition){
							if(lastVisiblePositionY == y){
								
							}
						}
						   
						
			       // 记录 最后一项 的 bid
							if (list != null
									&&list.size() > 0) {
								requestBid = list.get(
										list.size() - 1)
										.getBid();
								
							}

					} 
			
					lastVisiblePosition = 0;
					lastVisiblePositionY = 0;
					// Not updated when the branch above returns early.
					firstPosition=view.getFirstVisiblePosition();
					break;
				}
				
			
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
	            // onScroll fires many times during one scroll, so FIRST may be sent repeatedly
	            // while row 0 stays visible.
	            if (firstVisibleItem == 0) {
					
					Message msg = Message.obtain();
					msg.what = FIRST;
					mmHandler.sendMessage(msg);
					firstPosition=firstVisibleItem;
				} 
			
			
					// Example: first 15 plus 6 visible equals a total of 21, so the last row is
					// visible and BOTTOM is sent.
					if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
						Message msg = Message.obtain();
						msg.what =BOTTOM;
						mmHandler.sendMessage(msg);
				}
				
			
			
			}
		});
	

	}

	/**
	 * Message codes sent from onScroll to mmHandler.
	 */
	private final int FIRST=1,BOTTOM=2;
	/**
	 * 1 after onRefresh and 0 after onLoadMore; doInBackground reads it to choose bid and up_down,
	 * and onPostExecute reads it to choose where the toast appears.
	 */
	private int requestFirst=0;
	//1判断刷新，0判断更多--Handler 修正请求  bid 值
	private Handler mmHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FIRST:
				requestBid=0L;//刷新时，再刷新之前，重置 bid值
			
				break;
			case BOTTOM:
				//底部，更多请求时，bid值
				if (list != null&&list.size()>0) {
					requestBid=list.get(list.size()-1).getBid();
				}
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * Throws MalformedURLException if the joined address is not a valid URL; the task runs off the
	 * UI thread.
	 */
	private void requestLoadData() throws MalformedURLException {
		
		
		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString
				+ ParamGlobal.GET_CHANNEL);
     
	 LoadDataTask		 loadDataTask = new LoadDataTask();
				loadDataTask.execute(requestUrl);

		
		
	
		
	}


	/**
	 * The first result creates the adapter and attaches it to the list; later results are appended
	 * to the existing adapter and the view is redrawn.
	 */
	private void setListData(List<Content> dataList) {
		dataProgressBar.setVisibility(View.GONE);
		
		if (adapter == null) {
			adapter = new MyArraryAdapter(CrossTalkHottestActivity.this,
					request_select, R.layout.img_txt_item, dataList);
			img_txt_list.setAdapter(adapter);
		} else {
			
			adapter.addList(dataList);
			adapter.notifyDataSetChanged();

		} 
		
	}

	private void onLoad() {

	  // Same preference file and key that onRefresh writes; before any refresh the default label
	  // is shown.
	  SharedPreferences sharedPreferences = getSharedPreferences("c_h", Context.MODE_PRIVATE);// 存放　刷新时间
	  String time = sharedPreferences.getString("time", "刚刚");
 		img_txt_list.stopRefresh();
		img_txt_list.stopLoadMore();
		img_txt_list.setRefreshTime(time);
	
	}

	@Override
	public void onRefresh() {
	
		
		//存入 刷新时间
		SharedPreferences sharedPreferences = getSharedPreferences("c_h", Context.MODE_PRIVATE);//存放　刷新时间
		// Saved before the request starts, so the header shows this refresh's time whether or not
		// it succeeds.
		sharedPreferences.edit()
				.putString("time", Utils.getSystemTime()).commit();
	
	
	// Set immediately, before the delay, so the task started later sees the refresh mode.
	requestFirst=1;
	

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
			
					Toast.makeText(CrossTalkHottestActivity.this, "亲，请连接网络后再尝试！",
							Toast.LENGTH_LONG).show();
				}

						// Runs right after the task is started, not when it finishes, so the
						// indicators stop before the data arrives.
						onLoad();
			

			}
		}, 2000);

	}

	@Override
	public void onLoadMore() {
		// Marks the next request as a load-more.
		requestFirst=0;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {


				
		        // 请求数据
								if (ParamGlobal.netConnect) {

									try {
										if (!requestBoolean) {
											requestLoadData();
										}
										
									} catch (MalformedURLException e) {
										e.printStackTrace();
									}
									

								} else {
							
									Toast.makeText(CrossTalkHottestActivity.this,
											"亲，请连接网络后再尝试！", Toast.LENGTH_LONG).show();
								}
				
			
				onLoad();

			}

		}, 2000);
	}
	

	
	class LoadDataTask extends AsyncTask<URL, Void, String> {
		

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the flag is set before any other
			// delayed runnable can check it.
			requestBoolean=true;//正在请求
		}

		

		@Override
		protected String doInBackground(URL... params) {
      JSONObject	channelJson = new JSONObject();
  		try {
  			
  			channelJson.put("uid", LoginModel.uid);
  			channelJson.put("channel_id", ParamGlobal.channel_cross_talk);
  			channelJson.put("channel_kind", 2);
  		
  			
  			
  			if(requestFirst==1){
  				//刷新
  				if (list!=null&&	list.size()!=0) {
  					// Refresh sends the bid of the row before the first visible one. Example:
  					// firstPosition 5 uses index 4; firstPosition 0 is clamped to index 0.
  					channelJson.put("bid",list.get(Math.max(firstPosition - 1, 0)).getBid());
  					
  				}else{
  					channelJson.put("bid",0);
  				}
  			
				// up_down is 0 for refresh and 1 for load-more.
				channelJson.put("up_down", 0);
				
			
				
  			}else if(requestFirst==0){
  				//更多
  				if (list!=null&&	list.size()!=0) {
  					// Load-more sends the bid of the last row held.
  					channelJson.put("bid",list.get(list.size()-1).getBid());
  					
  				}else{
  					channelJson.put("bid",0);
  				}
				channelJson.put("up_down", 1);
				
      	
  			}
  			channelJson.put("create_timestamp", 0);
  		
  		} catch (JSONException e) {
  			
  			e.printStackTrace();
  		}
  			
  		
  		
  			
  		
  			HttpPost httpRequest = new HttpPost(params[0]
  					.toString());
  			httpRequest.setHeader("Content-Type",
  					"application/x-www-form-urlencoded");

  			try {
  				// The JSON text is URL-encoded as UTF-8 before it is sent as the request body.
  				String jsonString = java.net.URLEncoder.encode(channelJson.toString(),
  						"UTF-8");
  				StringEntity stringEntity = new StringEntity(jsonString);
  				stringEntity.setContentType("application/json");
  				httpRequest.setEntity(stringEntity);
  			} catch (UnsupportedEncodingException e1) {
  				e1.printStackTrace();
  			}
  			// 发送请求
  			HttpClient httpClient = new DefaultHttpClient();
  			HttpResponse httpResponse;

  			// Ends as the joined body on status 200, null on any other status, or empty on an
  			// exception; onPostExecute treats null and empty the same.
  			String strResult = "";
  			try {
  				httpResponse = httpClient.execute(httpRequest);
  				
  				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
  					// 获得响应信息
  					HttpEntity entity = httpResponse.getEntity();
  					// 读取响应数据
  					  
  						InputStream inStream=entity.getContent();		
  						BufferedReader in=new BufferedReader(new InputStreamReader(inStream));		
  						String line=null;
  						while((line=in.readLine())!=null){
  				
  						// Lines are joined without separators.
  						strResult +=line;
  						}
  						inStream.close();	
  						in.close();
  					
  				} else {
  					strResult = null;
  				}
  			} catch (ClientProtocolException e) {
  				
  				strResult = "";
  				e.printStackTrace();
  			} catch (IOException e) {
  				strResult = "";
  				e.printStackTrace();
  			} finally {
  				// Runs on success and on failure, closing the client's connections.
  				httpClient.getConnectionManager().shutdown();
  			}

  			return strResult;
			
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();
			
		}

		@Override
		protected void onPostExecute(String result) {
			
			temp=result;	
			// Cleared before the result is handled, so the next refresh or load-more may start a
			// task.
			requestBoolean=false;
	
			if (result != null && !result.equals("")) {
				
				 // The adapter appends this page; list then holds every row shown, and so does the
				 // cache.
				 list = AnalysisJSON.getContents(result);
				
				setListData(list);  //请求数据 显示
				list = adapter.getList();
				// 写入 缓存
				bufferStore.write(list);
			
				
				
			} else {
				// "No new data" appears at the top after a refresh and at the bottom after a
				// load-more.
				if (requestFirst==1) {
					CustomToast.initToast(getApplicationContext(), "暂无更新数据", Gravity.TOP | Gravity.FILL_HORIZONTAL);
				} else {
					CustomToast.initToast(getApplicationContext(), "暂无更新数据", Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
				}
				
				// Also hides the initial progress bar when the first request returns nothing.
				dataProgressBar.setVisibility(View.GONE);
			}

		}

	}

}
