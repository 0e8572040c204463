package androidx.savedstate;

/**
 * Errors raised while reading a saved state.
 */
public final class SavedStateReaderKt {

    private SavedStateReaderKt() {
    }

    /** Throws for a key that has no value of the expected type. */
    public static Void keyOrValueNotFoundError(String key) {
        throw new IllegalArgumentException("No valid saved state was found for the key '" + key
                + "'. It may be missing, null, or not of the expected type.");
    }
}
