package common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * Small UI helpers shared by the screens: short toasts, the server's "1"/"true" flags, and a few
 * view set-up steps.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    /** Shows text as a short toast. */
    public static final void showToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** Whether a flag value sent by the server is set: "1" or "true", in any case. */
    public static final boolean isTrue(String value) {
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }

    public static final boolean isRequired(String value) {
        return isTrue(value);
    }

    public static final boolean hasText(String value) {
        return isTrue(value);
    }

    public static final boolean parseBoolean(String value) {
        return isTrue(value);
    }

    public static final boolean isSupported(String value) {
        return isTrue(value);
    }

    /** Whether the device's home screen is the vendor's launcher. */
    public static final boolean hasUniteLauncher(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, 0);
        return info != null && info.activityInfo != null && info.activityInfo.packageName != null
                && info.activityInfo.packageName.startsWith("com.ralvenex");
    }

    /** Sets listener as the click listener of view, with tag (when not null) as its tag. */
    public static final void bindListener(Object tag, View.OnClickListener listener, View view) {
        if (tag != null) {
            view.setTag(tag);
        }
        view.setOnClickListener(listener);
    }

    /** Lets a spinner's drop-down open below the spinner itself. */
    public static final void applySpinnerStyle(Spinner spinner) {
        spinner.setDropDownVerticalOffset(spinner.getHeight());
    }

    /** Makes a hidden search box visible and gives it the focus. */
    public static final void showSearchView(View searchView) {
        searchView.setVisibility(View.VISIBLE);
        searchView.requestFocus();
    }
}
