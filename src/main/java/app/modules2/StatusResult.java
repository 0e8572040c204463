/*
 * A status outcome with a code and a description; the final field kind records which constructor
 * built it and picks the toString format.
 */
package app.modules2;

import java.util.Locale;

public final class StatusResult {
    // 1 when built with a code and description, 0 otherwise
    public final int kind;
    public int code;
    public String description;

    public StatusResult() {
        this.kind = 0;
    }

    public StatusResult(int code, String description) {
        this.kind = 1;
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                // This formats with the default locale, so code 4 and "ok" give {code: 4,
                // description: ok}.
                return String.format(Locale.getDefault(), "{code: %d, description: %s}", Integer.valueOf(this.code), this.description);
            default:
                // An object with kind 0 falls back to Object's class-and-hash text, even if code
                // or description were set later.
                return super.toString();
        }
    }
}
