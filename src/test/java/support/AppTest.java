package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import global.ParamGlobal;
import login.model.LoginModel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.io.File;
import java.util.concurrent.Callable;

/** Starts the stub server with the seed data for each test and resets the app's statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LoginModel.uid = 0L;
		LoginModel.loginBoolean = false;
		LoginModel.nickname = "";
		LoginModel.open_platform_binding = "";
		ParamGlobal.netConnect = true;
		ParamGlobal.haveSD = false;
		ParamGlobal.is_Wifi = 1;
		ParamGlobal.deleteBool = false;
		ParamGlobal.open_bind = 0;
		ParamGlobal.select_platform = 0;
		ParamGlobal.channel_select = 1;
		java.lang.reflect.Field more = com.RecommendedDailyActivity.class.getDeclaredField("more");
		more.setAccessible(true);
		more.setInt(null, 0);
		server = serve();
	}

	/** The server a test talks to: by default a new one per test. */
	protected StubServer serve() throws Exception {
		return seededServer();
	}

	/** A stub server with the seed data, listening on the app's ports. */
	public static StubServer seededServer() throws Exception {
		return new StubServer(2, "V2.0", new byte[] { 'P', 'K', 3, 4 })
				.load(new File("stubs/server/data/seed.json"), new File("stubs/server/data/pictures")).start(10086, 80);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Lets the main looper run while background work finishes, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	public static boolean called(StubServer server, String prefix) {
		synchronized (server) {
			for (String call : server.calls) {
				if (call.startsWith(prefix)) {
					return true;
				}
			}
			return false;
		}
	}

	public static String lastCall(StubServer server, String name) {
		synchronized (server) {
			for (int i = server.calls.size() - 1; i >= 0; i--) {
				if (server.calls.get(i).startsWith(name) && server.calls.get(i).contains(" ")) {
					return server.calls.get(i);
				}
			}
			return null;
		}
	}

	/** Opens the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity started by " + from);
		}
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Moves the main looper's clock on, running what falls due. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** The class name of the activity the given one started last. */
	public static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** The adapter behind a list that has header or footer rows. */
	@SuppressWarnings("unchecked")
	public static <T extends android.widget.ListAdapter> T listAdapter(android.widget.ListView list) {
		return (T) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Presses the positive button of the latest alert dialog and lets its click run. */
	public static void confirmLatestDialog() {
		((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the latest toast, custom-view toasts included. */
	public static String lastToast() {
		android.widget.Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast.getView() != null) {
			return texts(toast.getView());
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts a screen shows, in view order. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append(" | ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
