package core;

/**
 * A patient's dismissal from the ward; it counts only once it has a name.
 */
public final class DismissalInfo {
    public String name;

    public final boolean hasName() {
        return this.name != null && !this.name.isEmpty();
    }
}
