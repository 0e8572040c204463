/*
 * Finds the hosting Activity and records the status bar height from the window's visible frame. It
 * then registers a GlobalLayoutHandler, which is given this helper, on the first child of the
 * activity content frame, and keeps that child and its FrameLayout params.
 */
package app.web;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import ui.validation.GlobalLayoutHandler;

/*
 * Handles keyboard visibility by observing layout changes of the activity's content view
 */
public final class KeyboardVisibilityHelper {
    public final FrameLayout.LayoutParams contentParams;
    public final View contentView;
    public int keyboardHeight;
    public final GlobalLayoutHandler layoutListener;
    public boolean listening = true;
    public int previousHeight;
    public final int statusBarHeight;
    public final String tag;

    /**
     * The context must be, or wrap, an Activity; otherwise findActivity returns null and the
     * window lookup fails.
     */
    public KeyboardVisibilityHelper(Context context) {
        tag = KeyboardVisibilityHelper.class.getSimpleName();
        layoutListener = new GlobalLayoutHandler(1, this);
        Activity activity = findActivity(context);
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the visible display frame, which is the space above the app's content.
        statusBarHeight = frame.top;
        View content = ((FrameLayout)activity.findViewById(android.R.id.content)).getChildAt(0);
        contentView = content;
        content.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        contentParams = (FrameLayout.LayoutParams)contentView.getLayoutParams();
    }
    
    public static Activity findActivity(Context context) {
        // Unwraps ContextWrapper base contexts recursively until an Activity appears; a null or
        // non-wrapper context yields null.
        if (context == null || !(context instanceof ContextWrapper)) {
            return null;
        } else {
            return context instanceof Activity ? (Activity)context : findActivity(((ContextWrapper)context).getBaseContext());
        }
    }
}
