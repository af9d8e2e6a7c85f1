/*
 * Shows a list of posts (Content items) as rows, keeps that list ordered by bid from high to low,
 * and handles the buttons on each row. getView fills a row and marks the vote counts red when the
 * local SQLite table already holds the post's bid. It also starts an asynchronous image download
 * whose callback checks the url kept on the view. Clicks go to ButtonListener, which may open
 * another activity or start LoadFbData (vote) or RequestPostSaveTask (save); each task copies the
 * adapter's shared click fields when it is created and posts to the server off the main thread. A
 * broadcast whose "delete" extra is true empties the list through clearList.
 */
package arrayAdapter;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CommentActivity;
import com.Content;
import com.jalsavan.imgtxt.R;

import dataObj.BufferStore;
import dataObj.DBHelper;

import getBitmap.AsyncImageLoader;
import getBitmap.ImageLoader;

import global.ParamGlobal;
import global.SettingUtils;
import global.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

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

/**
 * The backing list is the same object passed to ArrayAdapter, and getCount and getItem read it
 * directly, so every change made here is what the list view shows after notifyDataSetChanged.
 */
public class MyArraryAdapter extends ArrayAdapter<Content> {
	private List<Content> list;
	/**
	 * resourceId is the row layout inflated into each new row; request_select names the cache file
	 * and, for values 11 and 12, hides the row image.
	 */
	private int resourceId;
	private int selectedPosition = -1;
	private int request_select;

	/**
	 * One cursor shared by getView and the vote clicks; each use reopens it through help and
	 * releases it again with closeDb.
	 */
	private Cursor c;
	/**
	 * Field initialisers run after the ArrayAdapter constructor, so getContext() already returns
	 * the context here.
	 */
	final DBHelper help = new DBHelper(getContext());

	private String path;
	/**
	 * Receives each post whose counts change after a vote, and writes it to the file at path.
	 */
	private BufferStore bufferStore;

	private Button supposeBtn;
	private Button opposeBtn;
	private Button commentBtn;
	private Button saveButton;

	private ImageButton shareImageButton;

	TextView supposeTxt;
	TextView opposeTxt;

	public ImageLoader imageLoader;
	private LinearLayout currentLinearLayout;

	public List<Content> getList() {
		return list;
	}

	/**
	 * Puts the item at index in the same list that getView reads.
	 */
	@Override
	public void insert(Content object, int index) {
		list.add(index, object);
	}

	/**
	 * The second argument is stored as request_select, not used as a layout; for example
	 * request_select 3 gives the path <external storage>/data/json3.txt for bufferStore.
	 */
	public MyArraryAdapter(Context context, int resouce, int textViewResourceId,
			List<Content> objects) {
		super(context, textViewResourceId, objects);
		resourceId = textViewResourceId;// 对应每个数据单元的布局
		this.list = objects;// 数据源
		request_select = resouce;
		path = Environment.getExternalStorageDirectory() + "/data/json"
				+ request_select + ".txt";
		bufferStore = new BufferStore(path);
		// loader is declared further down, but its initialiser has already run before this
		// constructor body, so it can be configured here with the app cache directory.
		loader.setCache2File(true);
		loader.setCachedDir(context.getCacheDir().getAbsolutePath());

		// Every adapter registers the receiver, so a clear empties the lists already open.
		// clearList unregisters it and clears the flag.
		IntentFilter filter = new IntentFilter(
				"com.example.action.mybroadcast");// 注册接收器
		br = new MyBroadcastReceiver();
		getContext().registerReceiver(br, filter);
	}

	MyBroadcastReceiver br;

	/**
	 * 清空列表并注销广播接收器
	 */
	private void clearList() {

		list.clear();
		notifyDataSetChanged();
		getContext().unregisterReceiver(br);
		ParamGlobal.deleteBool = false;

	}

	/**
	 * 选中位置
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	/**
	 * 获取集合内容的总数
	 */
	@Override
	public int getCount() {

		return list.size();
	}

	/**
	 * 返回当前位置的单帖
	 */
	@Override
	public Content getItem(int position) {
		return list.get(position);

	}

