/*
 * Stores a dotted version as integers. The first three become major, minor and patch, or -1 when
 * absent. Any further ones, up to 1024 numbers in total, become extraComponents.
 */
package version

abstract class BinaryVersion(vararg val numbers: Int) {
    val major = numbers.getOrNull(0) ?: -1
    val minor = numbers.getOrNull(1) ?: -1
    val patch = numbers.getOrNull(2) ?: -1
    val extraComponents: List<Int> = if (numbers.size > 3) {
        if (numbers.size > 1024)
            throw IllegalArgumentException("BinaryVersion with length more than 1024 are not supported. Provided length ${numbers.size}.")
        else
            numbers.asList().subList(3, numbers.size).toList()
    } else emptyList()


    /**
     * Compares component by component. For example 1.4.0 against (1, 3, 9) gives true because 4 >
     * 3.
     */
    fun isAtLeast(major: Int, minor: Int, patch: Int): Boolean =
            if (this.major != major)
                this.major > major
            else if (this.minor != minor)
                this.minor > minor
            else
                this.patch >= patch

    /**
     * Equal only for the same runtime subclass, with all components the same.
     */
    final override fun equals(other: Any?) =
            other != null &&
            this::class.java == other::class.java &&
            major == (other as BinaryVersion).major &&
            minor == other.minor &&
            patch == other.patch &&
            extraComponents == other.extraComponents

    final override fun hashCode(): Int {
        var result = major
        result += 31 * result + minor
        result += 31 * result + patch
        result += 31 * result + extraComponents.hashCode()
        return result
    }

    final override fun toString(): String {
        // Stops at the first -1, so (1, -1, 2) prints "1" and an empty list prints "unknown".
        return numbers.takeWhile { it != -1 }.ifEmpty { return "unknown" }.joinToString(".")
    }
}
