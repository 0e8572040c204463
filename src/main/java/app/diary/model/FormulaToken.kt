package app.diary.model

/**
 * The icon of an online page, named by the number that the page's iconId holds.
 */
enum class FormulaToken(val code: Int) {
    UNKNOWN(0),
    TYPE_1(1),
    TYPE_2(2),
    TYPE_3(3),
    TYPE_4(4),
    TYPE_5(5),
    TYPE_6(6),
    TYPE_7(7),
    TYPE_8(8),
    TYPE_9(9),
    TYPE_10(10),
    TYPE_11(11),
    TYPE_12(12),
    TYPE_13(13),
    TYPE_14(14),
    TYPE_15(15),
    OTHER(99);

    /**
     * Reads an iconId: a text that is no number is UNKNOWN, a number with no icon of its own OTHER.
     */
    class Mapper {
        fun map(iconId: String): FormulaToken {
            val code = iconId.trim().toIntOrNull() ?: return UNKNOWN
            return entries.firstOrNull { it.code == code } ?: OTHER
        }
    }

    companion object {
        @JvmField
        val attachmentTypeMapper = Mapper()
    }
}