	/**
	 * 更新
	 */
	public void addList(List<Content> newList) {

		for (int i = 0; i < newList.size(); i++) {
			Content newContent = newList.get(i);
			boolean isFind = false;
			for (int j = 0; j < list.size(); j++) {
				Content oldContent = list.get(j);
				if (oldContent.getBid() == newContent.getBid()) {
					isFind = true;
					list.remove(oldContent);
					list.add(newContent);
				}
			}
			if (!isFind) {
				list.add(newContent);
			}
		}

		notifyDataSetChanged();
		// 设置list串的排序方式
		Collections.sort(list, new Comparator<Content>() { // 注意哦，只能通过bid排序

					public int compare(Content arg0, Content arg1) {
						return Long.valueOf(arg1.getBid()).compareTo(
								Long.valueOf(arg0.getBid())); // 从大到小排序
					}
				});
	}

	/**
	 * 更新
	 */
	public void addItem(Content newList) {

		for (int i = 0; i < list.size(); i++) {
			Content oldContent = list.get(i);
			if (newList.getBid() == oldContent.getBid()) {
				list.remove(oldContent);
				list.add(newList);
				break;
			}

		}
		notifyDataSetChanged();
		// 设置list串的排序方式
		Collections.sort(list, new Comparator<Content>() { // 注意哦，只能通过bid排序

					public int compare(Content arg0, Content arg1) {
						return Long.valueOf(arg1.getBid()).compareTo(
								Long.valueOf(arg0.getBid())); // 从大到小排序
					}
				});

	}// addItem

	/**
	 * ArrayAdapter.sort does nothing here; order comes only from the Collections.sort calls in
	 * addList and addItem.
	 */
	@Override
	public void sort(Comparator<? super Content> comparator) {

	}

