/*
 * Keeps a list of untyped items that each query casts to either MessageInfo or Entry, so one
 * buffer should hold only the type its callers query. For MessageInfo items, priority 0 means
 * inactive, and priorities 1 and 2 are collected into label-grouped text. The constructor's kind
 * is not stored.
 */
package app.entries

import app.log.MessageInfo

// The kind does not change how the buffer is set up.
class EntryBuffer(kind: Int) {
    // Holds MessageInfo items or Entry items, depending on which methods the caller uses.
    @JvmField
    val entries = ArrayList<Any?>()

    /**
     * Label matching here ignores case, unlike the exact-key grouping in the join methods.
     */
    fun hasActiveName(name: String): Boolean {
        for (item in entries) {
            val info = item as MessageInfo
            if (info.priority != 0 && info.label.equals(name, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    fun joinKindOne(): String {
        // Descriptions are grouped by exact label, and repeats are joined with the platform line
        // separator.
        val groups = HashMap<String, String>()
        for (item in entries) {
            val info = item as MessageInfo
            if (info.priority == 1) {
                if (groups.containsKey(info.label)) {
                    val existing = groups[info.label]
                    groups[info.label] = "$existing${System.getProperty("line.separator")}${info.description}"
                } else {
                    groups[info.label] = info.description
                }
            }
        }
        var result = ""
        // Group order follows the HashMap, not insertion order. Each group is the label, its lines
        // and a blank line. Labels A:x and A:y give "A", "x", "y", blank. An empty buffer gives
        // "".
        for (key in groups.keys) {
            result += key + System.getProperty("line.separator") + groups[key] + System.getProperty("line.separator") + System.getProperty("line.separator")
        }
        return result
    }

    /**
     * Same grouping as joinKindOne, but for priority 2 items.
     */
    fun joinKindTwo(): String {
        val groups = HashMap<String, String>()
        for (item in entries) {
            val info = item as MessageInfo
            if (info.priority == 2) {
                if (groups.containsKey(info.label)) {
                    val existing = groups[info.label]
                    groups[info.label] = "$existing${System.getProperty("line.separator")}${info.description}"
                } else {
                    groups[info.label] = info.description
                }
            }
        }
        var result = ""
        for (key in groups.keys) {
            result += key + System.getProperty("line.separator") + groups[key] + System.getProperty("line.separator") + System.getProperty("line.separator")
        }
        return result
    }

    fun hasName(name: String): Boolean {
        for (item in entries) {
            if ((item as Entry).name.equals(name, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    /**
     * Only the first level of options is searched; top-level names are not checked.
     */
    fun hasNestedName(name: String): Boolean {
        for (item in entries) {
            for (child in (item as Entry).options) {
                if (child.name.equals(name, ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * An empty buffer counts as all inactive.
     */
    fun allInactive(): Boolean {
        for (item in entries) {
            val info = item as MessageInfo
            if (info.priority != 0) return false
        }
        return true
    }
}
