package display;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Window set-up of full-screen activities, and look-up of their views by id name.
 */
public final class WindowUtility {

    private WindowUtility() {
    }

    /**
     * Keeps the screen on and hides the system bars.
     */
    public static void setupWindow(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        refreshWindow(activity);
    }

    /**
     * Hides the system bars again, for example after a dialog brought them back.
     */
    public static void refreshWindow(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * @param name the id name, with a leading dot, for example ".info_label_text".
     * @return the view with that id, or null when the app or the layout has none.
     */
    public static View findViewByName(Activity activity, String name) {
        String idName = name.startsWith(".") ? name.substring(1) : name;
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return id == 0 ? null : activity.findViewById(id);
    }
}
