package toasts;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Short messages, a fade-in for views that appear and the reading of the server's yes/no flags.
 */
public final class ToastUtils {
    private ToastUtils() {
    }

    public static void showToast(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fades the view in from transparent over durationMs milliseconds.
     */
    public static void animateIn(View view, long durationMs) {
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(durationMs).start();
    }

    /**
     * True for "true", "yes" or "1" (case and surrounding blanks ignored); false for anything else
     * and for null.
     */
    public static boolean parseBoolean(String value) {
        if (value == null) {
            return false;
        }
        String text = value.trim();
        return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1");
    }
}
