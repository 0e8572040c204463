/*
 * Gives each thread its own lazily created Random, reused on that thread's later reads.
 */
package app.random

import java.util.Random
import kotlin.concurrent.getOrSet

internal class RandomFromHolder : RandomProvider() {
    private val randomHolder = ThreadLocal<Random>()

    override val random: Random
        get() = randomHolder.getOrSet { Random() }
}
