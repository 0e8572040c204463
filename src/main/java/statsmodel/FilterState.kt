package statsmodel

/**
 * The time range, in minutes, that the alarm statistics screen shows now.
 */
class FilterState(var filter: Int)
