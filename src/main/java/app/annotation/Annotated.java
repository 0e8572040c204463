/*
 * Declares one accessor for the annotations attached to an element.
 */
package app.annotation;

public interface Annotated {
    Annotations getAnnotations();
}
