/*
 * Hands a path to Outline.setPath; DrawableTintHelper routes to it only on R and newer platforms.
 */
package app.compat.view;

import android.graphics.Outline;
import android.graphics.Path;

import androidx.annotation.DoNotInline;
import androidx.annotation.NonNull;

public abstract class OutlinePathHelper {
	@DoNotInline
	public static void setPath(@NonNull final Outline objOutline, @NonNull final Path objLine) {
		objOutline.setPath(objLine);
	}
}
