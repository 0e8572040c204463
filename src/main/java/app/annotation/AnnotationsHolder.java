/*
 * Holds one shared EmptyAnnotations instance, created once at class load.
 */
package app.annotation;

public final class AnnotationsHolder {
    public static final EmptyAnnotations INSTANCE = new EmptyAnnotations();
}
