package app.lazy

import kotlin.reflect.jvm.internal.impl.name.FqName

/**
 * Pairs a key with its factory; equality and hash code depend on the key only.
 */
class LazyKey(val key: FqName, val factory: () -> Any?) {
    /**
     * Keys with the same FqName are equal even when their factories differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LazyKey

        return key == other.key
    }

    override fun hashCode(): Int {
        return key.hashCode()
    }

}
