package app.compat.view;

import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ColorStateListDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawable tint and outline helpers for the different platform versions.
 */
public abstract class DrawableTintHelper {
	/**
	 * Returns null for any drawable that is neither a ColorDrawable nor, from API 29, a
	 * ColorStateListDrawable.
	 */
	public static ColorStateList getColorStateList2(final Drawable d) {
		if (d instanceof ColorDrawable)
			return ColorStateList.valueOf(((ColorDrawable) d).getColor());
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && d instanceof ColorStateListDrawable)
			// NOTE: A ColorStateListDrawable is a Drawable, but not a LayerDrawable
			return ((ColorStateListDrawable) d).getColorStateList();
		else
			return null;
	}

	/**
	 * Wraps and mutates the drawable when a tint color is given and applies the tint mode;
	 * otherwise mutates it before {@link Build.VERSION_CODES#M}.
	 *
	 * @param d The drawable to prepare, may be null.
	 * @param tintColor The tint color, may be null.
	 * @param tintMode The tint mode, may be null.
	 */
	public static Drawable applyTint(final Drawable d, final ColorStateList tintColor,
	                                 final PorterDuff.Mode tintMode) {
		final boolean needsMutator = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
		Drawable o = d;

		// A null drawable always gives null, whatever the tint arguments are.
		if (null == d)
			o = null;
		else if (null != tintColor) {
			// mutate keeps tint changes away from other drawables that share the same state.
			o = DrawableCompat.wrap(d).mutate();
			if (null != tintMode) DrawableCompat.setTintMode(o, tintMode);
		} else {
			// Below API 23 the drawable is mutated in place, and the original reference is
			// returned.
			if (needsMutator) d.mutate();
		}

		return o;
	}

	/**
	 * Sets the outline to the given path with the API available on the running platform.
	 * Before {@link Build.VERSION_CODES#Q} only convex paths are set.
	 *
	 * @param outlineObj The outline to set.
	 * @param objLine The path of the outline.
	 */
	public static void setOutlinePath(final Outline outlineObj,
	                                  final Path objLine) {
		// From API 30 any path is accepted. On API 29, setConvexPath throws
		// IllegalArgumentException for a non-convex path, and the outline is left as it was. On
		// earlier versions, non-convex paths are skipped by the isConvex check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			OutlinePathHelper.setPath(outlineObj, objLine);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			try {
				OutlineConvexPathHelper.setConvexPath(outlineObj, objLine);
			} catch (final IllegalArgumentException e) {
				// Ignored.
			}
		} else if (objLine.isConvex())
			OutlineConvexPathHelper.setConvexPath(outlineObj, objLine);
	}
}
