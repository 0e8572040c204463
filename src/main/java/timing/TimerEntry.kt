package timing

/**
 * One screen's time in seconds: when its current run started, the time summed over earlier runs,
 * and when it was last updated.
 */
class TimerEntry {
    var startTime: Int = 0
    var elapsed: Int = 0
    var lastUpdate: Int = 0
    var running: Boolean = false
}
