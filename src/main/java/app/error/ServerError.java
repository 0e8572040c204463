package app.error;

/**
 * Error whose message carries a "Server Error" prefix
 */
public final class ServerError extends ErrorInfo {
    @Override
    public final String formatMessage() {
        // The prefix wraps the base formatting, so codes above zero still show as [code].
        return "Server Error: " + super.formatMessage();
    }

    public ServerError(final String desc, final int code) {
        super(desc, code);
    }

    public ServerError(final int code, final String desc) {
        super(desc, code);
    }
}
