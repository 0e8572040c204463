/*
 * Holds a list of alarm formula items and checks each item's code for syntax. isKnownType first
 * applies the base kind check. It then scans every item's space-separated code as parameters, &&
 * and || operators and brackets, and either stores an error with a token position in the item's
 * device or clears it. getValidationMessages reruns that check and turns each stored error into a
 * ValidationMessage. copy rebuilds items as new objects, and contentEquals compares items pairwise
 * by their XML form.
 */
package app.cdss.model

import app.alarm.rule.AlarmFormula
import app.alarm.rule.ErrorType
import app.alarm.rule.FormulaError
import app.cdss.driver.ParamInfo
import app.ui.util2.FileUtils

/**
 * Логика 1 формулы.
 */
class FormulaRule : Rule() {
    val typeName: String = FormulaRule::class.java.simpleName
    var ruleType: FormulaKind = FormulaKind.FORMULA
    internal val items = ArrayList<AlarmFormula>()


    /**
     * Builds a new AlarmFormula for every item and a new ParamInfo for every parameter, so adding
     * or removing parameters on the copy leaves this rule's lists untouched.
     */
    override fun copy(): Rule {
        val other = FormulaRule()
        other.name = name
        other.patientId = patientId
        other.ruleId = ruleId
        other.ruleType = FormulaKind.FORMULA
        items.forEach {
            val formula = AlarmFormula(it.text, it.level, it.code, it.paused)
            it.parameters.forEach { param ->
                val paramInfo = ParamInfo()
                paramInfo.name = param.name
                paramInfo.paramName = param.paramName
                paramInfo.paramId = param.paramId
                paramInfo.unitName = param.unitName
                paramInfo.unitId = param.unitId
                paramInfo.type = param.type
                paramInfo.category = param.category
                formula.parameters.add(paramInfo)
            }
            other.items.add(formula)
        }
        return other
    }

    override fun getValidationMessages(): ArrayList<ValidationMessage> {
        val ret = arrayListOf<ValidationMessage>()
        // isKnownType is called here for its side effect of refreshing every item's device, and
        // messages are collected only when it reports a failure.
        if(items.isNotEmpty() && !isKnownType()) {
            items.forEachIndexed{ index, item ->
                item.device?.let {
                    val itemNumber = String.format("%s", index + 1)
                    val errorCode: ErrorCode = when (it.errorType) {
                        ErrorType.ALARM_TEXT        -> ErrorCode.MISSING_TEXT
                        ErrorType.FORMULA_ITEM      -> ErrorCode.PARMETER_ERROR
                        ErrorType.UNKNOWN           -> ErrorCode.UNKNOWN
                    }

                    ret.add( ValidationMessage(itemNumber, errorCode))
                }

            }
        }
        return ret
    }

    override fun getType(): FormulaKind {
        return ruleType
    }

