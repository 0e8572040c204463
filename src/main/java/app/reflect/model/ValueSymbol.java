package app.reflect.model;

/**
 * The getter of a {@link PropertyDescriptor}.
 */
public interface ValueSymbol extends PropertyOwner, FunctionDescriptor {
}
