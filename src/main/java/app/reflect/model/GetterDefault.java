package app.reflect.model;

import kotlin.jvm.functions.Function0;

/**
 * The getter of a {@link GetterWithInvoke}.
 */
public interface GetterDefault extends ValueSymbol, Function0 { }
