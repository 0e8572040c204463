package core;

/** Marks a holder of state that takes part in the app's component tree. */
public interface Component {
}
