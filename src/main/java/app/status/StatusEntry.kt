package app.status

/**
 * One status format: the conditions that each add a line, and the lines built last.
 */
class StatusEntry {
    val conditions: ArrayList<StatusCondition> = ArrayList()
    val lines: ArrayList<String> = ArrayList()
}
