package app.random

import kotlin.random.Random

/**
 * A Kotlin [Random] that draws its values from a [java.util.Random].
 */
internal abstract class RandomProvider : Random() {
    abstract val random: java.util.Random

    override fun nextBits(bitCount: Int): Int =
        (random.nextInt() ushr (32 - bitCount)) and (-bitCount shr 31)

    override fun nextInt(): Int = random.nextInt()

    override fun nextInt(until: Int): Int = random.nextInt(until)

    override fun nextLong(): Long = random.nextLong()

    override fun nextBoolean(): Boolean = random.nextBoolean()

    override fun nextDouble(): Double = random.nextDouble()

    override fun nextFloat(): Float = random.nextFloat()

    override fun nextBytes(array: ByteArray): ByteArray = array.also { random.nextBytes(it) }
}
