package decoded

import com.google.zxing.FormatException

/**
 * Splits a GS1 element string into "(AI)value" parts by the application identifiers it starts
 * with; a fixed-length value takes its length, a variable one the rest up to its maximum.
 */
object FieldParser {
    private class Field(val aiLength: Int, val length: Int, val variable: Boolean)

    private val twoDigit = HashMap<String, Field>()
    private val threeDigit = HashMap<String, Field>()
    private val fourDigit = HashMap<String, Field>()

    private fun fixed(table: HashMap<String, Field>, ai: String, length: Int) { table[ai] = Field(ai.length, length, false) }
    private fun variable(table: HashMap<String, Field>, ai: String, max: Int) { table[ai] = Field(ai.length, max, true) }

    init {
        fixed(twoDigit, "00", 18); fixed(twoDigit, "01", 14); fixed(twoDigit, "02", 14)
        variable(twoDigit, "10", 20)
        for (ai in listOf("11", "12", "13", "15", "16", "17")) fixed(twoDigit, ai, 6)
        fixed(twoDigit, "20", 2); variable(twoDigit, "21", 20); variable(twoDigit, "22", 29)
        variable(twoDigit, "30", 8); variable(twoDigit, "37", 8)
        for (ai in 90..99) variable(twoDigit, ai.toString(), 30)
        for (ai in listOf("240", "241", "250", "251", "253", "400", "401", "403")) variable(threeDigit, ai, 30)
        variable(threeDigit, "242", 6); variable(threeDigit, "254", 20); fixed(threeDigit, "402", 17)
        for (ai in 410..417) fixed(threeDigit, ai.toString(), 13)
        variable(threeDigit, "420", 20); variable(threeDigit, "421", 12); variable(threeDigit, "423", 15)
        for (ai in listOf("422", "424", "425", "426")) fixed(threeDigit, ai, 3)
        // Three digits followed by a decimal point position.
        for (ai in (310..316) + (320..337) + (340..357) + (360..369)) fourDigit[ai.toString()] = Field(4, 6, false)
        fourDigit["390"] = Field(4, 15, true); fourDigit["391"] = Field(4, 18, true)
        fourDigit["392"] = Field(4, 15, true); fourDigit["393"] = Field(4, 18, true)
        fourDigit["703"] = Field(4, 30, true)
        fixed(fourDigit, "7001", 13); variable(fourDigit, "7002", 30); fixed(fourDigit, "7003", 10)
        fixed(fourDigit, "8001", 14); variable(fourDigit, "8002", 20); variable(fourDigit, "8003", 30)
        variable(fourDigit, "8004", 30); fixed(fourDigit, "8005", 6); fixed(fourDigit, "8006", 18)
        variable(fourDigit, "8007", 30); variable(fourDigit, "8008", 12); fixed(fourDigit, "8018", 18)
        variable(fourDigit, "8020", 25); fixed(fourDigit, "8100", 6); fixed(fourDigit, "8101", 10)
        fixed(fourDigit, "8102", 2); variable(fourDigit, "8110", 70)
    }

    private fun lookup(raw: String): Field? {
        if (raw.length >= 2) twoDigit[raw.substring(0, 2)]?.let { return it }
        if (raw.length >= 3) {
            threeDigit[raw.substring(0, 3)]?.let { return it }
            fourDigit[raw.substring(0, 3)]?.let { return it }
        }
        if (raw.length >= 4) fourDigit[raw.substring(0, 4)]?.let { return it }
        return null
    }

    /** The fields of [raw] as "(AI)value" parts, or null when [raw] is empty. */
    @JvmStatic
    @Throws(FormatException::class)
    fun parseFields(raw: String): String? {
        if (raw.isEmpty()) return null
        val out = StringBuilder()
        var rest = raw
        while (rest.isNotEmpty()) {
            val field = lookup(rest) ?: throw FormatException.getFormatInstance()
            val end = field.aiLength + field.length
            if (!field.variable && rest.length < end) throw FormatException.getFormatInstance()
            val stop = minOf(end, rest.length)
            out.append('(').append(rest, 0, field.aiLength).append(')').append(rest, field.aiLength, stop)
            rest = rest.substring(stop)
        }
        return out.toString()
    }
}
