package butter.droid.fragments.base;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import butter.droid.activities.MediaDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class BaseDetailFragmentTest {

    public static class DetailFragment extends BaseDetailFragment {
    }

    private static DetailFragment attachTo(Class<? extends FragmentActivity> type) {
        FragmentActivity activity = Robolectric.buildActivity(type).setup().get();
        DetailFragment fragment = new DetailFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "detail").commitNow();
        return fragment;
    }

    @Test
    public void holdsOnlyAMediaDetailActivity() {
        DetailFragment fragment = attachTo(MediaDetailActivity.class);
        assertSame(fragment.getActivity(), fragment.mActivity);
        assertNull(attachTo(FragmentActivity.class).mActivity);
    }
}
