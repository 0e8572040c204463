/*
 * Forwards user edits from one of InputHolder's twelve value fields to that holder's callbacks
 * dispatcher. The index given at construction picks both the field and the dispatcher method and
 * slot. Text changes are forwarded only while the watched field has focus, so text set by code on
 * an unfocused field, as clearFields or setMaxValue do, is not sent on.
 */
package zentalin.ui

import android.text.Editable
import android.text.TextWatcher

class FieldWatcher(val holder: InputHolder, val index: Int) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // index selects the watched field and the dispatcher slot it updates
        when(index) {
            // Max fields call setNextValue with slot N-1 and min fields call setPreviousValue with
            // slot N, the same numbering as setMaxValue (zero-based) and setMinValue (one-based).
            // For example, index 8 watches minValue3 and calls setPreviousValue(3, text). The else
            // branch handles index 11 and also any index outside 0..10.
            0 -> if (holder.minValue5.hasFocus()) holder.callbacks.setPreviousValue(5, s.toString())
            1 -> if (holder.maxValue6.hasFocus()) holder.callbacks.setNextValue(5, s.toString())
            2 -> if (holder.minValue6.hasFocus()) holder.callbacks.setPreviousValue(6, s.toString())
            3 -> if (holder.maxValue1.hasFocus()) holder.callbacks.setNextValue(0, s.toString())
            4 -> if (holder.minValue1.hasFocus()) holder.callbacks.setPreviousValue(1, s.toString())
            5 -> if (holder.maxValue2.hasFocus()) holder.callbacks.setNextValue(1, s.toString())
            6 -> if (holder.minValue2.hasFocus()) holder.callbacks.setPreviousValue(2, s.toString())
            7 -> if (holder.maxValue3.hasFocus()) holder.callbacks.setNextValue(2, s.toString())
            8 -> if (holder.minValue3.hasFocus()) holder.callbacks.setPreviousValue(3, s.toString())
            9 -> if (holder.maxValue4.hasFocus()) holder.callbacks.setNextValue(3, s.toString())
            10 -> if (holder.minValue4.hasFocus()) holder.callbacks.setPreviousValue(4, s.toString())
            else -> if (holder.maxValue5.hasFocus()) holder.callbacks.setNextValue(4, s.toString())
        }
    }

    override fun afterTextChanged(s: Editable) {

    }


}
