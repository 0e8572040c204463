package app.diary.model2

/**
 * The filter chips of the diary filter panel, with the id that picks each one's label and icon.
 */
enum class FilterType(val typeId: Int) {
    SHOW_ALL(0),
    RELEVANT(1),
    STATUS(2),
    MEDIA(3),
    TAG(4),
    AUTHOR(5),
    CALENDAR(6);

    companion object {
        const val LOG_TAG = "FilterType"
    }
}
