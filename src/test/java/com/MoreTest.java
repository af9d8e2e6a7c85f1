/*
 * Robolectric tests that drive the "more" screen and the features reached from it: the
 * login-dependent header and entries, the big-picture toggle, cache clearing, the user's post and
 * collection lists, feedback, the network receiver, WeChat registration and the version-update
 * download. Each test builds real activities, clicks or sets views, and then checks toasts,
 * started intents, preferences, files on external storage, static fields in ParamGlobal,
 * LoginModel and MyApplication, and the requests the StubServer recorded. Static login or network
 * fields are set before an activity is built so that its setup already sees them. The update test
 * puts MyApplication.serverVersion back at its end so later tests don't see it.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import arrayAdapter.MyArraryAdapter;

import com.jalsavan.imgtxt.R;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import dataObj.DBHelper;

import global.ParamGlobal;
import global.SettingUtils;

import login.LoginActivity;
import login.model.LoginModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import secondActivity.MyPublishActivity;
import secondActivity.MySaveActivity;

import share.AppRegister;

import support.AppTest;

import updateVersion.service.UpdateService;
import updateVersion.upgrade.MyApplication;

import java.io.File;

public class MoreTest extends AppTest {


	/**
	 * A logged-out screen is checked first, then a logged-in one, then the receiver cleanup and
	 * the logout broadcast. The screens are destroyed between steps so that only one instance at a
	 * time reacts to broadcasts.
	 */
	@Test
	public void moreScreenFollowsTheLoginAndOpensItsScreens() throws Exception {
		// setup() runs create, start and resume, so the views and their click listeners exist
		// before findViewById.
		org.robolectric.android.controller.ActivityController<MoreActivity> screen = Robolectric.buildActivity(MoreActivity.class).setup();
		MoreActivity more = screen.get();
		// The nickname field shows the not-logged-in placeholder, and the look_info entry stays
		// invisible until someone logs in.
		assertEquals("未登录", ((TextView) more.findViewById(R.id.more_user_nick)).getText().toString());
		assertEquals(View.INVISIBLE, more.findViewById(R.id.look_info).getVisibility());
		// While logged out, the save entry starts LoginActivity rather than the collection screen.
		more.findViewById(R.id.more_my_save).performClick();
		assertEquals(LoginActivity.class.getName(), started(more));
		more.findViewById(R.id.more_my_check).performClick();
		// The check entry only shows the not-yet-available toast and starts nothing.
		assertEquals("功能尚未开放，敬请期待！", lastToast());
		more.findViewById(R.id.more_my_suggest).performClick();
		assertEquals(SuggestActivity.class.getName(), started(more));
		more.findViewById(R.id.more_my_about).performClick();
		// follow() hands back the AboutActivity that the click started, so its version text can be
		// read.
		AboutActivity about = follow(more);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.version_num)).getText().toString());

		screen.destroy();
		// Login is seeded in two places: the static flag and the login_info preferences, where
		// "login"="1" marks an account login and login_nick holds the name the header shows.
		LoginModel.loginBoolean = true;
		RuntimeEnvironment.getApplication().getSharedPreferences("login_info", 0).edit().putString("login", "1")
				.putString("login_nick", "小明").commit();
		screen = Robolectric.buildActivity(MoreActivity.class).setup();
		more = screen.get();
		assertEquals("小明", ((TextView) more.findViewById(R.id.more_user_nick)).getText().toString());
		// Once logged in, the publish entry opens MyPublishActivity directly.
		more.findViewById(R.id.more_my_publish).performClick();
		assertEquals(MyPublishActivity.class.getName(), started(more));
		screen.destroy();
		// After destroy, no MoreActivity.MyBroadcastReceiver may still be registered with the
		// application; a leftover receiver would keep handling logout broadcasts for a dead
		// screen.
		for (org.robolectric.shadows.ShadowApplication.Wrapper registered
				: shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			assertFalse(registered.getBroadcastReceiver() instanceof MoreActivity.MyBroadcastReceiver);
		}
		screen = Robolectric.buildActivity(MoreActivity.class).setup();
		// A logout broadcast with exitLogin=true must reset the live header. idleFor(0) lets the
		// main looper deliver the broadcast before the check.
		screen.get().sendBroadcast(new Intent("com.exitLogin.mybroadcast").putExtra("exitLogin", true));
		idleFor(0);
		assertEquals("未登录", ((TextView) screen.get().findViewById(R.id.more_user_nick)).getText().toString());
		screen.destroy();
	}

	/**
	 * The load toggle is saved under load_type and makes list rows fetch the big image path.
	 */
	@Test
	public void bigPictureToggleIsKeptAndPicksTheBigUrl() throws Exception {
		// 2 is the value the receiver test below produces for a connected mobile network, so this
		// test runs in that network state.
		ParamGlobal.is_Wifi = 2;
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		((ToggleButton) more.findViewById(R.id.more_my_load)).setChecked(true);
		assertTrue(SettingUtils.get(more, "load_type", false));
		MoreActivity again = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertTrue(((ToggleButton) again.findViewById(R.id.more_my_load)).isChecked());
		((ToggleButton) again.findViewById(R.id.more_my_night)).setChecked(true);
		assertEquals("功能尚未开放，敬请期待！", lastToast());

		// The new post gets its own file name, so the server's request log can show which size was
		// fetched for this post alone.
		server.pictures.put("toggle.png", server.pictures.get("sample.png"));
		// 99 favourites are set so that this post is expected at position 0 of the hottest list,
		// which is the row rendered below.
		server.addPost(1, "大图", "大图", "toggle.png", 2).favourite = 99;
		PicHottestActivity pics = Robolectric.buildActivity(PicHottestActivity.class).setup().get();
		ListView list = pics.findViewById(R.id.img_txt_list);
		// The list fills after an asynchronous load, so the test waits until the ListView reports
		// more than two rows.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		// Calling getView directly for row 0 starts its image load without a layout pass.
		listAdapter(list).getView(0, null, list);
		// Only the big path may be requested. A call to the small path would mean the toggle was
		// ignored.
		waitFor(() -> called(server, "images/big/toggle.png"));
		assertFalse(called(server, "images/small/toggle.png"));
	}

	@Test
	public void clearCacheDeletesTheVotesAndTheCardData() throws Exception {
		// Opening and closing DBHelper creates coll.db on disk, so that its removal can be seen
		// afterwards.
		DBHelper help = new DBHelper(RuntimeEnvironment.getApplication());
		help.open();
		help.close();
		// A file is placed under data/ on external storage. The check below expects the whole data
		// folder to be removed, not just this file.
		File json = new File(Environment.getExternalStorageDirectory(), "data/json11.txt");
		json.getParentFile().mkdirs();
		json.createNewFile();
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.more_my_delete).performClick();
		// The clear entry only opens a dialog, and nothing is checked until its confirm button has
		// been pressed.
		confirmLatestDialog();
		assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("coll.db").exists());
		assertFalse(json.getParentFile().exists());
		// After clearing, ParamGlobal.deleteBool is set to true.
		assertTrue(ParamGlobal.deleteBool);
	}

	@Test
	public void deleteRemovesANestedFolder() throws Exception {
		// The tree has files at two depths. Since File.delete fails on a directory that still has
		// entries, delete must empty each folder before removing it.
		File root = new File(Environment.getExternalStorageDirectory(), "nest");
		new File(root, "a/b").mkdirs();
		new File(root, "a/b/c.txt").createNewFile();
		new File(root, "d.txt").createNewFile();
		MoreActivity.delete(root);
		assertFalse(root.exists());
	}

	@Test
	public void myPostsAndCollectionListTheUsersPosts() throws Exception {
		// The test logs in as uid 1 and adds post 4 to that user's collection, so the saved list
		// has a known first item.
		LoginModel.loginBoolean = true;
		LoginModel.uid = 1L;
		server.users.get(1L).collected.add(4L);
		MyPublishActivity publish = Robolectric.buildActivity(MyPublishActivity.class).setup().get();
		ListView list = publish.findViewById(R.id.publish_list);
		// The ListView counts more than two rows while its inner adapter holds two posts. The list
		// therefore carries extra rows around the posts.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		MyArraryAdapter mine = AppTest.<MyArraryAdapter>listAdapter(list);
		assertEquals(2, mine.getCount());
		// User 1's posts come back in descending bid order: 3, then 1.
		assertEquals(3, mine.getItem(0).getBid());
		assertEquals(1, mine.getItem(1).getBid());
		// List position 2 is the second post (bid 1): one row comes before the posts, so positions
		// are shifted by one.
		list.performItemClick(null, 2, 0);
		Intent comment = shadowOf(publish).getNextStartedActivity();
		// The click starts a screen that carries the chosen post as the serializable "content"
		// extra.
		assertEquals(1, ((Content) comment.getSerializableExtra("content")).getBid());
		// Loading more sends get_blog_history with the last bid shown (1). With nothing older, the
		// screen toasts that there is no new data. idleFor(2000) moves the looper clock on so that
		// delayed work can run.
		publish.onLoadMore();
		idleFor(2000);
		waitFor(() -> lastToast() != null);
		assertTrue(lastCall(server, "get_blog_history").contains("\"bid\":1"));
		assertTrue(lastToast().contains("暂无更新数据"));
		publish.findViewById(R.id.publish_back_btn).performClick();
		assertTrue(publish.isFinishing());

		// The collection screen lists the collected post 4 first.
		MySaveActivity save = Robolectric.buildActivity(MySaveActivity.class).setup().get();
		ListView saved = save.findViewById(R.id.save_list);
		waitFor(() -> saved.getAdapter() != null && saved.getAdapter().getCount() > 2);
		assertEquals(4, (AppTest.<MyArraryAdapter>listAdapter(saved)).getItem(0).getBid());
		// Refreshing sends get_collect_blog with "up_down":0 in its body.
		save.onRefresh();
		idleFor(2000);
		waitFor(() -> lastCall(server, "get_collect_blog").contains("\"up_down\":0"));
		save.findViewById(R.id.save_back_btn).performClick();
		assertTrue(save.isFinishing());
	}

	@Test
	public void feedbackNeedsTextAndNetworkAndSendsTheUid() throws Exception {
		SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class).setup().get();
		suggest.findViewById(R.id.suggset_send_btn).performClick();
		assertEquals("请输入反馈内容，亲！", lastToast());
		((EditText) suggest.findViewById(R.id.suggest_test)).setText("很好用");
		suggest.findViewById(R.id.suggset_send_btn).performClick();
		waitFor(suggest::isFinishing);
		assertEquals("您的反馈已提交成功！！", lastToast());
		assertEquals(ParamGlobal.YOUHU_ID + ":很好用", server.feedback.get(0));

		SuggestActivity offline = Robolectric.buildActivity(SuggestActivity.class).setup().get();
		// Removing the active network makes the next send stop at the connect-to-network toast.
		shadowOf((ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((EditText) offline.findViewById(R.id.suggest_test)).setText("再来");
		offline.findViewById(R.id.suggset_send_btn).performClick();
		assertEquals("亲，请连接网络后再尝试！", lastToast());
	}

	@Test
	public void receiverFollowsWifiMobileAndNone() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		NetBroadCastReceiver receiver = new NetBroadCastReceiver();
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(1, ParamGlobal.is_Wifi);
		assertTrue(ParamGlobal.netConnect);

		// The Wi-Fi slot now gets the disconnected info object, and mobile becomes connected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(2, ParamGlobal.is_Wifi);

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(0, ParamGlobal.is_Wifi);
		assertFalse(ParamGlobal.netConnect);
	}

	@Test
	public void appRegisterRegistersWithWeChat() {
		// Any intent triggers registration. WXAPIFactory keeps the id it was given in
		// registeredAppId.
		new AppRegister().onReceive(RuntimeEnvironment.getApplication(), new Intent());
		assertEquals("YOUR_WECHAT_APP_ID", WXAPIFactory.registeredAppId);
	}

	@Test
	public void newerServerVersionOffersTheUpdateAndDownloadsIt() throws Exception {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// onCreate is run again by hand to start the version check. The wait ends once the
		// server's version 2 and the name "V2.0" have been stored.
		app.onCreate();
		waitFor(() -> MyApplication.serverVersion == 2);
		assertEquals("V2.0", MyApplication.versionName);
		// With a newer server version, building BottomActivity shows the upgrade dialog.
		// Confirming it starts UpdateService with app_name set.
		BottomActivity bottom = Robolectric.buildActivity(BottomActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("软件升级", shadowOf(dialog).getTitle().toString());
		confirmLatestDialog();
		Intent start = shadowOf(bottom).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		assertEquals("开心福利社", start.getStringExtra("app_name"));

		// The service is created and onStartCommand is called by hand. The download is written to
		// jj/<app_name>.apk (4 bytes here), the service stops itself, and it posts a notification
		// that the download is done.
		UpdateService service = Robolectric.buildService(UpdateService.class, start).create().get();
		service.onStartCommand(start, 0, 1);
		File apk = new File(Environment.getExternalStorageDirectory(), "jj/开心福利社.apk");
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(4, apk.length());
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("下载完成，点击安装", done.extras.getString(Notification.EXTRA_TEXT));
		// The static version is reset, so later tests don't meet the upgrade dialog.
		MyApplication.serverVersion = 0;
	}
}
