/*
 * Robolectric test of BaseDetailFragment. A minimal subclass supplies a FrameLayout root and is
 * added to an activity's content container, and the test checks what the base class records about
 * its host: mActivity is set for a MediaDetailActivity but stays null under a plain
 * FragmentActivity.
 */
package butter.droid.fragments.base;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import butter.droid.activities.MediaDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class BaseDetailFragmentTest {

    public static class DetailFragment extends BaseDetailFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // mRoot is inherited; assigning it lets the test compare it with the view that was
            // actually attached.
            mRoot = new FrameLayout(inflater.getContext());
            return mRoot;
        }
    }

    private static DetailFragment attachTo(FragmentActivity activity) {
        DetailFragment fragment = new DetailFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, "detail").commitNow();
        return fragment;
    }

    @Test
    public void showsItsViewInAMediaDetailActivityAndHoldsOnlyThat() {
        MediaDetailActivity activity = Robolectric.buildActivity(MediaDetailActivity.class).setup().get();
        DetailFragment fragment = attachTo(activity);
        assertSame(activity, fragment.mActivity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The root from onCreateView must be the content container's first child.
        assertSame(fragment.mRoot, content.getChildAt(0));
        // The same fragment hosted by a plain FragmentActivity must leave mActivity null.
        assertNull(attachTo(Robolectric.buildActivity(FragmentActivity.class).setup().get()).mActivity);
    }
}
