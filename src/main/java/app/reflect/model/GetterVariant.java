package app.reflect.model;

import functions.Function1;

/**
 * The getter of a {@link DelegatedGetter}.
 */
public interface GetterVariant extends ValueSymbol, Function1 { }
