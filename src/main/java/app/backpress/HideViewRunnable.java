/*
 * Sets the held view's visibility to 8, the value of View.GONE; the kind it was built with does
 * not change the result.
 */
package app.backpress;

import android.view.View;

public final class HideViewRunnable implements Runnable {
    public final int kind;
    public final View view;

    public HideViewRunnable(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
            case 1:
            default:
                view.setVisibility(8);
                break;
        }
    }
}
