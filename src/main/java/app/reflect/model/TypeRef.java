package app.reflect.model;

import kotlin.reflect.KClassifier;

import java.util.List;

/**
 * A type with a classifier and type arguments.
 */
public interface TypeRef extends Annotated {

    /**
     * The classifier of this type.
     */
    KClassifier getClassifier();

    /**
     * The type arguments of this type.
     */
    List getArguments();

    /**
     * Whether this type is marked nullable.
     */
    boolean isMarkedNullable();
}
