package diarylisteners

/**
 * A diary screen that is told when the diary it shows has changed.
 */
interface DiaryEventListener {
    fun onDiaryChanged()
}
