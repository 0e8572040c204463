package model

/**
 * Where a data series of a chart comes from.
 */
enum class DataSourceType {
    UNKNOWN
}
