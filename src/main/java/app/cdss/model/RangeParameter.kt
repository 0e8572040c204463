/*
 * Holds a range-type rule as a list of items, each with six threshold strings, and checks that the
 * filled-in values never fall from lowHigh through to highHigh. isKnownType does the check and
 * writes each item's errorFlags as it goes. getValidationMessages calls isKnownType and turns the
 * flagged items into messages, so the flags it reads are the ones that call has just written. copy
 * builds an independent item list with normalized thresholds, and contentEquals compares item
 * lists pair by pair.
 */
package app.cdss.model

import numbers.normalizeValue
import numbers.parseDouble
import app.cdss.items.ItemData
import app.cdss.items.ItemFlags

class RangeParameter : Rule() {

    /**
     * Simple class name, shown in toString.
     */
    val tag: String = RangeParameter::class.java.simpleName

    /**
     * Reported by getType and compared by identity in contentEquals; copy always sets RANGE rather
     * than copying this value.
     */
    var type2 = FormulaKind.RANGE

    val parameters = ArrayList<ItemData>()

    override fun copy(): Rule {

        val rangeParameter = RangeParameter()
        rangeParameter.name = this.name
        rangeParameter.patientId = this.patientId
        rangeParameter.ruleId = this.ruleId
        rangeParameter.type2 = FormulaKind.RANGE

        // Builds new ItemData objects instead of sharing them, so editing the copy leaves this
        // rule's items untouched. errorFlags are not carried over, and each threshold passes
        // through normalizeValue, with a null result stored as an empty string.
        for (i in this.parameters) {
            val param = ItemData()
            param.name = i.name
            param.parameterId = i.parameterId
            param.decimals = i.decimals
            param.position = i.position
            param.lowLow = i.lowLow.normalizeValue() ?: ""
            param.lowMedium = i.lowMedium.normalizeValue() ?: ""
            param.lowHigh = i.lowHigh.normalizeValue() ?: ""
            param.highLow = i.highLow.normalizeValue() ?: ""
            param.highMedium = i.highMedium.normalizeValue() ?: ""
            param.highHigh = i.highHigh.normalizeValue() ?: ""
            param.state = i.state
            param.parameterName = i.parameterName
            param.unitName = i.unitName
            rangeParameter.parameters.add(param)
        }

        return rangeParameter
    }

    /**
     * An empty list yields no messages without running isKnownType. Otherwise isKnownType runs
     * first, and it is what writes the errorFlags read here. When it fails, each item with any
     * flag set adds exactly one message naming its parameterName, so an item with two faults still
     * gives one message.
     */
    override fun getValidationMessages(): ArrayList<ValidationMessage> {

        val messages = ArrayList<ValidationMessage>()

        if (this.parameters.isEmpty()) {
            return messages
        }

        if (!isKnownType()) {
            for ((i, parameter) in this.parameters.withIndex()) {
                val flags = parameter.errorFlags
                if (flags != null) {
                    if (flags.highHighError || flags.highMediumError || flags.highLowError || flags.lowHighError || flags.lowMediumError || flags.lowLowError) {
                        messages.add(ValidationMessage(parameter.parameterName, ErrorCode.PARMETER_ERROR))
                    }
                }
            }
        }

        return messages
    }

    override fun getType(): FormulaKind {
        return this.type2
    }

    override fun contentEquals(obj: Any?): Boolean {

        if (obj == null) {
            return false
        }

        if (!super.contentEquals(obj)) {
            return false
        }

        // Items are compared in order by equals on their copy() results, so the same items in
        // another order count as unequal.
        return obj is RangeParameter && this.type2 === obj.type2 && this.parameters.size == obj.parameters.size && this.parameters.indices.all { index -> this.parameters[index].copy().equals(obj.parameters[index].copy()) }
    }

    /**
     * Fails if the base check fails, and an empty list is valid. Each parameter gets
     * its errorFlags rewritten, whether or not an earlier one failed.
     */
    override fun isKnownType(): Boolean {

        if (!super.isKnownType()) {
            return false
        }

        if (this.parameters.isEmpty()) {
            return true
        }

        // Every parameter is checked, so each one gets its error flags updated
        val results = BooleanArray(this.parameters.size) { true }
        var index = 0
        while (index < this.parameters.size) {
            val parameter = this.parameters[index]

            results[index] = run check@{

                try {

                    // values holds the parsed non-blank thresholds in the fixed field order below;
                    // newParamsKeys holds, at the same position, the flag index of the field each
                    // value came from.
                    val values: ArrayList<Double> = arrayListOf()
                    val newParamsKeys: ArrayList<Int> = arrayListOf()
                    // Indices: 0 lowHigh, 1 lowMedium, 2 lowLow, 3 highLow, 4 highMedium, 5 highHigh
                    val flags = BooleanArray(6) { false }

                    // Blank fields are skipped, so comparisons bridge gaps: with lowHigh 3,
                    // lowMedium blank and lowLow 1, 3 is compared with 1 directly and lowLow is
                    // flagged.
                    if (!parameter.lowHigh.isBlank()) {
                        values.add(parameter.lowHigh.parseDouble())
                        newParamsKeys.add(0)
                    }

                    if (!parameter.lowMedium.isBlank()) {
                        values.add(parameter.lowMedium.parseDouble())
                        newParamsKeys.add(1)
                    }

                    if (!parameter.lowLow.isBlank()) {
                        values.add(parameter.lowLow.parseDouble())
                        newParamsKeys.add(2)
                    }

                    if (!parameter.highLow.isBlank()) {
                        values.add(parameter.highLow.parseDouble())
                        newParamsKeys.add(3)
                    }

                    if (!parameter.highMedium.isBlank()) {
                        values.add(parameter.highMedium.parseDouble())
                        newParamsKeys.add(4)
                    }

                    if (!parameter.highHigh.isBlank()) {
                        values.add(parameter.highHigh.parseDouble())
                        newParamsKeys.add(5)
                    }

                    // Each adjacent pair must not decrease, and equal values pass. Only the later
                    // field of the first falling pair is flagged, and the item stops there.
                    // Example: lowHigh 2, lowMedium 5, lowLow 4 gives values [2, 5, 4] and keys
                    // [0, 1, 2]; 5 > 4 sets flags[2], the lowLow slot.
                    for (i in 0 until values.size - 1) {

                        val current = values[i]
                        val next = values[i + 1]

                        if (current > next) {
                            flags[newParamsKeys[i + 1]] = true
                            parameter.errorFlags = ItemFlags(
                                    flags[0],
                                    flags[1],
                                    flags[2],
                                    flags[3],
                                    flags[4],
                                    flags[5]
                            )
                            return@check false
                        }
                    }

                    // Reached only when no pair falls, so an item that passes has every flag
                    // cleared.
                    parameter.errorFlags = ItemFlags(
                            false,
                            false,
                            false,
                            false,
                            false,
                            false
                    )

                } catch (e: Exception) {
                    // A value that fails to parse makes the parameter invalid, with all of its
                    // thresholds flagged, so that getValidationMessages names it.
                    parameter.errorFlags = ItemFlags(true, true, true, true, true, true)
                    return@check false
                }

                true
            }
            index++
        }

        // The loop wrote every slot and the list is non-empty here, so reduce has an element and
        // yields true only when all items passed.
        return results.reduce { acc, valid -> acc && valid }
    }

    override fun toString(): String {
        // Embeds each item's own toString through the list's string form.
        return String.format("{%s} parameters=%s", this.tag, this.parameters)
    }
}
