/*
 * Adds nothing to Annotated and serves only as a separate type.
 */
package app.reflect.model;

public interface AnnotatedSymbol extends Annotated {
}
