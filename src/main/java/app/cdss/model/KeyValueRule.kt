/*
 * Holds a list of key/value items and checks numeric values against their optional bounds.
 * isKnownType applies the base kind check, then gives every item a fresh KeyValueError state. For
 * NUMERIC and NUMERIC_DECIMAL items it parses the value and tests it against minValue and
 * maxValue, and the rule passes only if every item does. copy rebuilds items through the RuleItem
 * constructor, and contentEquals compares item values and types in order.
 */
package app.cdss.model

import app.ui.util2.FileUtils
import numbers.parseDouble

class KeyValueRule : Rule() {
    val typeName: String = KeyValueRule::class.java.simpleName
    var ruleType: FormulaKind = FormulaKind.KEY_AND_VALUE
    val items = ArrayList<RuleItem>()


    /**
     * New RuleItems go through the full constructor, so comma normalization applies again;
     * listData gets a new list holding the same elements, and state is not carried over.
     */
    override fun copy(): Rule {
        val other = KeyValueRule()
        other.name = name
        other.patientId = patientId
        other.ruleId = ruleId
        other.ruleType = FormulaKind.KEY_AND_VALUE
        items.forEach {
            val ruleItem = RuleItem(it.key, it.label, it.value, it.type, it.position, it.minValue, it.maxValue)
            ruleItem.listData.addAll(it.listData)
            other.items.add(ruleItem)
        }
        return other
    }

    /**
     * Always empty; range failures are reported only through each item's state.
     */
    override fun getValidationMessages(): ArrayList<ValidationMessage> {
        return arrayListOf()
    }

    override fun getType(): FormulaKind {
        return ruleType
    }

    override fun contentEquals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (!super.contentEquals(other)) {
            return false
        }
        if (other is KeyValueRule) {
            // Only value and type are compared per position; key, label, bounds and listData do
            // not affect equality.
            if (this.ruleType == other.ruleType && this.items.size == other.items.size) {
                this.items.forEachIndexed { index, item ->
                    if (item.value != other.items[index].value
                            || item.type != other.items[index].type) {
                        return false
                    }
                }
            } else {
                return false
            }
            return true
        }
        return false
    }

    override fun isKnownType(): Boolean {
        if (!super.isKnownType()) {
            return false
        } else {
            if (items.isEmpty()) {
                return true
            }
            val table = items.map { ruleItem ->
                ruleItem.state = KeyValueError(false)
                when (ruleItem.type) {
                    DataType.NUMERIC_DECIMAL -> {
                        val minValue = ruleItem.minValue
                        val maxValue = ruleItem.maxValue

                        try {
                            // Bounds are inclusive and a null bound is open: with minValue 1 and
                            // maxValue 10, "10" passes, "12" fails at maxValue and "0" fails at
                            // minValue.
                            val rightSide = when {
                                maxValue != null -> maxValue >= ruleItem.value.parseDouble()
                                else -> true
                            }

                            val resultValue = when {
                                rightSide && minValue != null -> minValue <= ruleItem.value.parseDouble()
                                else -> rightSide
                            }

                            ruleItem.state = KeyValueError(!resultValue)
                            return@map resultValue
                        } catch (ex: Exception) {
                            ruleItem.state = KeyValueError(true)
                            return@map false
                        }
                    }
                    DataType.NUMERIC -> {
                        val minValue = ruleItem.minValue
                        val maxValue = ruleItem.maxValue

                        try {
                            val rightSide = when {
                                maxValue != null -> maxValue >= ruleItem.value.parseDouble()
                                else -> true
                            }

                            val resultValue = when {
                                rightSide && minValue != null -> minValue <= ruleItem.value.parseDouble()
                                else -> rightSide
                            }

                            ruleItem.state = KeyValueError(!resultValue)
                            return@map resultValue
                        } catch (ex: Exception) {
                            ruleItem.state = KeyValueError(true)
                            return@map false
                        }
                    }
                    else -> {}
                }

                return@map true
            }

            return table.reduce{ a, b -> a && b }
        }
    }

    /**
     * Builds the item through the full constructor, so a numeric "3,5" is stored as "3.5".
     */
    fun addItem(key: String, label: String, value: String, type: DataType, position: Int, minValue: Double?, maxValue: Double?) {
        val ruleItem = RuleItem(key, label, value, type, position, minValue, maxValue)
        items.add(ruleItem)
    }

    override fun toString(): String {
        return String.format("{%s} items: %s", typeName, items)
    }

}
