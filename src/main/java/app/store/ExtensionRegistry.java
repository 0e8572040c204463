package app.store;

/** Marks the store of extensions that the app environment hands out. */
public interface ExtensionRegistry {
}
