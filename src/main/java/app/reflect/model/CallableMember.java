package app.reflect.model;

import kotlin.reflect.KVisibility;

import java.util.List;
import java.util.Map;

/**
 * A callable entity with its structure and modifiers.
 */
public interface CallableMember extends Annotated {
    /**
     * The name of this callable.
     */
    String getName();

    /**
     * The parameters of this callable.
     */
    List getParameters();

    /**
     * The return type of this callable.
     */
    TypeRef getReturnType();

    /**
     * The type parameters of this callable.
     */
    List getTypeParameters();

    /**
     * The visibility of this callable.
     */
    KVisibility getVisibility();

    /**
     * Whether this callable is open.
     */
    boolean isOpen();

    /**
     * Whether this callable is abstract.
     */
    boolean isAbstract();

    /**
     * Whether this callable is final.
     */
    boolean isFinal();

    /**
     * Whether this callable is a suspend function.
     */
    boolean isSuspend();

    /**
     * Calls this callable with arguments mapped to its parameters.
     */
    Object callBy(final Map args);

    /**
     * Calls this callable with the given arguments.
     */
    Object call(final Object... args);
}
