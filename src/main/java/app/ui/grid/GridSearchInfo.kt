/*
 * Holds a grid's search key and empty-row filter, comparing keys without regard to case.
 */
package app.ui.grid

class GridSearchInfo(
    var key: String = "",
    var defaultHideEmptyRows: Boolean = false,
) : Cloneable {
    var hideEmptyRows: Boolean = false

    /**
     * defaultHideEmptyRows plays no part, so a default of true alone doesn't make the search
     * non-blank.
     */
    val isBlank: Boolean get() = key.isEmpty() && !hideEmptyRows

    public override fun clone(): Any {
        // The clone takes this key, default and hideEmptyRows.
        return GridSearchInfo(key, defaultHideEmptyRows).also { it.hideEmptyRows = hideEmptyRows }
    }

    override fun equals(other: Any?): Boolean {
        val that = other as? GridSearchInfo ?: return false
        return key.equals(that.key, true) && hideEmptyRows == that.hideEmptyRows
    }

    override fun hashCode(): Int {
        // Folds case per character like equals, so "Abc" and "aBC" both hash as "abc".
        val foldedKey = String(CharArray(key.length) { key[it].uppercaseChar().lowercaseChar() })
        return (2759 + foldedKey.hashCode()) * 89 + (if (hideEmptyRows) 1231 else 1237)
    }

    override fun toString(): String {
        return "{key: %s, hideEmptyRows(def=%s): %s}".format(
            key, defaultHideEmptyRows, hideEmptyRows
        )
    }
}
