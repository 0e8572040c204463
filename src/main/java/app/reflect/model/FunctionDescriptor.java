package app.reflect.model;

import app.lazy2.FunctionType;

/**
 * A callable function with its function modifiers.
 */
public interface FunctionDescriptor extends CallableMember, FunctionType {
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
