/*
 * Tests CheatSheet's long-press toasts on views with a faked screen position. Each toast must be
 * short, anchored to the top and centered horizontally, and its y offset shows whether it sits
 * above or below the view; empty text or a removed cheat sheet must show nothing.
 */
package butter.droid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheatSheetTest {

    /**
     * The view reports x 0 and y top on screen, is laid out 100 by 40 pixels and gets a
     * FrameLayout parent, so CheatSheet sees a 40-pixel-tall view at a chosen height.
     */
    private static View viewAt(final int top) {
        View view = new View(RuntimeEnvironment.getApplication()) {
            @Override
            public void getLocationOnScreen(int[] outLocation) {
                outLocation[0] = 0;
                outLocation[1] = top;
            }
        };
        view.layout(0, 0, 100, 40);
        new FrameLayout(view.getContext()).addView(view);
        return view;
    }

    /**
     * Long-presses the view, requires the press to be handled and the toast's text, duration and
     * gravity to match, and returns the toast's y offset.
     */
    private static int longPressOffset(View view, String expected) {
        assertTrue(view.performLongClick());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, toast.getGravity());
        return toast.getYOffset();
    }

    @Test
    public void showsTheTextAboveOrBelowTheView() {
        View view = viewAt(500);
        view.setContentDescription("Play");
        CheatSheet.setup(view);
        // At y 500 the toast is 48 pixels above the view's top: offset 452.
        assertEquals(500 - 48, longPressOffset(view, "Play"));

        View nearTop = viewAt(10);
        CheatSheet.setup(nearTop, android.R.string.ok);
        // At y 10 the toast goes below the view instead: 10 plus the 40-pixel height gives 50.
        assertEquals(10 + 40, longPressOffset(nearTop, "OK"));
    }

    @Test
    public void emptyTextOrRemovedShowsNothing() {
        View view = viewAt(500);
        CheatSheet.setup(view, "");
        // Empty text leaves the long press unhandled, as does a removed cheat sheet, and no toast
        // is shown at all.
        assertFalse(view.performLongClick());
        CheatSheet.setup(view, "Cast");
        CheatSheet.remove(view);
        assertFalse(view.performLongClick());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
