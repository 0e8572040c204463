package uiutil;

import android.app.Activity;
import android.view.View;

/**
 * View helpers for activities.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    /**
     * @return the root of the activity's content, the view that window insets reach first.
     */
    public static View getRootView(Activity activity) {
        return activity.getWindow().getDecorView().getRootView();
    }
}
