package app.types

/**
 * The type given to a built component.
 */
interface ComponentType
