package app.vitals.scheduling

/**
 * How a vital signs dataset is scheduled: at a fixed interval or freely.
 */
enum class ScheduleType {
    FIXED, FREE
}
