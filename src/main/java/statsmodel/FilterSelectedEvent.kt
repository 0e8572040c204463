package statsmodel

/**
 * The time range, in minutes, that the user picked for the alarm statistics.
 */
class FilterSelectedEvent(val filter: Int)
