/*
 * Hands a path to Outline.setConvexPath; DrawableTintHelper uses it on Q and, for convex paths
 * only, on older platforms.
 */
package app.compat.view;

import android.graphics.Outline;
import android.graphics.Path;

import androidx.annotation.DoNotInline;
import androidx.annotation.NonNull;

public abstract class OutlineConvexPathHelper {
	@DoNotInline
	public static void setConvexPath(@NonNull final Outline objOutline, @NonNull final Path objLine) {
		objOutline.setConvexPath(objLine);
	}
}
