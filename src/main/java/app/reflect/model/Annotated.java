package app.reflect.model;

import java.util.List;

/**
 * An element that can be annotated.
 */
public interface Annotated {
    /**
     * All annotations on this element.
     */
    List getAnnotations();
}
