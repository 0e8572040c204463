package core.sync

import java.util.AbstractMap.SimpleEntry
import kotlin.reflect.KParameter

/**
 * A map keyed by parameters, backed by the [argumentValues] array: a key's index selects its
 * value, and an entry whose value is the [SharedLock.lock] sentinel is considered not present.
 */
internal class ArgumentMap(
    val parameterKeys: List<KParameter>,
    val argumentValues: Array<Any?>
) : AbstractMutableMap<KParameter, Any?>() {

    /**
     * Rebuilt on every read. Keys whose slot holds the sentinel are skipped, so the size counts
     * only supplied arguments.
     */
    override val entries: MutableSet<MutableMap.MutableEntry<KParameter, Any?>>
        get() = parameterKeys.mapNotNullTo(mutableSetOf<MutableMap.MutableEntry<KParameter, Any?>>()) { key ->
            val value = argumentValues[key.index]
            if (value === SharedLock.lock) null
            else SimpleEntry<KParameter, Any?>(key, value)
        }

    /**
     * A key's index selects its slot in argumentValues; an out-of-range index throws.
     */
    override fun containsKey(key: KParameter): Boolean =
        argumentValues[key.index] !== SharedLock.lock

    override fun get(key: KParameter): Any? {
        val value = argumentValues[key.index]
        // An absent argument and a stored null both return null; only containsKey tells them
        // apart.
        return if (value !== SharedLock.lock) value else null
    }

    // Writes are ignored; the values come only from the backing array.
    override fun put(key: KParameter, value: Any?): Any? = null
}
