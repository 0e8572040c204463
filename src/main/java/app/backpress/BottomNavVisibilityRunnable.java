/*
 * Shows or hides the anchorView of a ThirdPageSwipeable when run: mode 0 makes it visible and any
 * other mode makes it invisible. When the view is missing, a warning is logged instead of a
 * failure.
 */
package app.backpress;

import android.view.View;

import app.archive.Logger2;

import com.dorsaza.app.digistatmobile.ThirdPageSwipeable;

public final class BottomNavVisibilityRunnable implements Runnable {
    public final int mode;
    public final ThirdPageSwipeable activity;

    public BottomNavVisibilityRunnable(ThirdPageSwipeable thirdPageSwipeable, int i) {
        this.mode = i;
        this.activity = thirdPageSwipeable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only 0 is tested, so 1 or any other value falls into the hide branch.
        switch (this.mode) {
            case 0:
                ThirdPageSwipeable thirdPageSwipeable = this.activity;
                View view = thirdPageSwipeable.anchorView;
                // When anchorView is null, nothing changes on screen and only the warning is
                // logged.
                if (view != null) {
                    view.setVisibility(0);
                    return;
                } else {
                    int i = ThirdPageSwipeable.ZERO;
                    Logger2.warn("ThirdPageSwipeable", "showBottomNavigationBar: WARN: view not found!");
                    return;
                }
            default:
                ThirdPageSwipeable thirdPageSwipeable2 = this.activity;
                View view2 = thirdPageSwipeable2.anchorView;
                if (view2 != null) {
                    // INVISIBLE (4) rather than GONE keeps the view's layout space, so the
                    // surrounding layout does not shift when the bar hides.
                    view2.setVisibility(4);
                    return;
                } else {
                    int i2 = ThirdPageSwipeable.ZERO;
                    Logger2.warn("ThirdPageSwipeable", "hideBottomNavigationBar: WARN: view not found!");
                    return;
                }
        }
    }
}
