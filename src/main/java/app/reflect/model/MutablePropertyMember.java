package app.reflect.model;

/**
 * A {@link DelegatedGetter} whose value can be set with {@link #set}.
 */
public interface MutablePropertyMember extends DelegatedGetter, PropertyMember {
    /**
     * getSetter below narrows PropertyMember's NamedSymbol return type to GetterFunction.
     */
    void set(final Object receiver, final Object value);

    /**
     * The setter of this property.
     */
    GetterFunction getSetter();
}
