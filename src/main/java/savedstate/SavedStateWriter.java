/*
 * Abstract writer that reports its contents by calling back into a SavedStateVisitor.
 */
package savedstate;

public abstract class SavedStateWriter {

    public abstract void write(SavedStateVisitor visitor);
}
