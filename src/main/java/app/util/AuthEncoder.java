package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a user name and password for HTTP basic authentication.
 */
public final class AuthEncoder {
    private AuthEncoder() {
    }

    public static final String encodeCredentials(String username, String password) {
        return Base64.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
