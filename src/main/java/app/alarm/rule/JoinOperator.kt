package app.alarm.rule

/**
 * Role of an element in an alarm formula: a parameter, a logical join, or a group bracket.
 */
enum class JoinOperator {
    PARAMETER, AND, OR, BEGIN_GROUP, END_GROUP
}
