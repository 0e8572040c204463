package decoded

/**
 * Text decoded up to a bit position, with an optional digit left over for the next segment.
 */
class DecodedInformation(@JvmField val newPosition: Int, @JvmField val remainingValue: Int, @JvmField val newString: String) {
    @JvmField val isRemaining: Boolean = remainingValue != NO_REMAINING

    constructor(newPosition: Int, newString: String) : this(newPosition, NO_REMAINING, newString)

    companion object {
        private const val NO_REMAINING = -1
    }
}
