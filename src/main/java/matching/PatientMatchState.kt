package matching

/**
 * Execution time of an action, in epoch seconds, and the value it started from.
 */
class PatientMatchState(var initialTime: Long = System.currentTimeMillis() / 1000) {
    var execTime: Long = initialTime
}
