/*
 * Wraps a reflected field, passing its static flag on to AbstractFieldAccessor.
 */
package reflect;

import java.lang.reflect.Field;

public final class FieldAccessor extends AbstractFieldAccessor implements Accessor {

    public FieldAccessor(Field field, boolean isStatic) {
        super(field, isStatic);
    }

}
