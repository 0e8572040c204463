package app.reflect.model;

/**
 * A property with a setter.
 */
public interface PropertyMember extends PropertyDescriptor {
    /**
     * The setter of this property.
     */
    NamedSymbol getSetter();
}
