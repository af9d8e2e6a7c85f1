/*
 * Drives the app from its launcher entry through the first screens a user reaches. It prints each
 * screen's visible text, every row of the daily list, and the title and message of the latest
 * alert dialog. One stub server is made before the application exists and is handed to AppTest
 * through serve(), so requests sent during startup reach it. Each screen is reached by following
 * the activity the one before it started, so the steps must run in this order.
 */
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;
import support.AppTest;
import updateVersion.upgrade.MyApplication;

/**
 * The start: launches the launcher activity and follows the app's own flow to the daily picks,
 * then to the main tabs that "看更多" opens.
 */
public class AppStart extends AppTest {
	private static StubServer running;

	/** Robolectric runs this before it creates the application, whose onCreate asks for the version. */
	@BeforeClass
	public static void serveBeforeTheAppIsCreated() throws Exception {
		running = seededServer();
	}

	@Override
	protected StubServer serve() {
		// Hands AppTest the server built in serveBeforeTheAppIsCreated.
		return running;
	}

	@Test
	public void start() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// The package manager's launch intent names the activity the manifest marks as the entry,
		// so no class is fixed here.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity intro = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("== " + intro.getClass().getName() + ": " + texts(intro.getWindow().getDecorView()));
		// The intro screen moves on by starting another activity, so the test waits for one to be
		// started before following it.
		waitFor(() -> org.robolectric.Shadows.shadowOf(intro).peekNextStartedActivity() != null);
		Activity daily = follow(intro);
		ListView list = daily.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		System.out.println("== " + daily.getClass().getName() + ": " + texts(daily.getWindow().getDecorView()));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("   row " + (i + 1) + ": " + texts(list.getAdapter().getView(i, null, list)));
		}
		// The look-more click waits until MyApplication.serverVersion is above zero, so the
		// version reply is stored before the tabs screen opens.
		waitFor(() -> MyApplication.serverVersion > 0);
		daily.findViewById(com.jalsavan.imgtxt.R.id.look_more_btn).performClick();
		Activity tabs = follow(daily);
		System.out.println("== " + tabs.getClass().getName() + ": " + texts(tabs.getWindow().getDecorView()));
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("== dialog " + org.robolectric.Shadows.shadowOf(update).getTitle() + ": "
				+ org.robolectric.Shadows.shadowOf(update).getMessage());
	}
}
