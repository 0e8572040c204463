package app.reflect.model;

import functions.Function2;

/**
 * The setter of a {@link MutablePropertyMember}.
 */
public interface GetterFunction extends NamedSymbol, Function2 { }
