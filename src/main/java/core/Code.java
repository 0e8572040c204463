/*
 * Holds a code and its name. clone makes a shallow copy, and toString shows the code but never the
 * name.
 */
package core;

public final class Code implements Cloneable {

    public String code;
    public String name;

    /*
    Constructs an instance with all fields set to null.
     */
    public Code() {
    }

    @Override
    public Code clone() {
        try {
            return (Code) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean hasName() {
        // Null and empty names both count as having no name.
        return name != null && !name.isEmpty();
    }

    @Override
    public String toString() {
        return "h" + ": {code: " +
                code + "}";
    }
}
