package app.diary.model

/**
 * Symbol drawn on a chart point of a widget parameter; [code] is the server's symbol number, and
 * ABOVE and BELOW mark values out of the parameter's range.
 */
enum class DisplayMode(val code: Int) {
    NONE(0),
    CIRCLE(1),
    SQUARE(2),
    TRIANGLE(3),
    ABOVE(4),
    BELOW(5);

    companion object {
        /** The symbol with the server's number [code]; an unknown number gives NONE. */
        @JvmStatic
        fun fromCode(code: Int): DisplayMode = entries.firstOrNull { it.code == code } ?: NONE

        /** The drawable that shows the symbol numbered [code]; 0 for no symbol. */
        @JvmStatic
        fun toResourceId(code: Int): Int = when (fromCode(code)) {
            NONE -> 0
            CIRCLE -> android.R.drawable.radiobutton_off_background
            SQUARE -> android.R.drawable.checkbox_off_background
            TRIANGLE, ABOVE -> android.R.drawable.arrow_up_float
            BELOW -> android.R.drawable.arrow_down_float
        }
    }
}
