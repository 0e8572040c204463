package time;

/**
 * Wall-clock time in the whole seconds that the server's messages use.
 */
public final class Clock {
    private Clock() {
    }

    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }
}
