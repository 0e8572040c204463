/*
 * Holds the state of one settings entry. hasChanges reports a change when flag differs from
 * savedFlag, enabled from originalFlag, or savedCount from originalCount, and two nulls compare as
 * equal.
 */
package app.model4

import types.TimingType

class SettingsState {
    var state: TimingType = TimingType.UNKNOWN
    var flag: Boolean? = null
    var value: String? = null
    var loaded = false
    var label: String? = null
    var title: String? = null

    var enabled: Boolean? = null
    var originalFlag: Boolean? = null
    var savedFlag: Boolean? = null

    var originalCount: Int? = null
    var savedCount: Int? = null

    val entries: ArrayList<Any> = ArrayList()

    var dirty = false

    val hasChanges: Boolean
        get() {
            return (flag != savedFlag) || (enabled != originalFlag) || (savedCount != originalCount)
        }
}
