/*
 * A condition that compares one parameter with a value through a ComparisonOperator. It counts as
 * valid only once parameter is set. How setValue stores its input depends on that parameter's
 * category, so parameter should be assigned before setValue is called.
 */
package app.alarm.rule

import android.content.Context
import app.cdss.model.ParameterTypes
import app.cdss.driver.ParamInfo
import app.cdss.model.ComparisonOperator
import app.reflect.model.BitmapSaver

internal class ParameterCondition : Condition(JoinOperator.PARAMETER) {
    var parameter: ParamInfo? = null
    var operator = ComparisonOperator.EQUAL

    @JvmField
    var value = "0"

    override fun isValid(): Boolean {
        return parameter != null
    }

    /**
     * When there is no parameter, or the parameter is not numeric, the text is stored unchanged.
     */
    fun setValue(ccValue: String) {
        parameter?.run {
            // Numeric values are stored with '.' as decimal separator
            when (this.category) {
                ParameterTypes.NUMERIC -> {
                    // Every comma becomes a dot, for example "12,5" is stored as "12.5"; other
                    // values are kept as typed.
                    value = if (ccValue.contains(",")) ccValue.replace(",", ".") else ccValue
                }
                else -> {
                    value = ccValue
                }
            }
        }?: run {
            value = ccValue
        }
    }

    override fun getShortLabel(context: Context): String {
        // When paramName is empty, the id is shown with an "(id)" marker. For example, paramId 42,
        // an operator whose symbol is ">" and value "5" give "42(id)>5" once formatValue has
        // rendered the value. With no parameter the label is "--".
        parameter?.run {
            return if (this.paramName.isEmpty()) {
                String.format("%s(id)%s%s", this.paramId, operator.symbol(), BitmapSaver.formatValue(context, value)) // remove unit for short label
            } else {
                String.format("%s%s%s", this.paramName, operator.symbol(), BitmapSaver.formatValue(context, value)) // remove unit for short label
            }
        } ?: run {
            return "--"
        }
    }

    override fun getJoinType(): JoinOperator {
        return type
    }

    override fun getLabel(context: Context): String {
        // Same as the short label, except that unitName is appended directly after the formatted
        // value, with no separator.
        parameter?.run {
            return if (this.paramName.isEmpty()) {
                String.format("%s(id)%s%s%s", this.paramId, operator.symbol(), BitmapSaver.formatValue(context, value), this.unitName)
            } else {
                String.format("%s%s%s%s", this.paramName, operator.symbol(), BitmapSaver.formatValue(context, value), this.unitName)
            }
        } ?: run {
            return "--"
        }
    }
}
