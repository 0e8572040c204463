package metadata;

import app.primitives.PrimitiveKind;

/**
 * Wraps one PrimitiveKind; the shared instances are the constants in JvmPrimitiveType.
 */
public final class PrimitiveTypeValue extends JvmPrimitiveType {

    public final PrimitiveKind type;


    public PrimitiveTypeValue(PrimitiveKind type) {
        this.type = type;
    }

}
