package app.reflect.model;

import kotlin.Function;

/**
 * A callable function with its function modifiers.
 */
public interface FunctionDescriptor extends CallableMember, Function {
    /**
     * Whether this function is an operator function.
     */
    boolean isOperator();

    /**
     * Whether this function is an infix function.
     */
    boolean isInfix();

    /**
     * Whether this function is an external function.
     */
    boolean isExternal();

    /**
     * Whether this function is an inline function.
     */
    boolean isInline();

    /**
     * Whether this function is a suspend function.
     */
    @Override
    boolean isSuspend();
}
