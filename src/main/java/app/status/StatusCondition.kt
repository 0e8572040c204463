package app.status

/**
 * A status line that shows when the parameter named paramName has a value.
 */
class StatusCondition(val paramName: String)
