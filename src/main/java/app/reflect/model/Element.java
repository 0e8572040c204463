package app.reflect.model;

/**
 * An element that carries a value.
 */
public interface Element {
    /**
     * The value of this element.
     */
    Object elementValue();
}
