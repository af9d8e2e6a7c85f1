/*
 * Checks the list screens against the stub server: the daily picks, the bottom tab host, a channel
 * screen's sub-tabs, the six hottest and freshest lists of three channels, and the cache-clearing
 * screen. Each test builds activities with Robolectric and waits for adapters that background
 * requests fill. It then checks the request bodies the server recorded, started intents, toasts,
 * dialogs and the cache files read and written through BufferStore. Tests set static flags in
 * ParamGlobal and LoginModel to steer the login, storage and network branches.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import arrayAdapter.MyArraryAdapter;

import com.jalsavan.imgtxt.R;

import dataObj.BufferStore;

import global.ParamGlobal;

import login.LoginActivity;
import login.model.LoginModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import secondActivity.LookGifActivity;
import secondActivity.LookPicActivity;
import secondActivity.SubmitDraftActivity;

import share.ShareActivity;

import stubserver.StubServer;

import support.AppTest;

import xlist.XListView;

import java.util.Arrays;
import java.util.List;

public class BrowsingTest extends AppTest {

	/**
	 * Builds and sets up the activity, then waits until its img_txt_list adapter holds more than
	 * two rows. Callers therefore get a list already filled from the server, with the seeded posts
	 * plus any they added first. Callers look the list up again themselves.
	 */
	private <T extends Activity> T openList(Class<T> type) throws Exception {
		T activity = Robolectric.buildActivity(type).setup().get();
		final ListView list = activity.findViewById(R.id.img_txt_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		return activity;
	}

	@Test
	public void dailyPicksShowEveryKindAndOpenComments() throws Exception {
		RecommendedDailyActivity daily = Robolectric.buildActivity(RecommendedDailyActivity.class).setup().get();
		ListView list = daily.getListView();
		waitFor(() -> list.getAdapter() != null);
		// The seeded daily data gives four rows, and the request must name channel 4.
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(lastCall(server, "get_channel").contains("\"channel_id\":4"));
		// The row at list position 1 must start CommentActivity and carry the post with bid 3 in
		// its "content" extra.
		list.performItemClick(null, 1, 0);
		Intent comment = shadowOf(daily).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
		assertEquals(3, ((Content) comment.getSerializableExtra("content")).getBid());

		// Back goes straight to onKeyDown. The screen answers with a confirm-exit alert instead of
		// leaving, and the alert's title is checked.
		daily.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
				android.view.KeyEvent.KEYCODE_BACK));
		assertEquals("退出开心福利社", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Look-more starts BottomActivity and also finishes the daily screen.
		daily.findViewById(R.id.look_more_btn).performClick();
		assertEquals(BottomActivity.class.getName(), started(daily));
		assertTrue(daily.isFinishing());
	}

	@Test
	public void emptyDailyPicksOpenTheTabs() throws Exception {
		// With every post removed the daily screen has nothing to list and starts the tabs by
		// itself, so the test only waits for that started activity.
		server.posts.clear();
		RecommendedDailyActivity daily = Robolectric.buildActivity(RecommendedDailyActivity.class).setup().get();
		waitFor(() -> shadowOf(daily).peekNextStartedActivity() != null);
		assertEquals(BottomActivity.class.getName(), started(daily));
	}

	@Test
	public void tabsSwitchChannelAndIcons() throws Exception {
		BottomActivity bottom = Robolectric.buildActivity(BottomActivity.class).setup().get();
		// The tab host opens on channel 1. Clicking channel3 sets channel_select to 3, switches to
		// TAB_GIF, and sets imageView3 to dongtu1 while imageView1 shows duanzi2.
		assertEquals(1, ParamGlobal.channel_select);
		bottom.findViewById(R.id.channel3).performClick();
		assertEquals(3, ParamGlobal.channel_select);
		assertEquals(BottomActivity.TAB_GIF, BottomActivity.mTabHost.getCurrentTabTag());
		assertEquals(R.drawable.dongtu1,
				shadowOf(((android.widget.ImageView) bottom.findViewById(R.id.imageView3)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.duanzi2,
				shadowOf(((android.widget.ImageView) bottom.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
		bottom.findViewById(R.id.channel4).performClick();
		assertEquals(BottomActivity.TAB_SETTING, BottomActivity.mTabHost.getCurrentTabTag());
		// Unlike on the daily screen, back is sent here through dispatchKeyEvent, and it must
		// raise the same exit alert.
		bottom.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals("退出开心福利社", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void channelSubTabsAndSubmitButton() throws Exception {
		PicActivity pic = Robolectric.buildActivity(PicActivity.class).setup().get();
		// Note the mapping: tab_right sets child_channel_select to 1 and tab_left sets it to 2.
		pic.findViewById(R.id.tab_right).performClick();
		assertEquals(1, ParamGlobal.child_channel_select);
		pic.findViewById(R.id.tab_left).performClick();
		assertEquals(2, ParamGlobal.child_channel_select);

		// When logged out, the submit button shows a dialog, and confirming it opens
		// LoginActivity. Once LoginModel.loginBoolean is true, the same button opens
		// SubmitDraftActivity directly.
		pic.findViewById(R.id.tougaopic).performClick();
		confirmLatestDialog();
		assertEquals(LoginActivity.class.getName(), started(pic));

		LoginModel.loginBoolean = true;
		pic.findViewById(R.id.tougaopic).performClick();
		assertEquals(SubmitDraftActivity.class.getName(), started(pic));
	}

	@Test
	public void sixListsAskTheirChannelAndKind() throws Exception {
		// One more post for each channel gives every list more than two rows for openList. Each
		// row holds the activity, the expected channel_id, the channel_kind (2 for hottest, 1 for
		// freshest) and the "type" extra sent to comments. That extra is channel times ten plus
		// kind, so PicHottestActivity gives 2*10+2 = 22.
		server.addPost(1, "更多段子", "第三个段子", "", 1);
		List<Object[]> lists = Arrays.asList(new Object[] { CrossTalkHottestActivity.class, 1, 2, 12 },
				new Object[] { CrossTalkFreshestActivity.class, 1, 1, 11 }, new Object[] { PicHottestActivity.class, 2, 2, 22 },
				new Object[] { PicFreshestActivity.class, 2, 1, 21 }, new Object[] { Gif_HottestActivity.class, 3, 2, 32 },
				new Object[] { Gif_FreshestActivity.class, 3, 1, 31 });
		server.addPost(2, "又一张图", "图", "sample.png", 2);
		server.addPost(2, "又一张动图", "动", "sample.gif", 3);
		for (Object[] row : lists) {
			@SuppressWarnings("unchecked")
			Activity activity = openList((Class<? extends Activity>) row[0]);
			String call = lastCall(server, "get_channel");
			assertTrue(call, call.contains("\"channel_id\":" + row[1]) && call.contains("\"channel_kind\":" + row[2]));
			ListView list = activity.findViewById(R.id.img_txt_list);
			// The first row's blog type must equal the channel, so each list shows only its own
			// channel. List position 1 opens adapter item 0, because positions sit one ahead of
			// adapter indexes.
			Content first = AppTest.<MyArraryAdapter>listAdapter(list).getItem(0);
			assertEquals((int) (Integer) row[1], first.getBlog_type());
			list.performItemClick(null, 1, 0);
			Intent comment = shadowOf(activity).getNextStartedActivity();
			assertEquals(first.getBid(), ((Content) comment.getSerializableExtra("content")).getBid());
			assertEquals((int) (Integer) row[3], comment.getIntExtra("type", 0));
		}
	}

	@Test
	public void pullDownRefreshesAndFooterLoadsMore() throws Exception {
		CrossTalkFreshestActivity activity = openList(CrossTalkFreshestActivity.class);
		XListView list = activity.findViewById(R.id.img_txt_list);
		long now = SystemClock.uptimeMillis();
		// The touch goes down at y 10 and moves to y 400, which puts the header in its ready
		// state. The post is added before the release, so the refresh that the release starts has
		// something new to fetch.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 400, 0));
		assertEquals(activity.getString(R.string.xlistview_header_hint_ready),
				((TextView) list.findViewById(R.id.xlistview_header_hint_textview)).getText().toString());
		server.addPost(2, "新段子", "刚发的", "", 1);
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 400, 0));
		assertEquals(activity.getString(R.string.xlistview_header_hint_loading),
				((TextView) list.findViewById(R.id.xlistview_header_hint_textview)).getText().toString());
		idleFor(2000);
		// The list held two rows, so three rows means the new post arrived. The pull-down request
		// carries up_down 0 and bid 2, the top row. The new post, bid 5, must come first, and the
		// header returns to its normal hint.
		waitFor(() -> AppTest.<MyArraryAdapter>listAdapter(list).getCount() == 3);
		assertTrue(lastCall(server, "get_channel").contains("\"up_down\":0"));
		assertTrue(lastCall(server, "get_channel").contains("\"bid\":2"));
		assertEquals(5, AppTest.<MyArraryAdapter>listAdapter(list).getItem(0).getBid());
		assertEquals(activity.getString(R.string.xlistview_header_hint_normal),
				((TextView) list.findViewById(R.id.xlistview_header_hint_textview)).getText().toString());

		// The clickable footer is the parent of its content view. Clicking it asks for older posts
		// with up_down 1 from the bottom row's bid 1. Nothing is older, so the answer is a toast
		// saying there is no new data.
		View footer = (View) list.findViewById(R.id.xlistview_footer_content).getParent();
		footer.performClick();
		idleFor(2000);
		waitFor(() -> lastToast() != null);
		assertTrue(lastCall(server, "get_channel").contains("\"bid\":1,\"up_down\":1"));
		assertTrue(lastToast().contains("暂无更新数据"));
	}

	@Test
	public void afterMoreRowTapsOpenTheRowsShownAndTheCacheHoldsThem() throws Exception {
		LoginModel.loginBoolean = true;
		LoginModel.uid = 1L;
		// The 33 posts cycle i%3 through blog types 1, 2 and 3, and only type 1 gets no image.
		// User 1 collects each of them, so every screen has enough rows for a second page. Each
		// screen row holds the activity, its list id and the number of the cache file to check,
		// where 0 means no file is checked.
		for (int i = 0; i < 33; i++) {
			server.users.get(1L).collected.add(server.addPost(1, "帖子" + i, "内容" + i, i % 3 == 0 ? "" : "sample.png", 1 + i % 3).bid);
		}
		List<Object[]> screens = Arrays.asList(new Object[] { CrossTalkHottestActivity.class, R.id.img_txt_list, 12 },
				new Object[] { CrossTalkFreshestActivity.class, R.id.img_txt_list, 11 },
				new Object[] { PicHottestActivity.class, R.id.img_txt_list, 22 },
				new Object[] { PicFreshestActivity.class, R.id.img_txt_list, 21 },
				new Object[] { Gif_HottestActivity.class, R.id.img_txt_list, 32 },
				new Object[] { Gif_FreshestActivity.class, R.id.img_txt_list, 31 },
				new Object[] { secondActivity.MyPublishActivity.class, R.id.publish_list, 0 },
				new Object[] { secondActivity.MySaveActivity.class, R.id.save_list, 0 });
		for (Object[] screen : screens) {
			@SuppressWarnings("unchecked")
			Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen[0]).setup().get();
			XListView list = activity.findViewById((Integer) screen[1]);
			// Every screen first shows 12 rows, and a footer click must add more.
			waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
			((View) list.findViewById(R.id.xlistview_footer_content).getParent()).performClick();
			idleFor(2000);
			waitFor(() -> list.getAdapter().getCount() > 12);
			MyArraryAdapter adapter = AppTest.<MyArraryAdapter>listAdapter(list);
			int rows = adapter.getCount();
			// Both ends are tapped: position 1 opens item 0 and position rows opens item rows-1.
			// This proves that rows added by the footer open their own post.
			list.performItemClick(null, 1, 0);
			assertEquals(adapter.getItem(0).getBid(),
					((Content) shadowOf(activity).getNextStartedActivity().getSerializableExtra("content")).getBid());
			list.performItemClick(null, rows, 0);
			assertEquals(screen[0].toString(), adapter.getItem(rows - 1).getBid(),
					((Content) shadowOf(activity).getNextStartedActivity().getSerializableExtra("content")).getBid());
			// Row 3 is made the first visible position, and the scroll listener, read by
			// reflection from AbsListView's mOnScrollListener, is told the list is idle. A refresh
			// after that must send the bid of adapter item 2, which is position 3 less one. The
			// regex needs a non-digit after the bid, so bid 3 would not also match 31.
			list.setSelection(3);
			idleFor(100);
			assertEquals(3, list.getFirstVisiblePosition());
			org.robolectric.util.ReflectionHelpers.<android.widget.AbsListView.OnScrollListener>getField(list, "mOnScrollListener")
					.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			int before = server.calls.size();
			((XListView.IXListViewListener) activity).onRefresh();
			idleFor(2000);
			waitFor(() -> lastCall(server, "").contains("\"up_down\":0") && server.calls.size() > before);
			assertTrue(screen[0].toString(), lastCall(server, "").matches(".*\"bid\":" + adapter.getItem(2).getBid() + "\\D.*"));
			// Lists with a cache number must have written every loaded row to
			// data/json<number>.txt, for example json12.txt for the text hottest list.
			if ((Integer) screen[2] > 0) {
				assertEquals(rows, new BufferStore(android.os.Environment.getExternalStorageDirectory() + "/data/json"
						+ screen[2] + ".txt").read().size());
			}
		}
	}

	@Test
	public void listsReadTheCardCacheOrWarnOffline() throws Exception {
		// When json12.txt holds one post with bid 40, the text hottest list shows it and sends no
		// get_channel request. With netConnect false, PicFreshestActivity only shows the
		// connect-network toast.
		ParamGlobal.haveSD = true;
		new BufferStore(android.os.Environment.getExternalStorageDirectory() + "/data/json12.txt").write(Arrays.asList(
				new Content(40, 1, "小明", "", 0, 1, 0, "缓存的段子", "内容", "", "", 0, 0, 1)));
		CrossTalkHottestActivity cached = Robolectric.buildActivity(CrossTalkHottestActivity.class).setup().get();
		ListView list = cached.findViewById(R.id.img_txt_list);
		assertEquals(40, AppTest.<MyArraryAdapter>listAdapter(list).getItem(0).getBid());
		assertFalse(called(server, "get_channel"));

		ParamGlobal.netConnect = false;
		Robolectric.buildActivity(PicFreshestActivity.class).setup();
		assertEquals("亲，请连接网络后再尝试！", lastToast());
	}

	@Test
	public void voteOncePerPostAndUpdateCache() throws Exception {
		ParamGlobal.haveSD = true;
		server.addPost(2, "又一张图", "图", "sample.png", 2);
		PicHottestActivity activity = openList(PicHottestActivity.class);
		ListView list = activity.findViewById(R.id.img_txt_list);
		MyArraryAdapter adapter = AppTest.<MyArraryAdapter>listAdapter(list);
		Content first = adapter.getItem(0);
		View row = adapter.getView(0, null, list);
		// Support must raise the server's favourite by one, the row's support text, and the first
		// entry cached in json22.txt.
		row.findViewById(R.id.support_btn).performClick();
		waitFor(() -> server.post(first.getBid()).favourite == first.getSupposeNum() + 1
				&& ((TextView) row.findViewById(R.id.support_text)).getText().toString()
						.equals(String.valueOf(first.getSupposeNum() + 1)));
		waitFor(() -> new BufferStore(android.os.Environment.getExternalStorageDirectory() + "/data/json22.txt").read()
				.get(0).getSupposeNum() == first.getSupposeNum() + 1);
		int calls = server.calls.size();
		// A further oppose or support on the same post must send nothing. The sleep and looper
		// idle let any reply be handled before the call count is compared.
		row.findViewById(R.id.oppose_btn).performClick();
		row.findViewById(R.id.support_btn).performClick();
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(calls, server.calls.size());

		Content second = adapter.getItem(1);
		// Passing row 0 as the convertView reuses that view for item 1, and its support text must
		// then be coloured like its comment text.
		View other = adapter.getView(1, adapter.getView(0, row, list), list);
		assertEquals(((TextView) other.findViewById(R.id.comment_text)).getCurrentTextColor(),
				((TextView) other.findViewById(R.id.support_text)).getCurrentTextColor());
		// With the post taken off the server the oppose request gets no success, so the shown
		// count stays at its old value. Once the post is restored, the next oppose takes boring to
		// -1 on both the server and the row.
		StubServer.Post gone = server.post(second.getBid());
		server.posts.remove(gone);
		other.findViewById(R.id.oppose_btn).performClick();
		waitFor(() -> lastCall(server, "fb").contains("\"target_id\":" + second.getBid()));
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(String.valueOf(second.getOpposeNum()), ((TextView) other.findViewById(R.id.oppose_text)).getText().toString());
		server.posts.add(gone);
		other.findViewById(R.id.oppose_btn).performClick();
		adapter.getView(0, null, list).findViewById(R.id.comment_btn).performClick();
		waitFor(() -> server.post(second.getBid()).boring == -1
				&& ((TextView) other.findViewById(R.id.oppose_text)).getText().toString().equals("-1"));
	}

	@Test
	public void collectNeedsLoginAndNetworkAndOnlyOnce() throws Exception {
		Gif_FreshestActivity activity = openList(Gif_FreshestActivity.class);
		ListView list = activity.findViewById(R.id.img_txt_list);
		View row = AppTest.<MyArraryAdapter>listAdapter(list).getView(0, null, list);
		// When logged out, saving opens LoginActivity. As user 1 the first save is recorded on the
		// server and toasted, and a second save gets the already-collected toast. With no active
		// network the connect toast comes at once, with no wait.
		row.findViewById(R.id.save_btn).performClick();
		assertEquals(LoginActivity.class.getName(), started(activity));

		LoginModel.loginBoolean = true;
		LoginModel.uid = 1L;
		row.findViewById(R.id.save_btn).performClick();
		waitFor(() -> "收藏成功！！！".equals(lastToast()));
		assertTrue(server.users.get(1L).collected.contains(AppTest.<MyArraryAdapter>listAdapter(list).getItem(0).getBid()));
		row.findViewById(R.id.save_btn).performClick();
		waitFor(() -> "亲,该帖子已收藏！！！".equals(lastToast()));

		shadowOf((android.net.ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		row.findViewById(R.id.save_btn).performClick();
		assertEquals("亲，请连接网络后再尝试！", lastToast());
	}

	@Test
	public void rowButtonsOpenViewersCommentsAndShare() throws Exception {
		server.addPost(2, "又一张动图", "动", "sample.gif", 3);
		Gif_HottestActivity gifs = openList(Gif_HottestActivity.class);
		ListView list = gifs.findViewById(R.id.img_txt_list);
		View row = AppTest.<MyArraryAdapter>listAdapter(list).getView(0, null, list);
		// Tapping the image on a gif row opens LookGifActivity. Share opens ShareActivity, and
		// comment opens CommentActivity with type 32 (channel 3, hottest).
		row.findViewById(R.id.img).performClick();
		assertEquals(LookGifActivity.class.getName(), started(gifs));
		row.findViewById(R.id.uesr_share_button).performClick();
		assertEquals(ShareActivity.class.getName(), started(gifs));
		row.findViewById(R.id.comment_btn).performClick();
		Intent comment = shadowOf(gifs).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
		assertEquals(32, comment.getIntExtra("type", 0));

		server.addPost(2, "又一张图", "图", "sample.png", 2);
		PicFreshestActivity pics = openList(PicFreshestActivity.class);
		ListView picList = pics.findViewById(R.id.img_txt_list);
		AppTest.<MyArraryAdapter>listAdapter(picList).getView(0, null, picList).findViewById(R.id.img).performClick();
		assertEquals(LookPicActivity.class.getName(), started(pics));

		// The adapter is built with type 11, the text freshest code, for a post that has an image.
		// It still requests the big image, but the image view must end GONE.
		server.pictures.put("joke.png", server.pictures.get("sample.png"));
		Content post = new Content(99, 2, "", "", 0, 0, 0, "带图段子", "段子", "joke.png", "", 0, 0, 1);
		MyArraryAdapter jokes = new MyArraryAdapter(pics, 11, R.layout.img_txt_item, new java.util.ArrayList<>(Arrays.asList(post)));
		View joke = jokes.getView(0, null, picList);
		waitFor(() -> called(server, "images/big/joke.png"));
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.GONE, joke.findViewById(R.id.img).getVisibility());
	}

	@Test
	public void clearCacheEmptiesAListOpenBeforeIt() throws Exception {
		CrossTalkFreshestActivity activity = openList(CrossTalkFreshestActivity.class);
		ListView list = activity.findViewById(R.id.img_txt_list);
		// Clearing the cache from MoreActivity and confirming must empty the list already open in
		// another activity and leave ParamGlobal.deleteBool false, with no activity started.
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.more_my_delete).performClick();
		confirmLatestDialog();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, AppTest.<MyArraryAdapter>listAdapter(list).getCount());
		assertFalse(ParamGlobal.deleteBool);
		assertNull(shadowOf(more).getNextStartedActivity());
		assertNotNull(list);
	}
}
