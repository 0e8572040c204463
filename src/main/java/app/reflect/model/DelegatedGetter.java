package app.reflect.model;

import functions.Function1;

/**
 * A property whose value and delegate are read for a given receiver.
 */
public interface DelegatedGetter extends PropertyDescriptor, Function1 {
    /**
     * Both reads take the receiver that the property is read from.
     */
    Object get(final Object receiver);
    Object getDelegate(final Object receiver);

    /**
     * The getter of this property.
     */
    GetterVariant getGetter();
}
