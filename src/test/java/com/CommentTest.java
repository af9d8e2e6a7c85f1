/*
 * Checks the comment screen, which is opened with a post and a type code. It shows the post's
 * fields and loads comments from the stub server, or from the cache file data/json<bid>.txt when
 * that file holds any. The screen's sending, voting, collecting, sharing and paging are each
 * checked against server state, the shown text and the cache files. The helpers build the post
 * from the server's own record and open the activity with "content" and "type" extras. The last
 * two tests call the JSON helpers directly, with no activity.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import arrayAdapter.ComentArraryAdapter;

import com.jalsavan.imgtxt.R;

import dataObj.BufferStore;
import dataObj.CommentContent;
import dataObj.CommentDBHelper;
import dataObj.DBHelper;

import global.ParamGlobal;
import global.SettingUtils;

import jsonToListmap.JsonUtils;

import login.LoginActivity;
import login.model.LoginModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import secondActivity.LookPicActivity;

import share.ShareActivity;

import support.AppTest;
import stubserver.StubServer;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class CommentTest extends AppTest {

	/**
	 * Builds the Content from the server's record of the post, taking the nickname from the
	 * server's users map, so shown values can be compared with server fields.
	 */
	private Content content(long bid) throws Exception {
		StubServer.Post p = server.post(bid);
		return new Content(p.bid, p.uid, server.users.get(p.uid).nickname, "", 0, p.favourite, p.boring, p.title,
				p.content, p.image, p.video, p.criticismNum, p.timestamp, p.blogType);
	}

	/**
	 * The type is the same channel-times-ten-plus-kind code the lists pass, for example 11 for
	 * text freshest.
	 */
	private CommentActivity open(long bid, int type) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class);
		intent.putExtra("content", content(bid));
		intent.putExtra("type", type);
		return Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
	}

	/**
	 * Returns null until the list has an adapter, so waitFor conditions can call it before loading
	 * ends.
	 */
	private static ComentArraryAdapter comments(CommentActivity activity) {
		ListView list = activity.findViewById(R.id.list_comment);
		return list.getAdapter() == null ? null : AppTest.<ComentArraryAdapter>listAdapter(list);
	}

	private static String text(CommentActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void logIn() {
		LoginModel.loginBoolean = true;
		LoginModel.uid = 2L;
		LoginModel.nickname = "小红";
	}

	@Test
	public void showsThePostAndLoadsItsComments() throws Exception {
		CommentActivity activity = open(1, 11);
		// Seeded post 1 shows 5 in textView2 and 2 in textView1 and has two comments. The loaded
		// comments must be saved to data/json1.txt, and CommentDBHelper.rawQuery(1) must return 0.
		assertEquals("小明", text(activity, R.id.userName11));
		assertEquals("第一个段子", text(activity, R.id.comment_tiezi_title));
		assertEquals("5", text(activity, R.id.textView2));
		assertEquals("2", text(activity, R.id.textView1));
		waitFor(() -> comments(activity) != null);
		assertEquals(2, comments(activity).getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.no_comment_tip).getVisibility());
		assertEquals(0, new CommentDBHelper(activity).rawQuery(1));
		String saved = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "data/json1.txt").toPath()), "UTF-8");
		assertTrue(saved.contains("哈哈，太好笑了"));
		assertTrue(lastCall(server, "get_criticism").contains("\"bid\":1"));
	}

	@Test
	public void commentsComeFromTheCacheFileWhenItHoldsAny() throws Exception {
		// When data/json2.txt holds a comment, the screen shows it and sends no get_criticism
		// request.
		File file = new File(Environment.getExternalStorageDirectory(), "data/json2.txt");
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write("[{\"cid\":9,\"bid\":2,\"floor\":1,\"content\":\"缓存评论\",\"uid\":1,\"nickname\":\"小明\",\"icon\":\"\","
				+ "\"gender\":0,\"favourite\":0,\"boring\":0,\"create_timestamp\":0}]");
		writer.close();
		CommentActivity activity = open(2, 12);
		assertEquals("缓存评论", comments(activity).getItem(0).getContentString());
		assertFalse(called(server, "get_criticism"));
	}

	@Test
	public void noCommentsKeepTheTip() throws Exception {
		CommentActivity activity = open(2, 12);
		// Post 2 has no comments. After the reply is handled, the no-comment tip stays visible.
		waitFor(() -> called(server, "get_criticism"));
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_comment_tip).getVisibility());
	}

	@Test
	public void pictureSizeFollowsNetworkAndSettingAndOpensTheViewer() throws Exception {
		// The post added here gets bid 5, after the four seeded ones. With is_Wifi at 2 the screen
		// fetches the small image. Once load_type is set true, a newly opened screen fetches the
		// big one.
		ParamGlobal.is_Wifi = 2;
		server.pictures.put("comment.png", server.pictures.get("sample.png"));
		server.addPost(1, "评论图", "图", "comment.png", 2);
		CommentActivity activity = open(5, 22);
		waitFor(() -> called(server, "images/small/comment.png"));
		activity.findViewById(R.id.img11).performClick();
		assertEquals(LookPicActivity.class.getName(), started(activity));

		SettingUtils.set(activity, "load_type", true);
		open(5, 22);
		waitFor(() -> called(server, "images/big/comment.png"));
	}

	@Test
	public void votedPostShowsRedCounts() throws Exception {
		// A DBHelper row for bid 1 makes the support count text use holo_red_light.
		DBHelper help = new DBHelper(RuntimeEnvironment.getApplication());
		help.open();
		ContentValues values = new ContentValues();
		values.put("bid", 1L);
		help.insert(values);
		help.close();
		CommentActivity activity = open(1, 11);
		assertEquals(activity.getResources().getColor(android.R.color.holo_red_light),
				((TextView) activity.findViewById(R.id.textView2)).getCurrentTextColor());
	}

	@Test
	public void sendAsksForLoginWhenLoggedOutAndNetworkWhenOffline() throws Exception {
		CommentActivity activity = open(2, 12);
		// When logged out, send shows a dialog that leads to LoginActivity. With no active
		// network, send only toasts the connect message.
		activity.findViewById(R.id.send_btn).performClick();
		confirmLatestDialog();
		assertEquals(LoginActivity.class.getName(), started(activity));

		shadowOf((android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		activity.findViewById(R.id.send_btn).performClick();
		assertEquals("亲，请连接网络后再尝试！", lastToast());
	}

	@Test
	public void sendAppendsTheCommentAndRejectsEmptyOrSensitiveText() throws Exception {
		// Post 1 is seeded into json11.txt so the cached comment count can be checked afterwards.
		logIn();
		ParamGlobal.haveSD = true;
		new BufferStore(Environment.getExternalStorageDirectory() + "/data/json11.txt").write(Arrays.asList(content(1)));
		CommentActivity activity = open(1, 11);
		waitFor(() -> comments(activity) != null && comments(activity).getCount() == 2);
		activity.findViewById(R.id.send_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("评论界面", ((TextView) dialog.findViewById(R.id.tiele_name)).getText().toString());
		// An empty comment gets a toast. Text the server calls sensitive gets another toast, and
		// no row is added.
		dialog.findViewById(R.id.enter_button).performClick();
		assertEquals("亲，请输入评论内容！", lastToast());

		((TextView) dialog.findViewById(R.id.text_label)).setText("这是敏感词");
		dialog.findViewById(R.id.enter_button).performClick();
		waitFor(() -> "亲，您的标题或内容有敏感词！".equals(lastToast()));

		activity.findViewById(R.id.send_btn).performClick();
		dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.text_label)).setText("说得好");
		dialog.findViewById(R.id.enter_button).performClick();
		// A valid comment becomes floor 3 with the server's cid, is saved together with the old
		// comments in json1.txt, and raises the count cached in json11.txt to 3.
		waitFor(() -> comments(activity).getCount() == 3);
		StubServer.Comment added = server.comments.get(2);
		assertEquals("说得好", added.content);
		assertEquals(3, added.floor);
		CommentContent shown = comments(activity).getItem(2);
		assertEquals(3, shown.getFloor());
		assertEquals(Long.valueOf(added.cid), shown.getCid());
		String saved = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "data/json1.txt").toPath()), "UTF-8");
		assertTrue(saved.contains("说得好") && saved.contains("哈哈，太好笑了"));
		assertEquals(3, new BufferStore(Environment.getExternalStorageDirectory() + "/data/json11.txt").read().get(0).getCommentNum());
	}

	@Test
	public void voteCollectShareAndBackOnTheCommentScreen() throws Exception {
		logIn();
		// Seeded post 4 starts at 7. While it is off the server, support fails and the count stays
		// 7. After it is restored, support makes both 8.
		CommentActivity activity = open(4, 32);
		StubServer.Post post = server.post(4);
		server.posts.remove(post);
		activity.findViewById(R.id.support_btn11).performClick();
		waitFor(() -> lastCall(server, "fb") != null);
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("7", text(activity, R.id.textView2));
		server.posts.add(post);
		activity.findViewById(R.id.support_btn11).performClick();
		waitFor(() -> server.post(4).favourite == 8 && text(activity, R.id.textView2).equals("8"));
		// Still logged in, collecting from this screen must bring the success toast. Share opens
		// ShareActivity, and back finishes the screen.
		activity.findViewById(R.id.save_button).performClick();
		waitFor(() -> "收藏成功！！！".equals(lastToast()));
		activity.findViewById(R.id.uesr_share_button11).performClick();
		assertEquals(ShareActivity.class.getName(), started(activity));
		activity.findViewById(R.id.back_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void moreCommentsShowInFloorOrderAndASentCommentUnderThem() throws Exception {
		logIn();
		// Ten more comments give post 1 floors 1 to 12. The first page holds 10, and the footer,
		// clicked after scrolling to the end, loads the last 2 in floor order.
		for (int i = 3; i <= 12; i++) {
			server.addComment(1, 1, "第" + i + "条");
		}
		CommentActivity activity = open(1, 11);
		waitFor(() -> comments(activity) != null && comments(activity).getCount() == 10);
		xlist.XListView list = activity.findViewById(R.id.list_comment);
		list.setSelection(list.getCount() - 1);
		idleFor(100);
		((View) list.findViewById(R.id.xlistview_footer_content).getParent()).performClick();
		idleFor(2000);
		waitFor(() -> comments(activity).getCount() == 12);
		for (int i = 0; i < 12; i++) {
			assertEquals(i + 1, comments(activity).getItem(i).getFloor());
		}
		assertTrue(((TextView) comments(activity).getView(0, null, list).findViewById(R.id.floor_uesrname)).getText()
				.toString().startsWith("1楼"));

		// The sent comment lands below all loaded rows, at index 12 with floor 13.
		activity.findViewById(R.id.send_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.text_label)).setText("老周路过");
		dialog.findViewById(R.id.enter_button).performClick();
		waitFor(() -> comments(activity).getCount() == 13);
		assertEquals("老周路过", comments(activity).getItem(12).getContentString());
		assertEquals(13, server.comments.get(12).floor);
	}

	@Test
	public void pullDownAtTheTopRepeatsNoCommentOnScreenOrInTheCache() throws Exception {
		for (int i = 3; i <= 12; i++) {
			server.addComment(1, 1, "第" + i + "条");
		}
		CommentActivity activity = open(1, 11);
		waitFor(() -> comments(activity) != null && comments(activity).getCount() == 10);
		xlist.XListView list = activity.findViewById(R.id.list_comment);
		// A pull down at the top asks with up_down 1 and floor 1, the top floor. After paging, the
		// cache must hold exactly 12 comments with floors 1 to 12, so nothing is repeated.
		pullDown(list);
		waitFor(() -> lastCall(server, "get_criticism").contains("\"up_down\":1"));
		assertTrue(lastCall(server, "get_criticism").contains("\"floor\":1"));
		list.setSelection(list.getCount() - 1);
		idleFor(100);
		((View) list.findViewById(R.id.xlistview_footer_content).getParent()).performClick();
		idleFor(2000);
		waitFor(() -> comments(activity).getCount() == 12);
		String saved = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "data/json1.txt").toPath()), "UTF-8");
		List<CommentContent> cached = AnalysisJSON.getCommentContents(saved);
		assertEquals(12, cached.size());
		for (int i = 0; i < 12; i++) {
			assertEquals(i + 1, cached.get(i).getFloor());
		}

		// Post 2 starts empty with the tip shown. Pulling down after a comment arrives fills the
		// list and hides the tip.
		CommentActivity empty = open(2, 12);
		waitFor(() -> lastCall(server, "get_criticism").contains("\"bid\":2"));
		Thread.sleep(300);
		idleFor(300);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.no_comment_tip).getVisibility());
		server.addComment(2, 1, "沙发");
		pullDown(empty.findViewById(R.id.list_comment));
		waitFor(() -> comments(empty) != null && comments(empty).getCount() > 0);
		assertEquals("沙发", comments(empty).getItem(0).getContentString());
		assertEquals(View.GONE, empty.findViewById(R.id.no_comment_tip).getVisibility());
	}

	/**
	 * Makes the same gesture as the list refresh: down at y 10, drag to y 400, release, then 2000
	 * ms of idle time.
	 */
	private void pullDown(View list) {
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 400, 0));
		idleFor(2000);
	}

	@Test
	public void commentUpvoteCountsOnTheTappedRowAndIsKept() throws Exception {
		CommentActivity activity = open(1, 11);
		waitFor(() -> comments(activity) != null);
		ListView list = activity.findViewById(R.id.list_comment);
		View row = comments(activity).getView(0, null, list);
		View second = comments(activity).getView(1, null, list);
		// A ding while logged out opens LoginActivity. Logged in, each ding adds one to the
		// server's first comment and to that row only, and the request carries target 2. Unlike
		// post votes, a second ding counts.
		row.findViewById(R.id.ding_button).performClick();
		assertEquals(LoginActivity.class.getName(), started(activity));

		logIn();
		row.findViewById(R.id.ding_button).performClick();
		waitFor(() -> server.comments.get(0).favourite == 1
				&& ((TextView) row.findViewById(R.id.ding_num11)).getText().toString().equals("1"));
		assertEquals("0", ((TextView) second.findViewById(R.id.ding_num11)).getText().toString());
		assertTrue(lastCall(server, "fb").contains("\"target\":2"));
		row.findViewById(R.id.ding_button).performClick();
		waitFor(() -> server.comments.get(0).favourite == 2
				&& ((TextView) row.findViewById(R.id.ding_num11)).getText().toString().equals("2"));
		// With the comment taken off the server the ding fails and the row stays at 2. Reopening
		// the screen still shows 2 and 0.
		StubServer.Comment gone = server.comments.remove(0);
		int calls = server.calls.size();
		row.findViewById(R.id.ding_button).performClick();
		waitFor(() -> server.calls.size() > calls);
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("2", ((TextView) row.findViewById(R.id.ding_num11)).getText().toString());
		server.comments.add(0, gone);

		CommentActivity again = open(1, 11);
		waitFor(() -> comments(again) != null);
		ListView reopened = again.findViewById(R.id.list_comment);
		assertEquals("2", ((TextView) comments(again).getView(0, null, reopened).findViewById(R.id.ding_num11)).getText().toString());
		assertEquals("0", ((TextView) comments(again).getView(1, null, reopened).findViewById(R.id.ding_num11)).getText().toString());
	}

	@Test
	public void commentParsingSortsByFloorAndSurvivesBadInput() {
		// Parsing sorts by floor, so cid 6 with floor 1 comes first. Text that is not JSON gives
		// an empty list, and an entry holding only a cid is dropped, leaving one.
		List<CommentContent> list = AnalysisJSON.getCommentContents("[" + comment(5, 2) + "," + comment(6, 1) + "," + comment(7, 3) + "]");
		assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(list.get(0).getFloor(), list.get(1).getFloor(), list.get(2).getFloor()));
		assertEquals(Long.valueOf(6), list.get(0).getCid());
		assertTrue(AnalysisJSON.getCommentContents("not json").isEmpty());
		assertEquals(1, AnalysisJSON.getCommentContents("[" + comment(8, 1) + ",{\"cid\":9}]").size());
	}

	private static String comment(long cid, int floor) {
		return "{\"cid\":" + cid + ",\"bid\":1,\"floor\":" + floor + ",\"content\":\"c\",\"uid\":1,\"nickname\":\"n\","
				+ "\"icon\":\"\",\"gender\":0,\"favourite\":0,\"boring\":0,\"create_timestamp\":0}";
	}

	@Test
	public void jsonConnectJoinsArraysAndSkipsAnEmptySide() {
		// JsonConnect joins two arrays into one. An empty or unparsable side is skipped, and the
		// other array is returned.
		assertEquals("[1,2,3]", JsonUtils.JsonConnect("[1,2]", "[3]"));
		assertEquals("[3]", JsonUtils.JsonConnect("", "[3]"));
		assertEquals("[1]", JsonUtils.JsonConnect("[1]", "bad"));
	}
}
