/*
 * Holds a 128-bit identifier as two longs and gives it value equality, ordering and a dashed text
 * form. Equality and hashCode use both halves.
 */
package app.uuid

import app.util.ToastUtils
import java.io.Serializable

class Uuid(
    @JvmField val mostSignificantBits: Long,
    @JvmField val leastSignificantBits: Long
) : Comparable<Uuid>, Serializable {

    companion object {
        @JvmField
        val NIL = Uuid(0L, 0L)
    }

    // Unsigned comparison of the high bits, then of the low bits.
    override fun compareTo(other: Uuid): Int {
        val msb = mostSignificantBits
        val otherMsb = other.mostSignificantBits
        return if (msb != otherMsb) {
            // Flipping the sign bit maps unsigned order onto signed order. 0x8000000000000000
            // becomes 0 and 1 becomes Long.MIN_VALUE + 1, so the high-bit value sorts above 1.
            java.lang.Long.compare(msb xor Long.MIN_VALUE, otherMsb xor Long.MIN_VALUE)
        } else {
            val lsb = leastSignificantBits
            val otherLsb = other.leastSignificantBits
            java.lang.Long.compare(lsb xor Long.MIN_VALUE, otherLsb xor Long.MIN_VALUE)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Uuid) {
            return false
        }
        val otherUuid = other
        return mostSignificantBits == otherUuid.mostSignificantBits &&
                leastSignificantBits == otherUuid.leastSignificantBits
    }

    override fun hashCode(): Int {
        val msb = mostSignificantBits
        val lsb = leastSignificantBits
        val xorLong = msb xor lsb
        // XOR of the halves folds 128 bits to 64, and XOR with its own upper 32 bits folds them to
        // 32 before truncation.
        return (xorLong xor (xorLong ushr 32)).toInt()
    }

    override fun toString(): String {
        // Dashes at 8, 13, 18 and 23 split the 36 bytes into groups of 8, 4, 4, 4 and 12.
        // ToastUtils.writeHex fills the gaps from the two halves.
        val buf = ByteArray(36)
        ToastUtils.writeHex(mostSignificantBits, buf, 0, 0, 4)
        buf[8] = '-'.toByte()
        ToastUtils.writeHex(mostSignificantBits, buf, 9, 4, 6)
        buf[13] = '-'.toByte()
        ToastUtils.writeHex(mostSignificantBits, buf, 14, 6, 8)
        buf[18] = '-'.toByte()
        ToastUtils.writeHex(leastSignificantBits, buf, 19, 0, 2)
        buf[23] = '-'.toByte()
        ToastUtils.writeHex(leastSignificantBits, buf, 24, 2, 8)
        return String(buf, Charsets.US_ASCII)
    }
}
