package core.sync

import E6.o_2
import H6.T_2
import java.util.AbstractMap.SimpleEntry
import l6.f

/**
 * A map keyed by parameters, backed by the [argumentValues] array: a key's index selects its
 * value, and an entry whose value is the [SharedLock.lock] sentinel is considered not present.
 */
internal class ArgumentMap(
    val parameterKeys: List<o_2>,
    val argumentValues: Array<Any?>
) : f<o_2, Any?>() {

    /**
     * Rebuilt on every read. Keys whose slot holds the sentinel are skipped, so the size counts
     * only supplied arguments.
     */
    override val entries: MutableSet<MutableMap.MutableEntry<o_2, Any?>>
        get() = parameterKeys.mapNotNullTo(mutableSetOf<MutableMap.MutableEntry<o_2, Any?>>()) { key ->
            val value = argumentValues[(key as T_2).g]
            if (value === SharedLock.lock) null
            else SimpleEntry<o_2, Any?>(key, value)
        }

    /**
     * Each key must be a T_2 whose g indexes argumentValues. Other keys fail the cast, and an
     * out-of-range g throws.
     */
    override fun containsKey(key: o_2): Boolean =
        argumentValues[(key as T_2).g] !== SharedLock.lock

    override fun get(key: o_2): Any? {
        val value = argumentValues[(key as T_2).g]
        // An absent argument and a stored null both return null; only containsKey tells them
        // apart.
        return if (value !== SharedLock.lock) value else null
    }

    // Writes are ignored; the values come only from the backing array.
    override fun put(key: o_2, value: Any?): Any? = null
}
