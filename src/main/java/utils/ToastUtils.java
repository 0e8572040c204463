package utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Toasts, flag parsing and the small text, date and window helpers that screens and parsers share.
 */
public final class ToastUtils {
    private ToastUtils() {
    }

    public static final void show(Context context, CharSequence text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    public static final void showToast(Context context, CharSequence text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static final boolean parseBoolean(String value) {
        return value != null && "true".equalsIgnoreCase(value.trim());
    }

    public static final boolean parseFlag(String value) {
        return value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }

    public static final boolean isFlagSet(String value) {
        return parseFlag(value);
    }

    public static final String join(List<?> items) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(item);
        }
        return sb.toString();
    }

    public static final String toText(String value) {
        return value == null ? "" : value.trim();
    }

    public static final void setHtml(TextView view, String html) {
        view.setText(Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY));
    }

    public static final void setHtmlText(TextView view, String html) {
        setHtml(view, html);
    }

    public static final Date parseDate(String value) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(value);
        } catch (ParseException e) {
            return new Date(0L);
        }
    }

    public static final String formatDate(Context context, long seconds) {
        return DateUtils.formatDateTime(context, seconds * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
    }

    public static final String escapeXml(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static final void checkArgument(String value) {
        if (value == null) {
            throw new IllegalArgumentException("message is null");
        }
    }

    public static final void startService(Context context, Intent intent) {
        context.startService(intent);
    }

    public static final void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static final View getBarContext(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    public static final View toastUIContext(Activity activity) {
        return getBarContext(activity);
    }

    public static final View getContentView(Activity activity) {
        return getBarContext(activity);
    }

    public static final void post(Activity activity, Runnable task, Object token) {
        activity.getWindow().getDecorView().post(task);
    }

    public static final View findBarContainer(Activity activity) {
        return getBarContext(activity);
    }

    /** A four-digit PIN, zero-padded. */
    public static final String randomPin() {
        return String.format(Locale.US, "%04d", new SecureRandom().nextInt(10000));
    }

    public static final void hideNavigationBar(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