	/**
	 * 绘制界面
	 */
	public View getView(final int position, View convertView,
			final ViewGroup parent) {

		Content item = getItem(position);
		String userName = item.getUserName();
		String title = item.getTitle();
		String context = item.getDetails();

		String contextImg = item.getImg();

		int supposeNum = item.getSupposeNum();
		int opposeNum = item.getOpposeNum();
		int commentNum = item.getCommentNum();
		LinearLayout rowView;
		// A new row is a LinearLayout wrapper with the inflated layout attached as its child; the
		// cast of convertView in the else branch depends on rows coming from this branch.
		if (convertView == null) {
			rowView = new LinearLayout(getContext());

			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			vi.inflate(resourceId, rowView, true);

		} else {
			rowView = (LinearLayout) convertView;
		}

		ImageView imageView = (ImageView) rowView.findViewById(R.id.userIcon);
		// Every row gets the placeholder avatar; no user icon is loaded here.
		imageView.setBackgroundResource(R.drawable.thumb_avatar);

		if (userName != "") {
			TextView userNametxt = (TextView) rowView
					.findViewById(R.id.userName);
			userNametxt.setText(userName);
		} else {
			TextView userNametxt = (TextView) rowView
					.findViewById(R.id.userName);
			userNametxt.setText(null);
		}

		TextView titleTextView = (TextView) rowView.findViewById(R.id.tiezi_title);
		titleTextView.setText(title);

		TextView contentTxt = (TextView) rowView.findViewById(R.id.txt);
		// Picture and gif channels cap the text at 5 lines, all others at 10.
		if (ParamGlobal.channel_select == ParamGlobal.channel_pic || ParamGlobal.channel_select == ParamGlobal.channel_gif) {
			contentTxt.setMaxLines(5);
		} else {
			contentTxt.setMaxLines(10);
		}

		contentTxt.setText(context);

		final ImageView imageButton = (ImageView) rowView.findViewById(R.id.img);
        
		// An image field of "[]" or "" hides the image. Otherwise it stays as it is until the
		// callback shows it. The view keeps the url it waits for, so a late callback for a row
		// it showed before, or for a hidden image, changes nothing.
		imageButton.setTag(R.id.img, null);
		if (contextImg.equals("[]") || contextImg.length() <= 0) {
			imageButton.setVisibility(View.GONE);
		} else {

			String url = "";
		
				// is_Wifi 1 picks the big image server and 2 the small one; any other value leaves
				// url empty unless the setting below applies. For example is_Wifi 2 with image
				// name a.jpg gives server_pic_small + "a.jpg".
				if (ParamGlobal.is_Wifi == 1) {
					url = ParamGlobal.server_pic_big + contextImg;
				} else if (ParamGlobal.is_Wifi == 2) {
				url = ParamGlobal.server_pic_small + contextImg;
				}
			// The "load_type" setting, when true, overrides the choice above and always uses the
			// big image server.
			if (SettingUtils.get(getContext(), "load_type", false)) {

				url = ParamGlobal.server_pic_big + contextImg;
			}
			imageButton.setTag(R.id.img, url);
			loader.downloadImage(url, true, new AsyncImageLoader.ImageCallback() {

				@Override
				public void onImageLoaded(Bitmap bitmap, String imageUrl) {
					if (!imageUrl.equals(imageButton.getTag(R.id.img))) {
						return;
					}
					// A null bitmap only swaps in the loading drawable and leaves the view's
					// visibility as it was.
					if (bitmap != null) {
						imageButton.setImageBitmap(null);
						imageButton.setVisibility(View.VISIBLE);
						imageButton.setImageBitmap(Utils
								.adaptiveHeight(bitmap));
					} else {

						imageButton
								.setImageResource(R.drawable.note_pic_loading);
					}
				}

			});
		}
		// For request_select 11 or 12 the image stays hidden even though a download was started;
		// clearing the url tag makes that download's callback return early.
		if (request_select == 11 || request_select == 12) {
			imageButton.setVisibility(View.GONE);
			imageButton.setTag(R.id.img, null);
		}

		supposeTxt = (TextView) rowView.findViewById(R.id.support_text);
		supposeTxt.setText(String.valueOf(supposeNum));

		opposeTxt = (TextView) rowView.findViewById(R.id.oppose_text);
		opposeTxt.setText(String.valueOf(opposeNum));

		TextView commentTxt = (TextView) rowView.findViewById(R.id.comment_text);
		commentTxt.setText(String.valueOf(commentNum));

		supposeBtn = (Button) rowView.findViewById(R.id.support_btn);
		opposeBtn = (Button) rowView.findViewById(R.id.oppose_btn);
		commentBtn = (Button) rowView.findViewById(R.id.comment_btn);
		saveButton = (Button) rowView.findViewById(R.id.save_btn);

		// 已投票的帖子数字标红
		help.queryDB();
		c = help.rawQuery(item.getBid());
		long id = 0;
		while (c.moveToNext()) {
			id = c.getLong(c.getColumnIndex("bid"));
		}
		if (id == item.getBid()) {
			supposeTxt.setTextColor(getContext().getResources().getColor(
					android.R.color.holo_red_light));
			opposeTxt.setTextColor(getContext().getResources().getColor(
					android.R.color.holo_red_light));
		} else {
			// A reused row may still be red from a voted post; the comment count keeps the plain
			// colour.
			supposeTxt.setTextColor(commentTxt.getTextColors());
			opposeTxt.setTextColor(commentTxt.getTextColors());
		}
		// Closes the cursor and the helper before the next row opens them again.
		closeDb();

		shareImageButton = (ImageButton) rowView.findViewById(R.id.uesr_share_button);
		// All six views share one new listener; the position tags below tell it which post was
		// clicked.
		ButtonListener listener = new ButtonListener();
		supposeBtn.setOnClickListener(listener);
		opposeBtn.setOnClickListener(listener);
		commentBtn.setOnClickListener(listener);
		imageButton.setOnClickListener(listener);
		saveButton.setOnClickListener(listener);
		shareImageButton.setOnClickListener(listener);
		// setTag(position) uses the view's plain tag slot, separate from the R.id.img keyed slot
		// that holds the url, so the image callback's check is not disturbed.
		supposeBtn.setTag(position);
		opposeBtn.setTag(position);
		commentBtn.setTag(position);
		imageButton.setTag(position);
		shareImageButton.setTag(position);
		saveButton.setTag(position);

		return rowView;
	}

	/**
	 * Request body for a vote, rebuilt on every click and copied by LoadFbData when the task is
	 * created.
	 */
	JSONObject objectFB;

