package com.ralvenex.myco;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the device's navigation bar for an activity.
 */
public final class NavigationBar {

    private NavigationBar() {
    }

    public static void hide(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
