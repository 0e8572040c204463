package app.reflect.model;

import kotlin.jvm.functions.Function0;

/**
 * A property that can be invoked without arguments.
 */
public interface GetterWithInvoke extends PropertyDescriptor, Function0 {
    /**
     * getGetter below narrows the return type to GetterDefault, which also extends Function0.
     */
    Object getDefaultValue();

    /**
     * The getter of this property.
     */
    GetterDefault getGetter();
}
