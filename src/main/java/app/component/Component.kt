package app.component

/**
 * A part that a ComponentBuilder builds.
 */
interface Component
