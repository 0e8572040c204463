package decoded

/**
 * Two digits read from a bit stream (10 stands for FNC1), and the bit position after them.
 */
class DecodedNumeric(@JvmField val newPosition: Int, @JvmField val firstDigit: Int, @JvmField val secondDigit: Int)
