/*
 * An activity on the support FragmentActivity that adds no members or behavior of its own.
 */
package butter.droid.activities;

import android.support.v4.app.FragmentActivity;

public class MediaDetailActivity extends FragmentActivity {
}
