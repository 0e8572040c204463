package app.component

/**
 * Told when an item of a list it presents is clicked.
 */
interface Presenter {
    fun onItemClick(item: Any?)
}
