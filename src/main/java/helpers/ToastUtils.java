package helpers;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts and small view helpers for the identity screens.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }

    public static void setHtmlText(TextView view, String html) {
        if (view != null) {
            view.setText(Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY));
        }
    }

    /**
     * @return the view of the activity whose tag is key, or null when there is none.
     */
    public static View findViewByKey(Activity activity, String key) {
        return activity.getWindow().getDecorView().findViewWithTag(key);
    }

    /**
     * Hides the navigation bar, so that only the hardware keys navigate.
     */
    public static void applyNavKeysWorkaround(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
}
