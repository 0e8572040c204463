package metadata;

import kotlin.reflect.jvm.internal.impl.builtins.PrimitiveType;

/**
 * Wraps one PrimitiveType; the shared instances are the constants in JvmPrimitiveType.
 */
public final class PrimitiveTypeValue extends JvmPrimitiveType {

    public final PrimitiveType type;


    public PrimitiveTypeValue(PrimitiveType type) {
        this.type = type;
    }

}
