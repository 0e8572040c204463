package formatting;

/**
 * Builds short messages that end in a number.
 */
public final class MessageFormatter {

    private MessageFormatter() {
    }

    /**
     * @return prefix followed by value, for example "Unknown - 7".
     */
    public static String format(int value, String prefix) {
        return prefix + value;
    }
}
