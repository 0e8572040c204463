package app.reflect.model;

import functions.Function1;

/**
 * The setter of an {@link AccessorProperty}.
 */
public interface SetterFunction extends NamedSymbol, Function1 { }
