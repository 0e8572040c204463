/*
 * Declares queries on a classifier: an instance test for a value, full and short names, modifiers,
 * an instance, and hashCode.
 */
package app.reflect.model;

import kotlin.reflect.KClassifier;

public interface FunctionMember extends KDeclarationContainer, Annotated, KClassifier {
    boolean isInstance(final Object value);
    String getFullName();

    boolean isFinal();

    boolean isSealed();

    boolean isAbstract();

    boolean isOpen();

    Object getInstance();
    @Override
    int hashCode();
    String getShortName();
}
