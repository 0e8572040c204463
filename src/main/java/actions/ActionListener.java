package actions;

/**
 * Marks a handler of the actions that a module's screens and items pass on.
 */
public interface ActionListener {
}
