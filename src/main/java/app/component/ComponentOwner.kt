package app.component

/**
 * What a built component belongs to.
 */
interface ComponentOwner
