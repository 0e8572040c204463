package app.diary.model

/**
 * Kind of an online page widget: each kind is fetched and drawn by its own fragment.
 */
enum class WidgetType {
    CHART, CHART_CUSTOM_QUERY, EVENTS, GRID, GRID_CUSTOM_QUERY, LABORATORY, MICROBIOLOGY, UNKNOWN
}
