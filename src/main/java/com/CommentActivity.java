/*
 * Shows one post with its author, title, text, image and vote counts, lists the post's comments,
 * and lets a logged-in user add a comment, vote on the post or collect it. Comments come from a
 * per-post JSON file on external storage when it holds any; otherwise LoadDataTask fetches them
 * from the server. Each non-empty server reply is parsed, added to the list adapter and appended
 * to that file through saveData. A vote goes through LoadFbData, which records the post in the
 * DBHelper table so that later vote clicks send nothing, and writes an updated copy of the post
 * through BufferStore. Pull-to-refresh and load-more both re-run the list request after a delay,
 * and request_UpDown with the scroll positions chooses which comment the server pages from.
 */
package com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import arrayAdapter.ComentArraryAdapter;
import arrayAdapter.MyArraryAdapter;

import com.jalsavan.imgtxt.R;
import com.tencent.stat.StatService;

import dataObj.BufferStore;
import dataObj.CommentContent;
import dataObj.CommentDBHelper;
import dataObj.DBHelper;

import getBitmap.AsyncImageLoader;
import getBitmap.ImageLoader;

import global.ParamGlobal;
import global.SettingUtils;
import global.Utils;
import global.mySelectDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jsonToListmap.JsonUtils;

import login.LoginActivity;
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

import secondActivity.LookGifActivity;
import secondActivity.LookPicActivity;

import share.ShareActivity;

import xlist.XListView;

/**
 *@class_desc  评论界面
 */
public class CommentActivity extends Activity implements XListView.IXListViewListener,AbsListView.OnScrollListener,mySelectDialog.DialogListener {
	/**
	 * Comment list; this activity is registered as its refresh and load-more listener in onCreate.
	 */
	private XListView list;
	/**
	 * Used only to delay refresh and load-more requests by 2000 ms on the UI thread.
	 */
	private Handler mHandler;
	
	
	ImageButton backButton,sendButton;
	Button comment_btn;
	
	/** 被评论的帖子 */
	Content currentContent;
	/**
	 * The "type" extra. It names the category file json<type>.txt used by bufferStore and is
	 * passed to MyArraryAdapter after a vote.
	 */
	int request_select;
	/**
	 * Rebuilt after each successful vote, holding just the updated copy of the post.
	 */
	List<Content> assContents;
	MyArraryAdapter myArraryAdapter;
	
	/**
	 * Null until the first comments arrive. setListData and setCommentData create it once and only
	 * append to it after that.
	 */
	ComentArraryAdapter adapter;
	/**
	 * Replaced by getAssetsData with the file contents, or by the first server batch while adapter
	 * is still null. It is the list handed to the adapter's constructor, and its size is used as
	 * the comment count and as the next floor number.
	 */
	List<CommentContent> listComment = new ArrayList<CommentContent>();
	/** 文件存储 */
	private String path;
	/** 数据库对象 */
	static DBHelper help;
	/**
	 * Cursor from help.rawQuery, shared with closeDb, which closes it together with help.
	 */
	private Cursor c;
	/** 存文件的，用于点赞、点踩和评论后更新帖子 */
	private BufferStore bufferStore;
	
	/** 被评论的博文 */
	private Long request_bid = 0L;
	/** 判断点击事件  正在拉第一条  正在拉最后一条 */
	private int firstPosition = 0,lastPosition = 0,request_UpDown = 0;
	
	/**
	 * Request body for a vote, rebuilt in onClick_Event before LoadFbData copies it.
	 */
	JSONObject objectFB;
	/** 点赞的标记  1.点赞 -1.点踩 */
	private int voteFlag;
	/** 评论输入框的内容 */
	private String inputStr = "";
	/** 收藏之后的提示 */
	private boolean textSuccess = false;
	/** 显示图片*/
	AsyncImageLoader loader;
	public ImageLoader imageLoader;
	
	
	/** 没有评论的提示*/
	LinearLayout noCommentTipLinearLayout;
	
