package media;

import android.content.Context;
import android.net.Uri;

/**
 * Finds the raw resource that an android.resource sound uri names.
 */
public final class UriHelper {
    private UriHelper() {
    }

    /**
     * The id of the raw resource named by the uri's last path segment, or 0 when there is none.
     */
    public static int resolve(Context context, Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null || name.isEmpty()) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }
}
