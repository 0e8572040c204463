/*
 * Touch listener that returns true for every event, so the host view's own onTouchEvent is not
 * called for them.
 */
package snackbar;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

public final class ConsumingTouchListener implements View.OnTouchListener {

    @Override
    public final boolean onTouch(View host, @NonNull MotionEvent event) {
        // Consume every touch event.
        return true;
    }

}
