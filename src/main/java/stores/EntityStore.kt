package stores

/**
 * A store of entities that tells a listener about changes.
 */
interface EntityStore
