package uiutils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import app.ui.util2.LayoutCallback;

/**
 * Toasts and a few helpers for the views of a screen: its content view, the navigation bar and
 * waiting for a layout.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    /** Shows text as a short toast. */
    public static void showToast(Context context, CharSequence text) {
        android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
    }

    /** Returns the content view of the activity, which hosts its bar. */
    public static View getRootView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** Returns the view that hosts the bar of the activity. */
    public static View barHost(Activity activity) {
        return getRootView(activity);
    }

    /** Shows the navigation bar of the activity's window again. */
    public static void showNavigationBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Tells callback once the view has been laid out next; tag, when not null, is set on the view.
     */
    public static void runOnView(Object tag, final LayoutCallback callback, final View view) {
        if (tag != null) {
            view.setTag(tag);
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                callback.onLayoutReady();
            }
        });
        view.requestLayout();
    }
}
