package app.online.ui

/**
 * Marks a patient data screen that shows the host view option in its menu.
 */
interface IdHostView
