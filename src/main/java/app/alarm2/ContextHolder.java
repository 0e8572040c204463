package app.alarm2;

import android.content.Context;

/**
 * Holds a `Context` for the implementing component.
 */
public interface ContextHolder {
	/**
	 * Retrieves the `Context` associated with the implementing component.
	 *
	 * @return the current `Context`.
	 */
	Context getContext();

	/**
	 * Attaches the given `Context` to the implementing component.
	 *
	 * @param context the `Context` to be attached.
	 */
	void attachContext(Context context);
}
