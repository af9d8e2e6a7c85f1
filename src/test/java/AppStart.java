import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;

import support.AppTest;

/** The start: launches the launcher activity and follows the app's own flow to the daily picks. */
public class AppStart extends AppTest {
	@Test
	public void start() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity intro = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("== " + intro.getClass().getName() + ": " + texts(intro.getWindow().getDecorView()));
		waitFor(() -> org.robolectric.Shadows.shadowOf(intro).peekNextStartedActivity() != null);
		Activity daily = follow(intro);
		ListView list = daily.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		System.out.println("== " + daily.getClass().getName() + ": " + texts(daily.getWindow().getDecorView()));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("   row " + (i + 1) + ": " + texts(list.getAdapter().getView(i, null, list)));
		}
	}
}
