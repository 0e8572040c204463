package app.diary.listener

/**
 * An online page that loads its data once the screen is bound to the service.
 */
interface DiaryEventListener {
    fun onServiceBound()
    fun onUnbind()
}
