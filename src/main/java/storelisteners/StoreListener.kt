package storelisteners

/**
 * Listens to an entity store.
 */
interface StoreListener
