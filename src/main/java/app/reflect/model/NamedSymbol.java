package app.reflect.model;

/**
 * An accessor function of a property.
 */
public interface NamedSymbol extends PropertyOwner, FunctionDescriptor { }
