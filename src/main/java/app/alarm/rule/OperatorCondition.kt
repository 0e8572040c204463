/*
 * A condition that stands for a join between parameter conditions: AND, OR, or an opening or
 * closing group bracket.
 */
package app.alarm.rule

import android.content.Context

internal class OperatorCondition(type: JoinOperator) : Condition(type) {
    var label: String = ""
    var symbol: String = ""

    init {
        // Both label and symbol come from the join type, and any other type, such as PARAMETER,
        // shows "--". Both label getters ignore the Context, and isValid always returns true.
        when (type) {
            JoinOperator.OR -> {
                label = "OR"
                symbol = "||"
            }

            JoinOperator.AND -> {
                label = "AND"
                symbol = "&&"
            }

            JoinOperator.END_GROUP -> {
                label = ")"
                symbol = ")"
            }

            JoinOperator.BEGIN_GROUP -> {
                label = "("
                symbol = "("
            }
            else -> {
                label = "--"
                symbol = "--"
            }
        }
    }
    override fun getShortLabel(context: Context): String {
        return label
    }

    override fun getJoinType(): JoinOperator {
        return type
    }

    override fun getLabel(context: Context): String {
        return label
    }

    override fun isValid(): Boolean {
        return true
    }
}
