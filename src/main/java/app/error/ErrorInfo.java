/*
 * Holds an error description and an integer code, built either directly or from a
 * CommandResponse's description and code, and formats them for logs or display.
 */
package app.error;

import xml.CommandResponse;

import java.util.Locale;

/**
 * Error descriptor
 */
public class ErrorInfo {
    /**
     * Error description
     */
    public String desc;

    @Override
    public String toString() {
        // Formats %d with the default locale, so digit shapes follow the device settings.
        return String.format(Locale.getDefault(), "{code: %d, desc: %s}", code, desc);
    }

    /**
     * Format message
     *
     * @return String
     */
    public String formatMessage() {
        try {
            // A positive code gives a prefix, so code 404 with desc "x" gives "[404] x", while
            // code 0 or a negative code returns desc alone.
            return code > 0 ? String.format("[%d] %s", code, desc) : desc;
        } catch (Exception ignore) {
        }
        return desc;
    }

    /**
     * Error code
     */
    public int code;

    /**
     * Constructor
     */
    public ErrorInfo(final String desc, final int code) {
        this.desc = desc;
        this.code = code;
    }

    /**
     * Constructor
     */
    public ErrorInfo(final CommandResponse resp) {
        // Copies description and code from the response at construction, so later changes to resp
        // do not reach this object.
        this.desc = resp.description;
        this.code = resp.code;
    }
}