	/**
	 * The task is constructed here, right after the click set the shared fields, so it captures
	 * that click's post, flag and row.
	 */
	private void requestFbData() throws MalformedURLException {
		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString
				+ ParamGlobal.SUPPOSE_OPPOSE);
		LoadFbData loadDataTask = new LoadFbData();
		loadDataTask.execute(requestUrl);

	}

	/**
	 * The helper is closed in finally so it is released even if closing the cursor throws; while c
	 * is still null nothing is closed, not even the helper.
	 */
	private void closeDb() {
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

	AsyncImageLoader loader = new AsyncImageLoader(getContext()
			.getApplicationContext());

	/**
	 * The post of the most recent click; tasks copy it when constructed.
	 */
	Content currentContent = null;


	/**
	 * One listener per row; it maps the clicked view's id to a vote, comment, save, picture or
	 * share action.
	 */
	class ButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View paramView) {
			// The Integer position tag from getView picks the post at click time.
			int position = (Integer) paramView.getTag();
			currentContent = list.get(position);
			// Each task keeps its own copy of objectFB, currentContent, voteFlag and buttonParent
			// from when it is started, so a later click does not change what it sends or updates.
			objectFB = new JSONObject();

			// Reset so only the two vote branches below set 1 or -1.
			voteFlag = 0;
			System.out.println(paramView);

			if (paramView.getId() == R.id.img
					|| paramView.getId() == R.id.uesr_share_button) {

				// These casts depend on the row layout: the image and share button sit in a
				// LinearLayout, the other buttons in a RelativeLayout. buttonParent is where
				// LoadFbData later finds the count texts.
				picView = (LinearLayout) paramView.getParent();

			} else {
				buttonParent = (RelativeLayout) paramView.getParent();

			}

			switch (paramView.getId()) {

			case R.id.support_btn:
				help.queryDB();
				c = help.rawQuery(currentContent.getBid());
				long id = 0;
				while (c.moveToNext()) {
					id = c.getLong(c.getColumnIndex("bid"));
				}
				closeDb();

				// A zero id means the cursor had no row for this bid, so no vote is stored locally
				// yet. Only then is a vote sent. voteFlag 1 marks an up vote for
				// onPostExecute.
				if (id == 0) {
					voteFlag = 1;
					try {
						objectFB.put("uid", currentContent.getUid());
						objectFB.put("target", ParamGlobal.DING_POST);
						objectFB.put("target_id", currentContent.getBid());
						objectFB.put("create_timestamp", 0);
						objectFB.put("fb", ParamGlobal.SUPPOSE);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						requestFbData();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
				break;

			case R.id.oppose_btn:
				help.queryDB();
				c = help.rawQuery(currentContent.getBid());
				long oid = 0;
				while (c.moveToNext()) {
					oid = c.getLong(c.getColumnIndex("bid"));
				}
				closeDb();
				if (oid == 0) {
					// -1 marks a down vote for onPostExecute.
					voteFlag = -1;
					try {
						objectFB.put("uid", currentContent.getUid());
						objectFB.put("target", ParamGlobal.DING_POST);
						objectFB.put("target_id", currentContent.getBid());
						objectFB.put("create_timestamp", 0);
						objectFB.put("fb", ParamGlobal.OPPOSE);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						requestFbData();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.comment_btn:

				// Passes the post and request_select to the comment screen and sets the global
				// enter_comment_view flag to 1.
				Intent comIntent = new Intent(getContext(), CommentActivity.class);

				comIntent.putExtra("content", currentContent);
				comIntent.putExtra("type", request_select);
				getContext().startActivity(comIntent);
				ParamGlobal.enter_comment_view = 1;
				break;
			case R.id.save_btn:
				// Saving needs a network connection and a login; without a login only
				// LoginActivity opens and nothing is sent.
				if (Utils.isNetworkConnected(getContext())) {

					if (LoginModel.loginBoolean) {
						try {
							requestSavePost();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					} else {
						Intent intent = new Intent();
						intent.setClass(getContext(), LoginActivity.class);
						getContext().startActivity(intent);
					}
				} else {
					Toast.makeText(getContext(), "亲，请连接网络后再尝试！", Toast.LENGTH_SHORT).show();
				}

				break;
			case R.id.img:
				Intent intent = new Intent();
				// Blog type 3 opens the gif viewer and 2 the picture viewer; any other type does
				// nothing on an image click.
				if (currentContent.getBlog_type() == 3) {

					intent.setClass(getContext(), LookGifActivity.class);
					intent.putExtra("content", currentContent);
					getContext().startActivity(intent);
				} else if (currentContent.getBlog_type() == 2) {

					intent.setClass(getContext(), LookPicActivity.class);
					intent.putExtra("content", currentContent);
					getContext().startActivity(intent);
				}
				break;
			case R.id.uesr_share_button:

				Intent shareIntent = new Intent(getContext(), ShareActivity.class);
				shareIntent.putExtra("content", currentContent);

				getContext().startActivity(shareIntent);

				break;
			default:
				break;
			}

		}
		
	}

	RelativeLayout buttonParent;
	LinearLayout picView;
	private int voteFlag;

	/**
	 * Sends one vote and, on a non-empty reply, records it locally and updates the row and the
	 * list. The final fields copy the adapter's click state at construction.
	 */
	class LoadFbData extends AsyncTask<URL, Void, String> {
		private final JSONObject objectFB = MyArraryAdapter.this.objectFB;
		private final Content currentContent = MyArraryAdapter.this.currentContent;
		private final int voteFlag = MyArraryAdapter.this.voteFlag;
		private final RelativeLayout buttonParent = MyArraryAdapter.this.buttonParent;

		@Override
		protected String doInBackground(URL... params) {


			String result = "";
			HttpPost httpPost = new HttpPost(params[0].toString());
			System.out.println(params[0].toString());
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			try {
				// The JSON text is URL-encoded as UTF-8 before sending; for example {"uid":1}
				// becomes %7B%22uid%22%3A1%7D.
				String strEntity = URLEncoder.encode(objectFB.toString(),
						"UTF-8");
				StringEntity entity = new StringEntity(strEntity);
				entity.setContentType("application/json");
				httpPost.setEntity(entity);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			HttpClient client = new DefaultHttpClient();

			try {
				HttpResponse response = client.execute(httpPost);
				// Any status other than 200, or an exception, leaves result as "", which
				// onPostExecute treats as failure.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = response.getEntity();
					InputStream inputStream = httpEntity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(inputStream));
					String outputString = "";
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Lines are joined without separators, so the reply loses its line breaks.
						outputString = outputString + line;
					}
					result = outputString;

					inputStream.close();
					reader.close();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A failed request (an empty result) records nothing, so the post can be voted again.
			if (result.equals("")) {
				return;
			}
			// update sqlite
			ContentValues values = new ContentValues();
			values.put("bid", currentContent.getBid());
			values.put("name", currentContent.getTitle());
			values.put("flag", 1);
			DBHelper helper = new DBHelper(getContext());
			helper.open();
			helper.insert(values);

			// update view content
			switch (voteFlag) {
			case 1:
				TextView supposeTextView = (TextView) buttonParent
						.findViewById(R.id.support_text);
				// Example: a post with supposeNum 10 shows 11 here, and the new Content with 11
				// replaces the old one through addItem, so the next getView also shows 11.
				supposeTextView
						.setText(String.valueOf(currentContent.getSupposeNum() + 1));
				Content supposeContent = new Content(currentContent.getBid(),
						currentContent.getUid(), currentContent.getUserName(),
						currentContent.getUserIcon(), currentContent.getGender(),
						currentContent.getSupposeNum() + 1,
						currentContent.getOpposeNum(), currentContent.getTitle(),
						currentContent.getDetails(), currentContent.getImg(),
						currentContent.getVidioString(),
						currentContent.getCommentNum(),
						currentContent.getCreate_timestamp(),
						currentContent.getBlog_type());
				addItem(supposeContent);
				// Writes the updated post to the cache file named by path.
				bufferStore.writeSingle(supposeContent);
				helper.close();
				break;
			case -1:
				TextView opposeTextView = (TextView) buttonParent
						.findViewById(R.id.oppose_text);
				opposeTextView
						.setText(String.valueOf(currentContent.getOpposeNum() - 1));
				Content opposeContent = new Content(currentContent.getBid(),
						currentContent.getUid(), currentContent.getUserName(),
						currentContent.getUserIcon(), currentContent.getGender(),
						currentContent.getSupposeNum(),
						currentContent.getOpposeNum() - 1,
						currentContent.getTitle(), currentContent.getDetails(),
						currentContent.getImg(), currentContent.getVidioString(),
						currentContent.getCommentNum(),
						currentContent.getCreate_timestamp(),
						currentContent.getBlog_type());
				addItem(opposeContent);
				bufferStore.writeSingle(opposeContent);
				helper.close();
				break;
			}

		}

		private Object getApplicationContext() {
			return null;
		}

	}

	/**
	 * The task copies currentContent when constructed here, right after the click set it.
	 */
	private void requestSavePost() throws MalformedURLException {

		URL requestUrl = new URL(ParamGlobal.SERVER_ADDRESSString
				+ ParamGlobal.COLLECT);
		RequestPostSaveTask loadDataTask = new RequestPostSaveTask();
		loadDataTask.execute(requestUrl);

	}

	class RequestPostSaveTask extends AsyncTask<URL, Void, String> {
		private final Content currentContent = MyArraryAdapter.this.currentContent;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(URL... params) {
			String result = "";
			JSONObject object = new JSONObject();
			try {
				// The body carries the logged-in user's uid, target 1 and the post's bid as
				// target_id.
				object.put("uid", LoginModel.uid);
				object.put("target", 1);
				object.put("target_id", currentContent.getBid());

			} catch (JSONException e) {
				e.printStackTrace();
			}

			HttpPost postPublishServer = new HttpPost(params[0].toString());
			postPublishServer.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			try {
				String strEntity = URLEncoder.encode(object.toString(),
						"UTF-8");
				StringEntity entity = new StringEntity(strEntity);
				entity.setContentType("application/json");
				postPublishServer.setEntity(entity);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			HttpClient client = new DefaultHttpClient();
			try {
				HttpResponse response = client.execute(postPublishServer);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = response.getEntity();
					InputStream inputStream = httpEntity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(inputStream));
					String outputString = "";
					String line = null;
					while ((line = reader.readLine()) != null) {
						outputString += line;
					}
					// textSuccess is an adapter field set on the background thread; onPostExecute
					// reads it and resets it to false for the next save.
					textSuccess = true;
					result = outputString;
					inputStream.close();
					reader.close();
				} else if (response.getStatusLine().getStatusCode() == 464) {
					result = "464";
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {

			if (textSuccess) {

				Toast.makeText(getContext(), "收藏成功！！！", Toast.LENGTH_SHORT).show();
				textSuccess = false;
			}
			if (result.equals("464")) {
				Toast.makeText(getContext(), "亲,该帖子已收藏！！！", Toast.LENGTH_SHORT)
						.show();

			}
		}
	}

	private boolean textSuccess = false;

	/**
	 * Bitmaps fetched by LoadImageTask, keyed by their URL.
	 */
	private HashMap<URL, Bitmap> mCacheMap = new HashMap<URL, Bitmap>();

	/**
	 * Loads one image into an ImageButton while a progress bar is shown; the bar is hidden only
	 * when a bitmap arrives, so a failed load leaves it visible.
	 */
	class LoadImageTask extends AsyncTask<URL, Void, Bitmap> {

		private ImageButton imageView;

		ProgressBar progressBar_imageLoading;

		public LoadImageTask(ImageButton imageView,
				ProgressBar progressBar_imageLoading) {
			this.imageView = imageView;
			this.progressBar_imageLoading = progressBar_imageLoading;
		}

		@Override
		protected void onPreExecute() {
			progressBar_imageLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(URL... params) {

			Bitmap bitmap = null;
			InputStream is = null;
			try {

				HttpURLConnection conn = (HttpURLConnection) params[0]
						.openConnection();
				// Each of the connect and read timeouts is 1000 ms.
				conn.setConnectTimeout(1000);
				conn.setReadTimeout(1000);

				int responseCode = conn.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					mCacheMap.put(params[0], bitmap); // 加入缓存
				} else {
					// A non-200 response returns null before anything is cached; finally still
					// runs, but is is still null.
					return null;
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

			return bitmap;

		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			if (bitmap != null) {
				progressBar_imageLoading.setVisibility(View.INVISIBLE);
				imageView.setImageBitmap(bitmap);
			}
		}

	}

	/**
	 * Registered in the constructor for the same action string that onReceive checks.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.example.action.mybroadcast")) {
				Bundle bundle = intent.getExtras();
				// A missing bundle or a false or absent "delete" extra leaves the list untouched.
				if (bundle != null) {
					boolean deleteBool = bundle.getBoolean("delete");
					if (deleteBool) {
						clearList();
					}
				}
			}
		}
	}

}