    /**
     * Items must match in count and, position by position, in their XML form, so the same items in
     * another order make the rules differ.
     */
    override fun contentEquals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (!super.contentEquals(other)) {
            return false
        }
        return if (other is FormulaRule) {
            if (this.ruleType == other.ruleType &&
                    this.items.size == other.items.size) {
                this.items.forEachIndexed { index, item ->
                    if (item.toXml() != other.items[index].toXml()) {
                        return false
                    }
                }
                true
            } else false
        } else false
    }

    /**
     * Checks the syntax of every formula item; the position of the first error is stored in the item's device.
     */
    override fun isKnownType(): Boolean {
        if (!super.isKnownType()) {
            return false
        } else {
            // An empty list skips the scan, which also keeps reduce below from running on an empty
            // list, where it would throw.
            if (items.isEmpty()) {
                return true
            }
            // map runs the lambda for every item even after one fails, so each item's device is
            // updated on every call; return@map ends only the current item.
            val table = items.map { ruleItem ->
                var openBracketCount = 0
                val openBracketLastPosArr: ArrayList<Int> = ArrayList()
                var lastItem = FormulaToken.UNKNOWN
                var itemIndex = 0
                var lastItemIndex = 0
                // Tokens that may directly precede each kind of token
                val allowedBeforeParameter = arrayOf(FormulaToken.UNKNOWN, FormulaToken.AND, FormulaToken.OR, FormulaToken.OPEN_BRACKET)
                val allowedBeforeOperator = arrayOf(FormulaToken.PARAMETER, FormulaToken.CLOSE_BRACKET)
                val allowedBeforeCloseBracket = arrayOf(FormulaToken.PARAMETER, FormulaToken.CLOSE_BRACKET)
                val allowedBeforeOpenBracket = arrayOf(FormulaToken.UNKNOWN, FormulaToken.AND, FormulaToken.OR, FormulaToken.OPEN_BRACKET)

                // Only items that are paused or have non-blank text get a syntax check; others are
                // marked with ALARM_TEXT at position -1.
                if(ruleItem.paused || ruleItem.text.isNotBlank()) {
                    // Splitting on single spaces turns doubled spaces into empty pieces; these
                    // still advance itemIndex, so error positions count pieces of the split, not
                    // only real tokens.
                    ruleItem.code.split(" ").forEach {
                        val nextItem: FormulaToken
                        val allowed: Array<FormulaToken>
                        when (it) {
                            "(" -> {
                                openBracketCount++
                                openBracketLastPosArr.add(itemIndex)
                                nextItem = FormulaToken.OPEN_BRACKET
                                allowed = allowedBeforeOpenBracket
                            }
                            ")" -> {
                                // A close bracket with none open, as in ") a", fails at position
                                // 0.
                                openBracketCount--
                                if (openBracketCount < 0) {
                                    ruleItem.device = FormulaError(ErrorType.FORMULA_ITEM, itemIndex)
                                    return@map false
                                }
                                if (openBracketLastPosArr.size > 0) {
                                    openBracketLastPosArr.removeAt(openBracketLastPosArr.size - 1)
                                }
                                nextItem = FormulaToken.CLOSE_BRACKET
                                allowed = allowedBeforeCloseBracket
                            }
                            "&&" -> {
                                nextItem = FormulaToken.AND
                                allowed = allowedBeforeOperator
                            }
                            "||" -> {
                                nextItem = FormulaToken.OR
                                allowed = allowedBeforeOperator
                            }
                            else -> {
                                // Empty pieces are skipped without changing lastItem, so blank
                                // code yields no tokens and passes.
                                if (it.isEmpty()) {
                                    itemIndex++
                                    return@forEach
                                }
                                nextItem = FormulaToken.PARAMETER
                                allowed = allowedBeforeParameter
                            }
                        }

                        // lastItem starts as UNKNOWN, so a formula may begin only with a parameter
                        // or "("; for example "a b" fails at position 1 and "&& a" at position 0.
                        if (lastItem !in allowed) {
                            ruleItem.device = FormulaError(ErrorType.FORMULA_ITEM, itemIndex)
                            return@map false
                        }
                        lastItem = nextItem
                        lastItemIndex = itemIndex

                        itemIndex++
                    }

                    // For "a && ( b" the bracket at position 2 is still open, so the error points
                    // to the earliest unclosed bracket, the bottom of the stack.
                    if (openBracketCount > 0) {
                        if (openBracketLastPosArr.size > 0) {
                            ruleItem.device = FormulaError(ErrorType.FORMULA_ITEM, openBracketLastPosArr[0])
                        }
                        return@map false
                    } else if (lastItem == FormulaToken.AND || lastItem == FormulaToken.OR) {
                        ruleItem.device = FormulaError(ErrorType.FORMULA_ITEM, lastItemIndex)
                        return@map false
                    } else {
                        ruleItem.device = null
                        return@map true
                    }
                } else {
                    ruleItem.device = FormulaError(ErrorType.ALARM_TEXT, -1)
                    return@map false
                }
            }

            return table.reduce{ a, b -> a && b }
        }
    }

    /**
     * Throws when items is empty; inside isKnownType a local variable of the same name shadows
     * this property.
     */
    internal val lastItem: AlarmFormula get() = items[items.size - 1]
    override fun toString(): String {
        return String.format("{%s} items=%s", typeName, items)
    }
}