	/** 评论输入对话框*/
	private mySelectDialog selectDialog;
	/**
	 * Stores the cid and favourite count of each comment in the first loaded batch.
	 */
	private CommentDBHelper commentDBHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.comment_layout);

		help = new DBHelper(this);
		commentDBHelper = new CommentDBHelper(getApplicationContext());
		
		list = (XListView) findViewById(R.id.list_comment);
		list.setXListViewListener(this);
		// Enables the load-more footer, so onLoadMore can be triggered.
		list.setPullLoadEnable(true);
		mHandler = new Handler();

		sendButton = (ImageButton)findViewById(R.id.send_btn);
		backButton = (ImageButton)findViewById(R.id.back_btn);
		comment_btn = (Button) findViewById(R.id.comment_button);
		noCommentTipLinearLayout = (LinearLayout) findViewById(R.id.no_comment_tip);
		
		// This anonymous listener, not the activity's own onScroll, is attached to the list, so
		// scrolling only records positions and starts no request.
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// firstPosition is written only when the top row is visible, and then always with
				// 0.
				if(firstVisibleItem == 0)
				{
					firstPosition = firstVisibleItem;
				}
				
				// True when the last row is on screen, e.g. firstVisibleItem 6 + 4 visible == 10
				// total sets lastPosition to 10.
				if(visibleItemCount+firstVisibleItem == totalItemCount)
				{
					lastPosition = totalItemCount;
				}
			}
		});
		
		//接收intent的数据
		Intent intent = this.getIntent();
		// The "content" extra is required, because currentContent is dereferenced a few lines
		// below.
		currentContent = (Content) intent.getSerializableExtra("content");
		request_select = intent.getIntExtra("type", 0);
		//存文件的 用于分类显示
		bufferStore = new BufferStore(
				Environment.getExternalStorageDirectory() + "/data/json"
						+ request_select + ".txt");
		request_bid = currentContent.getBid();
		path = Environment.getExternalStorageDirectory() + "/data/json"+request_bid+".txt";
		
		TextView userTextView = (TextView) findViewById(R.id.userName11);
		userTextView.setText(currentContent.getUserName());

		TextView titleTextView = (TextView) findViewById(R.id.comment_tiezi_title);
		titleTextView.setText(currentContent.getTitle());
		
		ImageButton shareImageButton = (ImageButton) findViewById(R.id.uesr_share_button11);
		shareImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent shareIntent = new Intent();
				shareIntent.setClass(CommentActivity.this, ShareActivity.class);
				shareIntent.putExtra("content", currentContent);
				startActivity(shareIntent);
			}
		});

		//显示评论的内容 
		TextView detailTextView = (TextView) findViewById(R.id.txt11);
		detailTextView.setText(currentContent.getDetails());
		
		final ImageView imageButton = (ImageView) findViewById(R.id.img11);
		//下载图片，缓存到文件
		loader = new AsyncImageLoader(getApplicationContext());
		loader.setCache2File(true);
		loader.setCachedDir(getCacheDir().getAbsolutePath());
		// The image block runs only when the post names an image.
		if (!currentContent.getImg().equals("")
				&& currentContent.getImg().length() > 0) {
			String url = "";
			// is_Wifi 1 picks the large picture and 2 the small one; any other value leaves url
			// empty. A true "load_type" setting overrides this and always picks the large picture.
			if(ParamGlobal.is_Wifi==1){
				url = ParamGlobal.server_pic_big+currentContent.getImg();
			}else if(ParamGlobal.is_Wifi==2){
				url = ParamGlobal.server_pic_small+currentContent.getImg();
			}
			if(SettingUtils.get(getApplicationContext(), "load_type", false)){
				url = ParamGlobal.server_pic_big+currentContent.getImg();
			}
			loader.downloadImage(url,
					true, new AsyncImageLoader.ImageCallback() {
						@Override
						public void onImageLoaded(Bitmap bitmap, String imageUrl) {
							// A null bitmap, from a failed download, shows the loading placeholder
							// instead.
							if (bitmap != null) {
								imageButton
										.setImageBitmap(Utils
												.adaptiveHeight(bitmap));
							} else {
								imageButton
										.setImageResource(R.drawable.note_pic_loading);
							}
						}
					});

			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// blog_type 3 opens the GIF viewer and 2 the picture viewer. Taps on any other
					// type do nothing.
					if(currentContent.getBlog_type()==3){
						intent.setClass(CommentActivity.this,
								LookGifActivity.class);
						intent.putExtra("content", currentContent);
						startActivity(intent);
					}else if(currentContent.getBlog_type()==2){
						intent.setClass(CommentActivity.this, LookPicActivity.class);
						intent.putExtra("content", currentContent);
						startActivity(intent);
					}
				}
			});
		} else {
			imageButton.setVisibility(View.GONE);
		}

		// 显示点赞和点踩的数据
		TextView supposeTextView = (TextView) findViewById(R.id.textView2);
		supposeTextView.setText(String.valueOf(currentContent.getSupposeNum()));
		TextView opposeTextView = (TextView) findViewById(R.id.support_text11);
		opposeTextView.setText(String.valueOf(currentContent.getOpposeNum()));

		// 从数据库中读取是否点赞或者踩过
		help.queryDB();
		c = help.rawQuery(currentContent.getBid());
		long id = 0;
		while (c.moveToNext()) {
			id = c.getLong(c.getColumnIndex("bid"));
		}
		// Closes the cursor and the shared DBHelper so the query does not hold the database open.
		closeDb();

		if (id == currentContent.getBid()) {
			supposeTextView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
			opposeTextView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
		}

		// 显示评论个数
		TextView commentTextView = (TextView) findViewById(R.id.textView1);
		commentTextView.setText(String.valueOf(currentContent.getCommentNum()));

		// getAssetsData runs twice here, and each call re-reads the file. A missing file leaves
		// listComment as the initial empty list, which triggers the server request.
		if (getAssetsData() == null || getAssetsData().size() == 0) {
			// 从服务器加载评论
			try {
				requestLoadData();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		} else {
			//隐藏无评论
			noCommentTipLinearLayout.setVisibility(View.GONE);
			// The adapter is built on listComment, which getAssetsData has just filled from the
			// file.
			adapter = new ComentArraryAdapter(this, R.layout.single_comment,
					listComment);
			list.setAdapter(adapter);
			
			//计算height的高度
			Utils.setListViewHeightBasedOnChildren(list);
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// StatService.onResume and onPause are called in pairs so the statistics library sees each
		// visit to this page.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * 对话框的点击事件
	 */
	@Override
	public void onDialogClick(View v) {
		// Close dismisses without posting. Enter posts only non-empty text; spaces alone still
		// count as text.
		if(v.getId()==selectDialog.closeBtn.getId()){
			selectDialog.dismiss();
		}else if(v.getId()==selectDialog.enterBtn.getId()){
			System.out.println(selectDialog.text_label.getText().toString());
			// Kept in a field because LoadCommentDataTask reads it both for the request body and
			// for the local copy of the new comment.
			inputStr = selectDialog.text_label.getText().toString();
			if(!inputStr.equals("")){
				try {
					requestCommentData();
					// Dismissed only after the request is started. An empty input keeps the dialog
					// open and shows a toast.
					selectDialog.dismiss();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}else {
				Toast.makeText(this, "亲，请输入评论内容！", Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	/**
	 * 获取文件中的数据
	 * @return
	 */
	public List<CommentContent> getAssetsData() {
		// Lines are joined without separators, so the JSON text must not depend on line breaks. On
		// any IOException, such as a missing file, listComment is left as it was and returned.
		try {
			// 读取json文件
			StringBuffer sb = new StringBuffer();
			File file = new File(path);
			BufferedReader br = new BufferedReader(new FileReader(file));
			String str = null;
			while ((str = br.readLine()) != null) {
				sb.append(str);
			}
			br.close();
			// json解析
			listComment = AnalysisJSON.getCommentContents(sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return listComment;
	}

	/**
	 * 发送请求 评论list数据
	 * 
	 * @throws MalformedURLException
	 */
	private void requestLoadData() throws MalformedURLException {
		// Each call starts a new task. The task reads request_UpDown and the scroll positions when
		// it runs, not when it is created.
		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString + ParamGlobal.GET_CRITICISM);
		LoadDataTask loadDataTask = new LoadDataTask();
		loadDataTask.execute(requestUrl);// 执行异步任务
	}

	/**
	 * 设置Listview默认的数据
	 * 
	 * @param _data
	 */
	private void setListData(List<CommentContent> _data) {
		// First batch: builds the adapter and records each comment's cid and favourite in
		// commentDBHelper. Later batches are only appended, and their rows are not stored.
		if (adapter == null) {
			adapter = new ComentArraryAdapter(this, R.layout.single_comment, _data);
			list.setAdapter(adapter);
			
			//计算height的高度
			Utils.setListViewHeightBasedOnChildren(list);
			
			//描述列表
			for(int i=0;i<_data.size();i++){
				CommentContent oldContent = _data.get(i);
				ContentValues cv = new ContentValues();
				cv.put(CommentDBHelper.C_ID, oldContent.getCid());
				cv.put(CommentDBHelper.COMMENT_NUM, oldContent.getFavourite());
				commentDBHelper.insert(cv);
			}
			
		} else {
			for (int i = 0; i < _data.size(); i++) {
				adapter.addItem(_data.get(i));
			}
			// Needed so the list redraws after addItem.
			adapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * 存储修改数据  本地 包括插入一条评论，加1
	 * @param newData
	 */
	private void saveData(String newData) {
		// Reads the current per-post file and combines it with newData through
		// JsonUtils.JsonConnect. If the read fails, an empty string is combined instead.
		StringBuffer sb = null;
		try {
			sb = new StringBuffer();
			File file = new File(path);
			BufferedReader br = new BufferedReader(new FileReader(file));
			String str = null;
			while ((str = br.readLine()) != null) {
				sb.append(str);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String saveData = JsonUtils.JsonConnect(sb.toString(), newData);

		// The write is skipped when external storage is not mounted, so the file then keeps its
		// old contents.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File file = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ File.separator
					+ "data"
					+ File.separator
					+ "json"
					+ request_bid + ".txt");
			if (!file.getParentFile().exists()) { // 父目录不存在
				file.getParentFile().mkdirs(); // 创建父目录
			}

			PrintStream out = null;
			try {
				// FileOutputStream without append truncates the file, so it ends up holding only
				// the combined text.
				out = new PrintStream(new FileOutputStream(file));
				out.print(saveData);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					out.close();
				}
			}

		}

	}

	/**
	 * 界面上所有的点击事件
	 * 
	 * @param view
	 */
	public void onClick_Event(View view) {
		// Dispatches on the id of the clicked view.
		int checkedId = view.getId();
		// objectFB and voteFlag are reset at the start of every click. LoadFbData keeps its
		// own copy of both from when it is started, so a later click does not change them.
		objectFB = new JSONObject();
		voteFlag = 0;
		switch (checkedId) {
		case R.id.back_btn:
			finish();
			// Resets the global flag along with finishing.
			ParamGlobal.enter_comment_view = 0;
			break;
		case R.id.send_btn:
			// Send checks connectivity first, then login: logged-in users get the input dialog,
			// others a prompt whose OK opens login and closes this screen.
			if(!checkNetWorkStatus()){
				Toast.makeText(this, "亲，请连接网络后再尝试！", Toast.LENGTH_LONG).show();
				break;
			}
			
			if(LoginModel.loginBoolean){
				selectDialog = new mySelectDialog(this, R.style.dialog);
				selectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
				selectDialog.setTitles("评论界面");
				selectDialog.setOnDialogClick(this);
				// With this off, the dialog can only be closed through its own buttons, which
				// route to onDialogClick.
				selectDialog.setCanceledOnTouchOutside(false);
				selectDialog.show();
			}else {
				final TextView inputServer = new TextView(this);
				inputServer.setText("亲，登陆或者注册之后才能评论!");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示").setIcon(
					android.R.drawable.ic_dialog_info).setView(inputServer)
				.setNegativeButton("取消", null);
				builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(CommentActivity.this,LoginActivity.class);
						startActivity(intent);
						finish();
						ParamGlobal.enter_comment_view = 0;
					}
				});
				builder.show();
			}
			break;
			
		case R.id.save_button:
			// Collecting needs a network connection and a login. Without a login it opens
			// LoginActivity but keeps this screen open.
			if(Utils.isNetworkConnected(getApplicationContext())){
				if(LoginModel.loginBoolean){
					try {
						requestSavePost();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}else {
					Intent b = new Intent();
					b.setClass(this, LoginActivity.class);
					startActivity(b);
				}
			}else {
				Toast.makeText(this, "亲，请连接网络后再尝试！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.support_btn11:
			// 查询是否投票过，点赞或者点踩
			help.queryDB();
			c = help.rawQuery(currentContent.getBid());
			long id = 0;
			while (c.moveToNext()) {
				id = c.getLong(c.getColumnIndex("bid"));
			}
			closeDb();
			// Sends a vote only when no local record exists for this post (id stays 0), so each
			// post gets one vote from this device.
			if (id == 0) {
				voteFlag = 1;
				try {
					objectFB.put("uid", currentContent.getUid());
					objectFB.put("target", ParamGlobal.DING_POST);// 1 帖子
					objectFB.put("target_id", currentContent.getBid());
					// The timestamp is sent as 0.
					objectFB.put("create_timestamp", 0);
					// The fb value is 1 for support and 0 for oppose, while voteFlag uses 1
					// and -1 for the same choice.
					objectFB.put("fb", ParamGlobal.SUPPOSE);// 0 抵制 1 支持
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					requestFbData();// 附带投票到服务器端
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}

			break;
		// Same check and body as support, with voteFlag -1 and fb set to OPPOSE.
		case R.id.oppose_btn11:
			help.queryDB();
			c = help.rawQuery(currentContent.getBid());
			long oid = 0;
			while (c.moveToNext()) {
				oid = c.getLong(c.getColumnIndex("bid"));
			}
			closeDb();
			if (oid == 0) {
				voteFlag = -1;
				try {
					objectFB.put("uid", currentContent.getUid());
					objectFB.put("target", ParamGlobal.DING_POST);// 1 帖子
					objectFB.put("target_id", currentContent.getBid());
					objectFB.put("create_timestamp", 0);
					objectFB.put("fb", ParamGlobal.OPPOSE);// 0 抵制 1 支持
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					requestFbData();// 附带投票到服务器端
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}

			break;

		default:
			break;
		}
	}
	
	/**
	 * 发送请求 收藏帖子
	 * @throws MalformedURLException
	 */
	private void requestSavePost() throws MalformedURLException {
		// Posts to the COLLECT endpoint. The reply is handled by RequestPostSaveTask.
		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString + ParamGlobal.COLLECT);
		RequestPostSaveTask loadDataTask = new RequestPostSaveTask();
		loadDataTask.execute(requestUrl);// 执行异步任务
	}
	
	/**
	 * 发送请求 添加一条评论
	 * @throws MalformedURLException
	 */
	private void requestCommentData() throws MalformedURLException {
		// Posts the text held in inputStr to the CREATE_CRITICISM endpoint.
		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString + ParamGlobal.CREATE_CRITICISM);
		LoadCommentDataTask loadDataTask = new LoadCommentDataTask();
		loadDataTask.execute(requestUrl);// 执行异步任务
	}
	
	/**
	 * 往下面，添加一条数据
	 */
	private void setCommentData(List<CommentContent> _data)
	{
		// Appends the given comments when the adapter exists. Otherwise it builds the adapter
		// directly on _data and sizes the list to its rows.
		if(adapter!=null)
		{
			for(int i=0;i<_data.size();i++)
			{
				adapter.addItem(_data.get(i));
			}
			adapter.notifyDataSetChanged();
			
		}else {
			adapter = new ComentArraryAdapter(this, R.layout.single_comment, _data);
			list.setAdapter(adapter);
			
			//计算height的高度
			Utils.setListViewHeightBasedOnChildren(list);
		}
	}
	
	
	private void onLoad() {
		// Stops both the refresh and load-more indicators and sets the label shown for the last
		// refresh time.
		list.stopRefresh();
		list.stopLoadMore();
		list.setRefreshTime("刚刚");
	}

	/**
	 * 功能: 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// 1 makes LoadDataTask page from the first comment. onLoad runs right after the request
		// starts, so the indicator stops before the reply arrives.
		request_UpDown = 1;
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
					requestLoadData();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				onLoad();
			}
		}, 2000);


	}

	/**
	 * 功能: 上拉加载更多
	 */
	@Override
	public void onLoadMore() {
		// 0 makes LoadDataTask page from the last comment once the list bottom has been seen.
		request_UpDown = 0;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					requestLoadData();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				onLoad();
			}
		}, 2000);
		

	}

	/**
	 * 功能: 滑动监听事件
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Each call starts a full LoadDataTask.
		try {
			requestLoadData();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * 获取数据并存到文件中
	 */
	class LoadDataTask extends AsyncTask<URL, Void, String> {

		public LoadDataTask() {
		}

		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(URL... arg0) {
			String msg = "";
			JSONObject object = new JSONObject();
			try {
				object.put("uid", LoginModel.uid);
				object.put("bid", currentContent.getBid());
				// Refresh (up_down 1) anchors on the comment at firstPosition. The scroll listener
				// only ever sets that to 0, so the anchor is the first comment shown. With no
				// comments yet, every cursor field is sent as 0.
				if(request_UpDown==1){
					if(listComment!=null && listComment.size()!=0){
						object.put("cid", listComment.get(firstPosition).getCid());
						object.put("floor", listComment.get(firstPosition).getFloor());
						object.put("favourite", listComment.get(firstPosition).getFavourite());
						object.put("create_timestamp", listComment.get(firstPosition).getCreate_timestamp());
						object.put("up_down", 1);
					}else{
						object.put("cid", 0);
						object.put("floor", 0);
						object.put("favourite", 0);
						object.put("create_timestamp", 0);
						object.put("up_down", 1);
					}
				}else if(request_UpDown==0){
					if(listComment!=null && listComment.size()!=0){
						// Load more (up_down 0) sends the last comment's cursor only once
						// lastPosition is above zero, that is, after the list bottom has been
						// seen. Before that only up_down is sent. listComment is the adapter's list,
						// so the anchor is the last comment shown.
						if(lastPosition>0 ){
							int len = listComment.size()-1;
							object.put("cid", listComment.get(len).getCid());
							object.put("floor", listComment.get(len).getFloor());
							object.put("favourite", listComment.get(len).getFavourite());
							object.put("create_timestamp", listComment.get(len).getCreate_timestamp());
						}
						object.put("up_down", 0);
					}else{
						object.put("cid", 0);
						object.put("floor", 0);
						object.put("favourite", 0);
						object.put("create_timestamp", 0);
						object.put("up_down", 0);
					}
				}
				
				// order_type is always 1.
				object.put("order_type", 1);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpPost httpPost = new HttpPost(arg0[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			StringEntity he;
			try {
				// The JSON text is URL-encoded as UTF-8 and sent as the body, e.g. {"uid":5}
				// becomes %7B%22uid%22%3A5%7D.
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
				// Only a 200 reply is read. Any other status leaves msg empty.
				if (ht.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity het = ht.getEntity();
					InputStream is = het.getContent();

					BufferedReader br = new BufferedReader(
							new InputStreamReader(is));
					String readLine;
					while (((readLine = br.readLine()) != null)) {
						msg += readLine;
					}
					is.close();
					br.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return msg;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty result changes nothing, so the no-comment tip stays visible when the first
			// load fails.
			if (!result.equals("")) {
				noCommentTipLinearLayout.setVisibility(View.GONE);
				List<CommentContent> batch = AnalysisJSON.getCommentContents(result);
				if (adapter == null) {
					listComment = batch;
				}
				setListData(batch);
				// Appends the raw reply to the per-post file, so later visits can load from it.
				saveData(result);
			}
		}

		@Override
		protected void onPreExecute() {
		}
	}
	
	

	/**
	 * 点赞或者点踩
	 * 
	 * @throws MalformedURLException
	 */
	private void requestFbData() throws MalformedURLException {
		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString
				+ ParamGlobal.SUPPOSE_OPPOSE);
		LoadFbData loadDataTask = new LoadFbData();
		loadDataTask.execute(requestUrl);// 执行异步任务
	}



	/**
	 * 点赞和点踩
	 */
	class LoadFbData extends AsyncTask<URL, Void, String> {
		/**
		 * Copied when the task is created on the UI thread, so the background thread sees the body
		 * built for this click.
		 */
		private final JSONObject objectFB = CommentActivity.this.objectFB;
		private final int voteFlag = CommentActivity.this.voteFlag;

		public LoadFbData() {

		}

		/**
		 * Sends the vote body and returns the reply text, or "" on a non-200 status or an I/O
		 * error.
		 */
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(URL... params) {
			String msg = "";
			HttpPost httpPost = new HttpPost(params[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			StringEntity he;
			try {
				String jsonString = URLEncoder.encode(objectFB.toString(), "UTF-8");
				he = new StringEntity(jsonString);
				he.setContentType("application/json");
				httpPost.setEntity(he);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			HttpClient hc = new DefaultHttpClient();

			try {
				HttpResponse ht = hc.execute(httpPost);
				if (ht.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity het = ht.getEntity();
					InputStream is = het.getContent();

					BufferedReader br = new BufferedReader(
							new InputStreamReader(is));
					String readLine;
					while (((readLine = br.readLine()) != null)) {
						msg += readLine;
					}
					is.close();
					br.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return msg;

		}

		@Override
		protected void onPostExecute(String result) {
			// A failed vote (an empty result) records nothing, so the post can be voted again.
			if (result.equals("")) {
				return;
			}
			// 投票记录存入数据库
			ContentValues values = new ContentValues();
			values.put("bid", currentContent.getBid());
			values.put("name", currentContent.getTitle());
			values.put("flag", 1);
			DBHelper helper = new DBHelper(getApplicationContext());

			helper.open();
			helper.insert(values);

			switch (voteFlag) {
			case 1:
				TextView supposeTextView = (TextView) findViewById(R.id.textView2);
				// The counter shows the stored support count plus one; currentContent itself keeps
				// the old number.
				supposeTextView
						.setText(String.valueOf(currentContent.getSupposeNum() + 1));

				// The updated copy carries listComment.size() as its comment count and is written
				// through bufferStore so the post shows the new numbers elsewhere.
				Content supposeContent = new Content(
						currentContent.getBid(),
						currentContent.getUid(),
						currentContent.getUserName(),
						currentContent.getUserIcon(),
						currentContent.getGender(),
						currentContent.getSupposeNum() + 1,
						currentContent.getOpposeNum(), currentContent
								.getTitle(), currentContent.getDetails(),
						currentContent.getImg(), currentContent.getVidioString(),
						listComment.size(),
						currentContent.getCreate_timestamp(),currentContent.getBlog_type());
				assContents = new ArrayList<Content>();
				assContents.add(supposeContent);
				bufferStore.writeSingle(supposeContent);
				myArraryAdapter = new MyArraryAdapter(getApplicationContext(),
						request_select, R.id.commentInfo11, assContents);
				myArraryAdapter.addItem(supposeContent);
				// helper is closed inside each case after the insert and the updates.
				helper.close();
				break;
			case -1:
				TextView opposeTextView = (TextView) findViewById(R.id.support_text11);
				// One is subtracted from the stored oppose count, e.g. 4 is shown as 3, and the
				// same value goes into the saved copy.
				opposeTextView.setText(String.valueOf(currentContent
						.getOpposeNum() - 1));
				Content opposeContent = new Content(currentContent.getBid(),
						currentContent.getUid(), currentContent
								.getUserName(), currentContent
								.getUserIcon(), currentContent.getGender(),
						currentContent.getSupposeNum(), currentContent
								.getOpposeNum() - 1, currentContent
								.getTitle(), currentContent.getDetails(),
						currentContent.getImg(), currentContent.getVidioString(),
						listComment.size(),
						currentContent.getCreate_timestamp(),currentContent.getBlog_type());

				assContents = new ArrayList<Content>();
				assContents.add(opposeContent);

				bufferStore.writeSingle(opposeContent);

				myArraryAdapter = new MyArraryAdapter(getApplicationContext(),
						request_select, R.id.commentInfo11, assContents);
				myArraryAdapter.addItem(opposeContent);
				helper.close();
				break;
			}

		}
	}


	/**
	 * 检测手机网络状态
	 * 
	 * @return
	 */
	private boolean checkNetWorkStatus() {
		// No active network gives false. Otherwise the result is that network's isAvailable().
		boolean netStatus = false;
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cwjManager.getActiveNetworkInfo() != null) {
			netStatus = cwjManager.getActiveNetworkInfo().isAvailable();
		}

		return netStatus;
	}

	/**
	 * 关闭数据库 和 游标 防止内存溢出
	 */
	private void closeDb() {
		// Does nothing when no cursor was ever opened. Otherwise help is closed in finally, even
		// if closing the cursor throws.
		if (c != null) {
			try {
				if (!c.isClosed()) {
					c.close();
				}
			} finally {
				if (help != null) {
					help.close();
				}
			}
		}
	}
	
	/**
	 * 收藏帖子
	 */
	class RequestPostSaveTask extends AsyncTask<URL, Void, String> {

		public RequestPostSaveTask() {
		}

		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(URL... arg0) {
			String msg = "";
			JSONObject object = new JSONObject();
			try {
				// target is always 1 and target_id is the post's bid.
				object.put("uid", LoginModel.uid);
				object.put("target", 1);
				object.put("target_id", currentContent.getBid());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpPost httpPost = new HttpPost(arg0[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			StringEntity he;
			try {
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
				if (ht.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity het = ht.getEntity();
					InputStream is = het.getContent();
					
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String readLine;
					
					while (((readLine = br.readLine()) != null)) {
						msg += readLine;
					}
					// Set on the background thread and read, then reset, in onPostExecute, which
					// runs after this method returns.
					textSuccess = true;
					is.close();
					br.close();
				}else if (ht.getStatusLine().getStatusCode() == 464) 
				{
					// A 464 status is turned into the string "464" for onPostExecute.
					msg = "464";
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return msg;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			// 请求成功 显示土司
			if(textSuccess)
			{
				Toast.makeText(CommentActivity.this, "收藏成功！！！", Toast.LENGTH_SHORT).show();
				textSuccess = false;
			}
			// Checked separately from textSuccess, so each outcome shows its own toast.
			if (result.equals("464")) 
			{
				Toast.makeText(CommentActivity.this, "亲,该帖子已收藏！！！", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
		}
	}
	
	
	/**
	 * 发表一条评论并存到文件中
	 */
	class LoadCommentDataTask extends AsyncTask<URL, Void, String> {

		/**
		 * Posts the text in inputStr and returns the reply, "463" for a 463 status, or "" for any
		 * other status or an I/O error.
		 */
		public LoadCommentDataTask() {
		}

		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(URL... arg0) {
			String msg = "";
			JSONObject object = new JSONObject();
			try {
				object.put("uid", LoginModel.uid);
				object.put("bid", currentContent.getBid());
				object.put("content", inputStr);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpPost httpPost = new HttpPost(arg0[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			StringEntity he;
			try {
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
				if (ht.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity het = ht.getEntity();
					InputStream is = het.getContent();
					
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String readLine;
					
					while (((readLine = br.readLine()) != null)) {
						msg += readLine;
					}
					is.close();
					br.close();
				}else if (ht.getStatusLine().getStatusCode() == 463) {
					msg = "463";
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return msg;
		}

		@Override
		protected void onPostExecute(String result) {
			// 463 shows a warning toast and adds nothing. An empty result also adds nothing.
			if(result.equals("463")){
				Toast.makeText(CommentActivity.this, "亲，您的标题或内容有敏感词！", Toast.LENGTH_SHORT).show();
			}else {
				if(!result.equals("")&&!result.equals("463")){
					noCommentTipLinearLayout.setVisibility(View.GONE);
					int floor = 1;
					Long cid = 0L;
					JSONObject object;
					try {
						object = new JSONObject(result);
						// The new comment id is read from the reply; if parsing fails, cid stays
						// 0.
						cid = object.getLong("cid");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The new comment's floor is the next number after the current list, e.g. 4
					// comments give floor 5.
					if(listComment ==null || listComment.size()==0)
					{
						floor = 1;
					}else {
						floor = listComment.size()+1;
					}
					CommentContent lsCommentContent = new CommentContent(
							cid,currentContent.getBid(),floor,inputStr,LoginModel.uid,LoginModel.nickname,LoginModel.icon,LoginModel.gender,0,0,0);
					// Added to listComment before setCommentData runs, so the comment count and
					// the next floor include it.
					listComment.add(lsCommentContent);
					// listComment is the adapter's list once there is one, so only the new comment
					// goes to it.
					setCommentData(adapter == null ? listComment : java.util.Collections.singletonList(lsCommentContent));
					
					// Builds a JSON copy of the new comment with zero votes and create_timestamp 0
					// to store locally.
					JSONObject obj = new JSONObject();
					try {
						obj.put("cid",cid);
						obj.put("bid", currentContent.getBid());
						obj.put("uid", LoginModel.uid);
						obj.put("nickname", LoginModel.nickname);
						obj.put("icon", LoginModel.icon);
						obj.put("gender", LoginModel.gender);
						obj.put("favourite", 0);
						obj.put("boring", 0);
						obj.put("content", inputStr);
						obj.put("create_timestamp", 0);
						obj.put("floor", floor);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// Wrapped in a one-element JSON array before it is combined with the stored
					// file text.
					String jArray = "[" + obj.toString() + "]";
					saveData(jArray);
					// The post copy carries the new comment count and goes through bufferStore, so
					// the category file shows it.
					Content comContent = new Content(currentContent.getBid(), currentContent.getUid(),currentContent.getUserName(),
							currentContent.getUserIcon(), currentContent.getGender(), currentContent.getSupposeNum(),
							currentContent.getOpposeNum(), currentContent.getTitle(), currentContent.getDetails(),
							currentContent.getImg(), currentContent.getVidioString(),listComment.size(),
							currentContent.getCreate_timestamp(),currentContent.getBlog_type());
					bufferStore.writeSingle(comContent);
				}	
			}
			
		}
	}
}
