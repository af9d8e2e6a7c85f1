/*
 * Robolectric tests for accounts: registration, password, QQ and Weibo login, the user-info screen
 * with binding and logout, automatic re-login at startup, and the setup button. The tests fill and
 * click views, then wait for the asynchronous server reply to show up in LoginModel's static
 * fields, in toasts or in shared preferences. The StubServer starts with users 1 and 2, so a newly
 * created account gets uid 3. The "login" preference records how the user logged in: "1" for an
 * account login, "2" for QQ, "3" for Weibo.
 */
package login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.IntroduceActivity;
import com.MoreActivity;
import com.jalsavan.imgtxt.R;

import global.ParamGlobal;

import login.model.LoginModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import setup.SetUpActivity;

import stubserver.StubServer;

import support.AppTest;

public class AccountTest extends AppTest {
	/**
	 * The well-known MD5 hex digest of "123456". The server stores this form as the password, and
	 * saved logins replay it.
	 */
	private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}


	/**
	 * Fills the registration form and submits it. The activity is returned so that the caller can
	 * check what it started.
	 */
	private ZhuceActivity register(String name, String password, String mail) {
		ZhuceActivity zhuce = Robolectric.buildActivity(ZhuceActivity.class).setup().get();
		type(zhuce, R.id.zhuce_userName, name);
		type(zhuce, R.id.zhuce_userpasswd, password);
		type(zhuce, R.id.zhuce_usermail, mail);
		zhuce.findViewById(R.id.enter).performClick();
		return zhuce;
	}

	@Test
	public void registerCreatesTheUserAndOpensUserInfo() throws Exception {
		ZhuceActivity zhuce = register("小刚", "123456", "xiaogang@example.com");
		// uid 3 is the next free id after the seeded users 1 and 2.
		waitFor(() -> LoginModel.uid == 3L);
		assertEquals(MD5_123456, server.users.get(3L).passwd);
		assertEquals("1", prefs("login_info").getString("login", ""));
		assertEquals(UserInfoActivity.class.getName(), started(zhuce));
	}

	@Test
	public void registerRejectsEmptyFieldsTakenNamesAndServerErrors() throws Exception {
		// An empty password is refused on the spot, so the toast needs no wait.
		register("小刚", "", "xiaogang@example.com");
		assertEquals("未填完全注册信息？", lastToast());
		// "小明" already exists as user 1, so the server answers that the name or mail is taken.
		register("小明", "123456", "new@example.com");
		waitFor(() -> "亲，用户名或者邮箱已经存在了！".equals(lastToast()));
		// A user inserted straight into the server makes the next registration fail with the
		// server-error toast.
		server.users.put(99L, new StubServer.User());
		register("又一人", "123456", "another@example.com");
		waitFor(() -> "服务器出错了！".equals(lastToast()));
		// No registration in this test added a user: the count is the two seeded users plus the
		// one put in by hand.
		assertEquals(2 + 1, server.users.size());
	}

	@Test
	public void loginWithRightAndWrongPassword() throws Exception {
		// The nickname stored in login_nick_info prefills the user-name field.
		prefs("login_nick_info").edit().putString("login_nick", "小明").commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("小明", ((TextView) login.findViewById(R.id.userID_text)).getText().toString());
		type(login, R.id.userciPher_text, "wrong");
		login.findViewById(R.id.loing_button).performClick();
		waitFor(() -> "亲,帐号或者密码错误，请重新输入!".equals(lastToast()));
		// A wrong password leaves uid at 0.
		assertEquals(Long.valueOf(0), LoginModel.uid);

		type(login, R.id.userciPher_text, "123456");
		login.findViewById(R.id.loing_button).performClick();
		waitFor(() -> "登录成功!".equals(lastToast()));
		assertEquals(Long.valueOf(1), LoginModel.uid);
		assertEquals("小明", LoginModel.nickname);
		// A successful login also stores uid 1 in platform_login_info and finishes the login
		// screen.
		assertEquals(1, prefs("platform_login_info").getLong("uid", 0));
		assertTrue(login.isFinishing());

		LoginActivity other = Robolectric.buildActivity(LoginActivity.class).setup().get();
		other.findViewById(R.id.button2).performClick();
		assertEquals(ZhuceActivity.class.getName(), started(other));
		other.findViewById(R.id.loing_closbtn).performClick();
		assertTrue(other.isFinishing());
	}

	@Test
	public void qqLoginCreatesAnUnknownAccount() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.qqLayout).performClick();
		waitFor(() -> LoginModel.uid == 3L);
		StubServer.User user = server.users.get(3L);
		assertEquals(prefs("qq_user_info").getString("openid", ""), user.openIds.get(ParamGlobal.qq_platform));
		assertEquals("2", prefs("login_info").getString("login", ""));
		assertEquals(user.nickname, prefs("login_info").getString("qq_login_nick", ""));
		assertTrue(LoginModel.loginBoolean);
	}

	@Test
	public void weiboLoginAsksOpenLoginAndCreatesTheUser() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.sinaLayout).performClick();
		WeiboActivity weibo = follow(login);
		waitFor(() -> LoginModel.uid == 3L);
		assertTrue(called(server, "open_login {\"open_platform_type\":1"));
		assertEquals(prefs("login_info").getString("open_id", ""), server.users.get(3L).openIds.get(1));
		assertEquals("3", prefs("login_info").getString("login", ""));
		assertTrue(weibo.isFinishing());
	}

	@Test
	public void userInfoShowsNicknameAndBindsQq() throws Exception {
		LoginModel.loginBoolean = true;
		LoginModel.uid = 1L;
		// In the binding string, the first slot drives the Weibo icon and the second the QQ icon.
		LoginModel.open_platform_binding = "[1,0,0,0]";
		prefs("login_info").edit().putString("login", "1").putString("login_nick", "小明").commit();
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		assertEquals("小明", ((TextView) info.findViewById(R.id.login_nick)).getText().toString());
		assertEquals(View.VISIBLE, info.findViewById(R.id.weibo_bind_icon).getVisibility());
		assertEquals(View.INVISIBLE, info.findViewById(R.id.qq_bind_icon).getVisibility());

		// After the QQ bind, the server's string reads [0,1,0,0] and qq_bind stores qq=1. A new
		// screen then shows the QQ icon.
		info.findViewById(R.id.qqLayout_user_info).performClick();
		waitFor(() -> "[0,1,0,0]".equals(LoginModel.open_platform_binding));
		assertEquals(1, prefs("qq_bind").getInt("qq", 0));
		UserInfoActivity again = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.qq_bind_icon).getVisibility());
	}

	@Test
	public void userInfoRefusesTheSamePlatformAndLogsOut() throws Exception {
		LoginModel.loginBoolean = true;
		prefs("login_info").edit().putString("login", "2").commit();
		prefs("qq_back_user_info").edit().putString("nickname", "QQ小友").commit();
		// The more screen is built first so that it is alive to get the logout broadcast.
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		assertEquals("QQ小友", ((TextView) info.findViewById(R.id.login_nick)).getText().toString());
		// Someone logged in through QQ (login "2") who taps QQ bind gets the already-bound toast
		// and nothing is sent.
		info.findViewById(R.id.qqLayout_user_info).performClick();
		assertEquals("亲，已经绑定该帐号了！", lastToast());

		// Logout empties the login preference, clears loginBoolean and starts LoginActivity. Once
		// the main looper idles, the more screen shows the placeholder and the now-login view.
		info.findViewById(R.id.exit_login).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), started(info));
		assertEquals("", prefs("login_info").getString("login", ""));
		assertEquals(false, LoginModel.loginBoolean);
		assertEquals("未登录", ((TextView) more.findViewById(R.id.more_user_nick)).getText().toString());
		assertEquals(View.VISIBLE, more.findViewById(R.id.now_login).getVisibility());
	}

	@Test
	public void startLogsTheSavedAccountsInAgain() throws Exception {
		// Startup replays saved logins. An account login with the stored digest brings back uid 2.
		prefs("login_info").edit().putString("login", "1").putString("login_nick", "小红").putString("password", MD5_123456)
				.commit();
		Robolectric.buildActivity(IntroduceActivity.class).setup();
		waitFor(() -> LoginModel.uid == 2L);
		assertEquals("小红", LoginModel.nickname);

		// A QQ login replays open_login with open_platform_type 2 and the saved qq_id. The server
		// maps that open id to user 1.
		server.users.get(1L).openIds.put(ParamGlobal.qq_platform, "QQ-OPEN-ID");
		prefs("login_info").edit().putString("login", "2").putString("qq_id", "QQ-OPEN-ID").putString("qq_login_nick", "小Q")
				.commit();
		Robolectric.buildActivity(IntroduceActivity.class).setup();
		waitFor(() -> LoginModel.uid == 1L);
		assertTrue(called(server, "open_login {\"open_platform_type\":2,\"open_id\":\"QQ-OPEN-ID\"}"));
	}

	@Test
	public void setUpButtonOpensUserInfoOrLogin() throws Exception {
		SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class).setup().get();
		setUp.findViewById(R.id.setuploing).performClick();
		assertEquals(LoginActivity.class.getName(), started(setUp));
		LoginModel.loginBoolean = true;
		setUp.findViewById(R.id.setuploing).performClick();
		assertEquals(UserInfoActivity.class.getName(), started(setUp));
	}
}
