package app.ui.filters

import android.text.InputFilter
import android.text.Spanned
import java.util.regex.Pattern

/**
 * Input filter for number fields: an edit is kept only while the whole text still matches
 * [pattern], a decimal number with '.' or ',' as separator. Kind 0 allows a leading minus sign,
 * kind 1 does not.
 */
class DecimalInputFilter(val kind: Int) : InputFilter {

    var pattern: Pattern = Pattern.compile(if (kind == 1) UNSIGNED else SIGNED)

    constructor(signed: Boolean) : this(if (signed) 0 else 1)

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString())
        return if (pattern.matcher(result).matches()) null else ""
    }

    companion object {
        const val SIGNED = "^-?[0-9]*([.,][0-9]*)?$"
        const val UNSIGNED = "^[0-9]*([.,][0-9]*)?$"
    }
}
