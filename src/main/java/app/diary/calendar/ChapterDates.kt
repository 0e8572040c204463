package app.diary.calendar

/**
 * The days that a patient's diary chapters cover, each as its first and last millisecond, in
 * chapter order.
 */
class ChapterDates {
    val dates = ArrayList<Pair<Long, Long>>()
}
