package androidx.savedstate

/**
 * Errors raised while reading a saved state.
 */
public object SavedStateReaderKt {
    /** Throws for a key that has no value of the expected type. */
    @JvmStatic
    public fun keyOrValueNotFoundError(key: String): Nothing =
        throw IllegalArgumentException(
            "No valid saved state was found for the key '$key'. It may be missing, null, or not of the expected type."
        )
}
