package app.component

/**
 * Where a built component can be seen from.
 */
interface Visibility
