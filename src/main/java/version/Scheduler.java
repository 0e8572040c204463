package version;

/** Marks a component that the app environment hands out as its scheduler. */
public interface Scheduler {
}
