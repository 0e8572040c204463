package app.naming

/**
 * The name given to a built component.
 */
interface ComponentName
