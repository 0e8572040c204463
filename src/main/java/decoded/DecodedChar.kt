package decoded

/**
 * One character read from a bit stream, and the bit position after it.
 */
class DecodedChar(@JvmField val value: Char, @JvmField val newPosition: Int)
