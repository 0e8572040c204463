package app.reflect.model;

/**
 * An element that belongs to a property.
 */
public interface PropertyOwner {
    /**
     * The property this element belongs to.
     */
    PropertyDescriptor asProperty();
}
