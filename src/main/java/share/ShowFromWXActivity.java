/*
 * Declares an activity that adds nothing to the base Activity behaviour.
 */
package share;

import android.app.Activity;

public class ShowFromWXActivity extends Activity  {
}
