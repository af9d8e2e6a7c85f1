/*
 * Shows a list of comments, one row per comment with its floor number, nickname, text and a vote
 * count, and lets a logged-in user add one vote to a comment. The vote count shown comes from a
 * local CommentDBHelper table keyed by comment id. addItem fills that table, and LoadDataTask
 * raises the count by one after the server returns a non-empty reply. A vote click stores the
 * clicked comment, its count label and its stored count in adapter fields, then starts
 * LoadDataTask, which copies those fields when it is created. A user who is not logged in is sent
 * to LoginActivity instead.
 */
package arrayAdapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavan.imgtxt.R;

import dataObj.CommentContent;
import dataObj.CommentDBHelper;

import global.ParamGlobal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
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

/**
 * 自定义适配器类看评论的适配器文件
 */
public class ComentArraryAdapter extends ArrayAdapter<CommentContent> {
	private int resourceId;
	CommentContent currentContent;
	TextView supTextView;
	int supposeNum;
	/**
	 * The same list passed to the constructor; getCount, addItem and the click handler all read or
	 * change it directly.
	 */
	private List<CommentContent> list;
	private CommentDBHelper commentDBHelper;
	int num;
	
	public ComentArraryAdapter(Context context, int textViewResourceId,
			List<CommentContent> objects) {
		super(context, textViewResourceId, objects);
		resourceId = textViewResourceId;
		this.list=objects;
		commentDBHelper =new CommentDBHelper(getContext());
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		CommentContent  item = getItem(position);
		String  userName =item.getNickName();
		supposeNum=item.getFavourite();
		String commentString=item.getContentString();
		LinearLayout rowView;
		// A recycled row is cast to LinearLayout, so only rows built here may come back as
		// convertView.
		if (convertView == null) {
			rowView = new LinearLayout(getContext());
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(resourceId, rowView, true);
		} else {
			rowView = (LinearLayout)convertView;
		}
		//加载楼主名字
		TextView userTextView = (TextView) rowView.findViewById(R.id.floor_uesrname);
		// position is zero-based, so the first row reads "1楼" followed by the nickname.
		userTextView.setText(position+1+"楼     "+userName);
		//加载楼主顶的数目
		supTextView=(TextView) rowView.findViewById(R.id.ding_num11);
		// The count shown is the one stored locally for this comment id, not the favourite value
		// carried by the comment object.
		num = commentDBHelper.rawQuery(item.getCid());
		supTextView.setText(String.valueOf(num));
		final TextView dingNum = supTextView;
		//加载评论内容
		TextView  contTextView=(TextView) rowView.findViewById(R.id.floor_comment);
		contTextView.setText(commentString);
		Button dingButton = (Button) rowView.findViewById(R.id.ding_button);
		// The tag carries the row position so that the shared click handler can find its comment
		// in list.
		dingButton.setTag(position);
		dingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// LoadDataTask keeps its own copy of these fields from when it is started.
				currentContent=list.get((Integer)v.getTag());
				supTextView=dingNum;
				// The count is read again at click time, so the task adds one to the latest stored
				// value rather than the value from when the row was drawn.
				num=commentDBHelper.rawQuery(currentContent.getCid());
				if(LoginModel.loginBoolean){
					try {
						// The three fields above must be set before this call, because the task
						// reads them while it is being constructed.
						requestLoadData();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
				else{
					Intent intent=new Intent(getContext(), LoginActivity.class);
					getContext().startActivity(intent);
				}
				
			}
		});
		return rowView;
	}
	@Override
	public int getCount() {
		return list.size();
	}
	
	/**
	 *添加Item，写入数据库后按楼层重新排序
	 */
	public void addItem(CommentContent newList){
		boolean isFind=false;
		for(int i=0;i<list.size();i++){
			CommentContent oldContent=list.get(i);
			// Matches either the same cid reference or equal non-null cids. Only the first match
			// is replaced, and the new item sits at the end until the sort below.
			if(oldContent.getCid()==newList.getCid()
					||(oldContent.getCid()!=null&&oldContent.getCid().equals(newList.getCid()))){
				isFind=true;
				list.remove(oldContent);
				list.add(newList);
				break;
			}
		}
		if(!isFind){
			list.add(newList);
		}
		// Stores the comment's favourite count under its id, which getView later reads back as the
		// displayed count.
		ContentValues cv =new ContentValues();
		cv.put(CommentDBHelper.C_ID, newList.getCid());
		cv.put(CommentDBHelper.COMMENT_NUM, newList.getFavourite());
		commentDBHelper.insert(cv);//插入数据库
		// Sorting by floor restores order after the append: floors [1,2,3] with floor 2 replaced
		// become [1,3,2], then [1,2,3] again.
		Collections.sort(list,new Comparator<CommentContent>(){
			@Override
			public int compare(CommentContent lhs, CommentContent rhs) {
				return Integer.valueOf(lhs.getFloor()).compareTo(rhs.getFloor());
			}
		});//排序
	}
	/**
	 * 请求网络数据
	 */
	private void requestLoadData() throws MalformedURLException{
		// Joins the server address and the vote path from ParamGlobal; a malformed result throws
		// before any task starts.
		URL requestUrl=new URL(ParamGlobal.SERVER_ADDRESSString+ParamGlobal.SUPPOSE_OPPOSE);
		LoadDataTask loadDataTask=new LoadDataTask();
		loadDataTask.execute(requestUrl);
	}
	class LoadDataTask extends AsyncTask<URL, Void, String>{
		private final CommentContent currentContent = ComentArraryAdapter.this.currentContent;
		private final TextView supTextView = ComentArraryAdapter.this.supTextView;
		/**
		 * num is the stored count at click time; onPostExecute writes num+1, so a stored 5 becomes
		 * 6 in both the table and the label.
		 */
		private final int num = ComentArraryAdapter.this.num;
		@Override
		protected String doInBackground(URL... params) {
			JSONObject obj =new JSONObject();
			try{
	          obj.put("uid", LoginModel.uid);
	          obj.put("target",ParamGlobal.DING_CRITICISM);
	          // A JSONException from put is only printed, and the request is still sent with
	          // whatever fields were added.
	          obj.put("target_id",currentContent.getCid());
	          obj.put("fb",ParamGlobal.SUPPOSE);
			}
	       catch(JSONException e){
	          e.printStackTrace();
	      }
			HttpPost httpPost=new HttpPost(params[0].toString());
			System.out.println(params[0].toString());
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			try {
				// The JSON text is URL-encoded as UTF-8 and sent as the whole request body.
				String jsonString=URLEncoder.encode(obj.toString(), "UTF-8");
				StringEntity he =new StringEntity(jsonString);
				he.setContentType("application/json");
				httpPost.setEntity(he);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpClient hc =new DefaultHttpClient();
			String s="";
			try{
				HttpResponse ht =hc.execute(httpPost);
				// The body is read only on status 200. Any other status or exception leaves s
				// empty, which onPostExecute treats as a failed vote.
				if(ht.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					HttpEntity het =ht.getEntity();
					InputStream is=het.getContent();
					BufferedReader br=new BufferedReader(new InputStreamReader(is));
					String readLine;
					while((readLine=br.readLine())!=null){
						s+=readLine;
					}
					is.close();
					br.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				s="";
			} catch (IOException e) {
				e.printStackTrace();
				s="";
			} finally {
				// Runs on every path; each task creates its own client, so its connection manager
				// is shut down here.
				hc.getConnectionManager().shutdown();
			}
			return s;
		}
		@Override
		protected void onPreExecute() {

		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so it can update supTextView. A failed vote (an empty result)
			// changes neither the database nor the label.
			if(result.equals("")){
				return;
			}
			ContentValues cv =new ContentValues();
			cv.put(CommentDBHelper.C_ID, currentContent.getCid());
			cv.put(CommentDBHelper.COMMENT_NUM, num+1);
			commentDBHelper.update(currentContent.getCid(),cv);//更新数据库
			supTextView.setText(String.valueOf(num+1));
		}
	}
}
