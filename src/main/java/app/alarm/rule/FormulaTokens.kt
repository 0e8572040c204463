package app.alarm.rule

/** The formula element for a code token or a dragged token's tag: a bracket or join, or "PARAM" for a comparison. */
internal fun createFormulaItem(token: String): Condition? = when (token) {
    "(", "OPEN_BRACKET" -> OperatorCondition(JoinOperator.BEGIN_GROUP)
    ")", "CLOSE_BRACKET" -> OperatorCondition(JoinOperator.END_GROUP)
    "&&", "AND" -> OperatorCondition(JoinOperator.AND)
    "||", "OR" -> OperatorCondition(JoinOperator.OR)
    "PARAM" -> ParameterCondition()
    else -> null
}
