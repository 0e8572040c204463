/*
 * Holds the display fields of an order, both in insertion order in entries and by key in
 * entriesByKey, plus barcode, alert and other lists. Key lookups read entriesByKey and fall back
 * to an empty string or a NO policy when the key is absent, while visibleEntries filters entries
 * instead. Order reads alerts for its header time and barcodes for its text form.
 */
package app.model.display

import androidx.savedstate.SavedStateHelpers
import app.cynelio.listeners2.ActionType
import app.cynelio.listeners2.OrderKind
import app.cynelio.listeners2.TimeChangePolicy
import app.cynelio.listeners2.ValueChangePolicy
import notes.NoteCollection
import java.util.Locale

/** Basically a list of key-display pairs used for displaying details */
class OrderDetails
{
    var modified = false
    var type = OrderKind.UNKNOWN
    var actionType = ActionType.UNKNOWN

    val entriesByKey = HashMap<String, DisplayField>()
    val entries = ArrayList<DisplayField>()
    val barcodes = ArrayList<TextHolder>()
    val warnings = ArrayList<Any>()
    var reference: String = ""
    val notes = ArrayList<Any>()
    val alerts = ArrayList<NoteCollection>()
    val prompts = ArrayList<Any>()

    fun getDiluent(): String
    {
        return entriesByKey["DILUENT"]?.value ?: ""
    }

    val visibleEntries: ArrayList<DisplayField>
        get()
        {
            // A new list on each read, so changing it leaves entries untouched.
            val ret = ArrayList<DisplayField>()

            for( entry: DisplayField in entries )
            {
                // Kept only when not editable and the unit text is non-empty; e.g. a read-only
                // entry with unit "ml" is shown, one with unit "" is not.
                if( !entry.editable && entry.unit.length > 0 ) ret.add( entry )
            }
            return ret
        }

    // The stored text maps 0, 1 and 2 to NO, YES_NOTE and ALWAYS. A missing entry or non-numeric
    // text gives NO. Any other number is passed to SavedStateHelpers.logWarnLocalized with a warning and also gives NO.
    fun getTimeChangeAllowed(): TimeChangePolicy
    {
        val entry = entriesByKey["TIME_CHANGE_ALLOWED"]
        if( entry != null )
        {
            // toIntOrNull gives null for text with spaces or letters, such as " 1" or "one", which
            // falls through to NO.
            val code = entry.value.toIntOrNull()
            if( code != null )
            {
                return when( code )
                {
                    0 -> TimeChangePolicy.NO
                    1 -> TimeChangePolicy.YES_NOTE
                    2 -> TimeChangePolicy.ALWAYS
                    else ->
                    {
                        SavedStateHelpers.logWarnLocalized( arrayOf<Any?>( code ), 1, Locale.getDefault(), "fromInt: WARN: '%d' not recognized!", "TimeChangeType" )
                        TimeChangePolicy.NO
                    }
                }
            }
        }
        return TimeChangePolicy.NO
    }

    fun getValueChangeAllowed(): ValueChangePolicy
    {
        // Same mapping as getTimeChangeAllowed on the VALUE_CHANGE_ALLOWED entry: "2" gives
        // ALWAYS, while "5" logs a warning tagged ValueChangeType and gives NO.
        val entry = entriesByKey["VALUE_CHANGE_ALLOWED"]
        if( entry != null )
        {
            val code = entry.value.toIntOrNull()
            if( code != null )
            {
                return when( code )
                {
                    0 -> ValueChangePolicy.NO
                    1 -> ValueChangePolicy.YES_NOTE
                    2 -> ValueChangePolicy.ALWAYS
                    else ->
                    {
                        SavedStateHelpers.logWarnLocalized( arrayOf<Any?>( code ), 1, Locale.getDefault(), "fromInt: WARN: '%d' not recognized!", "ValueChangeType" )
                        ValueChangePolicy.NO
                    }
                }
            }
        }
        return ValueChangePolicy.NO
    }

    fun getWaySelect(): String
    {
        return entriesByKey["WAY"]?.value ?: ""
    }
}
