package app.reflect.model;

/**
 * A {@link GetterWithInvoke} that also has a setter.
 */
public interface AccessorProperty extends GetterWithInvoke, PropertyMember {
    /**
     * The setter of this property.
     */
    SetterFunction getSetter();
}
