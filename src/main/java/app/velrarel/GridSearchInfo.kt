/*
 * Holds a search key and a show-only-complete flag as a value whose equality ignores key case.
 * clone builds a new instance from the two fields.
 */
package app.velrarel

class GridSearchInfo : Cloneable {
    private var key = ""
    var isShowOnlyComplete = false

    constructor(): this("", false)

    constructor(key: String, showOnlyComplete: Boolean){
        this.key = key
        this.isShowOnlyComplete = showOnlyComplete
    }

    fun getKey(): String {
        return key
    }

    fun setKey(value: String) {
        key = value
    }

    public override fun clone(): Any {
        return GridSearchInfo(key, isShowOnlyComplete)
    }

    override fun hashCode(): Int {
        val prime = 89
        var result = 2759
        // Each char is folded to upper then lower case, the same fold equals uses, so keys that
        // compare equal such as "Abc" and "aBC" get the same hash.
        result = result * prime + key.map { it.uppercaseChar().lowercaseChar() }.joinToString("").hashCode()
        // These are the values java.lang.Boolean.hashCode gives for true and false.
        result = result * prime + if (isShowOnlyComplete) 1231 else 1237
        return result
    }

    /**
     * Keys compare ignoring case. Any other type, or null, is not equal.
     */
    override fun equals(other: Any?): Boolean {
        val test = other as? GridSearchInfo ?: return false
        return this.key.equals(test.key, true)
            && this.isShowOnlyComplete == test.isShowOnlyComplete
    }

    override fun toString(): String {
        return String.format(
            "{key: %s, showOnlyComplete: %s}",
            key, isShowOnlyComplete
        )
    }
}
