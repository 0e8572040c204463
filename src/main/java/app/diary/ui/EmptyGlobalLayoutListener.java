/*
 * Global layout listener whose onGlobalLayout callback does nothing when the layout changes.
 */
package app.diary.ui;

import android.view.ViewTreeObserver;

public final class EmptyGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    @Override
    public final void onGlobalLayout() {
        // do nothing
    }
}
