/*
 * Touch listener that passes touches landing outside a dialog's content area to
 * Dialog.onTouchEvent, rewritten so the dialog treats them as outside touches. Touches inside the
 * content return false and follow their normal path.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class OutsideTouchDismisser implements View.OnTouchListener {
    public final Dialog dialog;
    public final int left;
    public final int top;
    public final int touchSlop;

    public OutsideTouchDismisser(Dialog dialog, Rect rect) {
        this.dialog = dialog;
        this.left = rect.left;
        this.top = rect.top;
        // The scaled window touch slop is read once here and later used to push rewritten events
        // past the window edge.
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        View findViewById = view.findViewById(android.R.id.content);
        Dialog dialog = this.dialog;
        // Content bounds are offset by the inset's left and top; e.g. inset left 24, content left
        // 0 and width 300 give x from 24 to 324.
        int left = this.left + findViewById.getLeft();
        int width = findViewById.getWidth() + left;
        int top = this.top + findViewById.getTop();
        RectF rectF = new RectF(left, top, width, findViewById.getHeight() + top);
        if (rectF.contains(motionEvent.getX(), motionEvent.getY())) {
            return false;
        }
        MotionEvent obtain = MotionEvent.obtain(motionEvent);
        // An up event is relabelled ACTION_OUTSIDE (4); other actions keep their own.
        if (motionEvent.getAction() == 1) {
            obtain.setAction(4);
        }
        // Below API 28 the copy becomes a down event moved to (-slop-1, -slop-1), e.g. (-17, -17)
        // for a slop of 16, just beyond the slop margin outside the window.
        if (Build.VERSION.SDK_INT < 28) {
            int i = this.touchSlop;
            obtain.setAction(0);
            obtain.setLocation(-i - 1, -i - 1);
        }
        view.performClick();
        return dialog.onTouchEvent(obtain);
    }
}
