/*
 * Base for media detail fragments: it keeps the hosting activity when that host is a
 * MediaDetailActivity, and declares the listener through which a subclass asks the host to play a
 * stream.
 */
package butter.droid.fragments.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import butter.droid.activities.MediaDetailActivity;
import butter.droid.base.torrent.StreamInfo;

public abstract class BaseDetailFragment extends Fragment {
    protected MediaDetailActivity mActivity;
    protected View mRoot;
    protected FragmentListener mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MediaDetailActivity) {
            // Any other host leaves mActivity null, so subclasses must check it before use.
            mActivity = (MediaDetailActivity) context;
        }
    }

    /**
     * Callbacks from this fragment to its object
     */
    public interface FragmentListener {
        void playStream(StreamInfo streamInfo);
    }
}
