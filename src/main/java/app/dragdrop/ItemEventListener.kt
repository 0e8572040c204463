package app.dragdrop

/**
 * Container that formula item views report their events to.
 */
interface ItemEventListener
