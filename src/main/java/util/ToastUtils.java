package util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Toasts and the small text, date and encoding helpers that the modules share.
 */
public final class ToastUtils {
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private ToastUtils() {
    }

    public static final void showToast(Context context, CharSequence text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static final void showMessage(Context context, CharSequence text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    public static final boolean toBoolean(String value) {
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
    }

    public static final boolean parseBoolean(String value) {
        return toBoolean(value);
    }

    public static final boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static final String capitalize(String value) {
        if (isEmpty(value)) {
            return value;
        }
        return value.substring(0, 1).toUpperCase(Locale.getDefault()) + value.substring(1);
    }

    public static final Date parseDate(String value) {
        return parse(value, TimeZone.getDefault());
    }

    public static final Date parseUtcDate(String value) {
        return parse(value, TimeZone.getTimeZone("UTC"));
    }

    public static final String formatIsoDate(Date date) {
        return new SimpleDateFormat(ISO_FORMAT, Locale.US).format(date);
    }

    @SuppressLint("HardwareIds")
    public static final String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static final byte[] encodeBase64(String value) {
        return Base64.encode(value.getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static Date parse(String value, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        format.setTimeZone(zone);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return new Date(0L);
        }
    }
}
