package metadata;

import app.primitives.PrimitiveKind;

/**
 * Base for primitive type values; toString is final and always formats through TypeFormatter.
 */
public abstract class JvmPrimitiveType {

    public final String toString() {
        return TypeFormatter.format(this);
    }

    /**
     * One shared instance per kind. No equals is overridden, so a freshly built PrimitiveTypeValue
     * never equals these constants.
     */
    public static final PrimitiveTypeValue booleanType = new PrimitiveTypeValue(PrimitiveKind.BOOLEAN);

    public static final PrimitiveTypeValue charType = new PrimitiveTypeValue(PrimitiveKind.CHAR);

    public static final PrimitiveTypeValue byteType = new PrimitiveTypeValue(PrimitiveKind.BYTE);

    public static final PrimitiveTypeValue shortType = new PrimitiveTypeValue(PrimitiveKind.SHORT);

    public static final PrimitiveTypeValue intType = new PrimitiveTypeValue(PrimitiveKind.INT);

    public static final PrimitiveTypeValue floatType = new PrimitiveTypeValue(PrimitiveKind.FLOAT);

    public static final PrimitiveTypeValue longType = new PrimitiveTypeValue(PrimitiveKind.LONG);

    public static final PrimitiveTypeValue doubleType = new PrimitiveTypeValue(PrimitiveKind.DOUBLE);
}
