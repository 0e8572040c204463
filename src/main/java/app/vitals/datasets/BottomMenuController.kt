package app.vitals.datasets

/**
 * A vitals list screen that offers enrolling patients from its menu.
 */
interface BottomMenuController
