package model

/**
 * How a chart widget names its data sources: as parameters or as server queries; the number is
 * the order.
 */
enum class QueryType {
    PARAMETER, QUERY;

    companion object {
        /** The type at position [value]; a number out of range gives PARAMETER. */
        @JvmStatic
        fun fromValue(value: Int): QueryType = entries.getOrElse(value) { PARAMETER }
    }
}
