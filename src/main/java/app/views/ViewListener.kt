package app.views

/**
 * Told when the user swipes a shown in-app notification away.
 */
interface ViewListener {
    fun onNotificationSwiped()
}
