package app.alarm.rule

/** The formula element for a code token: a bracket or join symbol, or "PARAM" for a comparison. */
internal fun createFormulaItem(token: String): Condition? = when (token) {
    "(" -> OperatorCondition(JoinOperator.BEGIN_GROUP)
    ")" -> OperatorCondition(JoinOperator.END_GROUP)
    "&&" -> OperatorCondition(JoinOperator.AND)
    "||" -> OperatorCondition(JoinOperator.OR)
    "PARAM" -> ParameterCondition()
    else -> null
}
