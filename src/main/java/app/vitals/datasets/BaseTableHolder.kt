package app.vitals.datasets

/**
 * A vitals screen that shows its values as a table and reloads it on a pull to refresh.
 */
interface BaseTableHolder {
    fun refresh()
}
