package butter.droid.utils;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.Toast;

public class CheatSheet {

	private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

	/**
	 * Sets up a cheat sheet (tooltip) for the given view. Uses the view's
	 * content description as the text.
	 */
	public static void setup(final View view) {
		view.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return showCheatSheet(v, v.getContentDescription());
			}
		});
	}

	/**
	 * Sets up a cheat sheet (tooltip) for the given view. Uses the string
	 * resource as the text.
	 *
	 * @param stringResId
	 *            The resource id of the string to show.
	 */
	public static void setup(final View view, final int stringResId) {
		view.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return showCheatSheet(v, v.getContext().getString(stringResId));
			}
		});
	}

	/**
	 * Sets up a cheat sheet (tooltip) for the given view. Uses the text as the
	 * text.
	 */
	public static void setup(final View view, final CharSequence text) {
		view.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return showCheatSheet(v, text);
			}
		});
	}

	/**
	 * Removes the cheat sheet (tooltip) for the given view.
	 */
	public static void remove(View view) {
		view.setOnLongClickListener(null);
	}

	private static boolean showCheatSheet(View view, CharSequence text) {
		if (TextUtils.isEmpty(text)) {
			return false;
		}

		final int[] screenPos = new int[2]; // origin is device display
		final Rect displayFrame = new Rect(); // includes decorations (e.g.
												// status bar)
		view.getLocationOnScreen(screenPos);
		view.getWindowVisibleDisplayFrame(displayFrame);

		final Context context = view.getContext();
		final int viewWidth = view.getWidth();
		final int viewHeight = view.getHeight();
		final int viewCenterX = screenPos[0] + viewWidth / 2;
		final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		final int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * context.getResources().getDisplayMetrics().density);

		Toast cheatSheet = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		boolean showBelow = screenPos[1] < estimatedToastHeight;
		if (showBelow) {
			// Show below
			// Offsets are after decorations (e.g. status bar) are factored in
			cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, viewCenterX - screenWidth / 2, screenPos[1] - displayFrame.top + viewHeight);
		} else {
			// Show above
			// Offsets are after decorations (e.g. status bar) are factored in
			cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, viewCenterX - screenWidth / 2, screenPos[1] - displayFrame.top - estimatedToastHeight);
		}
		cheatSheet.show();
		return true;
	}

}
