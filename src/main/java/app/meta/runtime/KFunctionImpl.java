package app.meta.runtime;

import app.reflect.model.FunctionDescriptor;

/**
 * A function of the reflection model, such as a property's getter or setter, that runs when called.
 */
public interface KFunctionImpl extends FunctionDescriptor {
}
