/*
 * Abstract base whose final toString hands the instance to TypeFormatter, plus eight shared
 * constants, one PrimitiveTypeValue for each listed PrimitiveType from BOOLEAN to DOUBLE. Because
 * PrimitiveTypeValue extends this class, the constants are instances of its own subclass, created
 * when this class is initialised.
 */
package metadata;

import kotlin.reflect.jvm.internal.impl.builtins.PrimitiveType;

public abstract class JvmPrimitiveType {

    public final String toString() {
        return TypeFormatter.format(this);
    }

    public static final PrimitiveTypeValue booleanType = new PrimitiveTypeValue(PrimitiveType.BOOLEAN);

    public static final PrimitiveTypeValue charType = new PrimitiveTypeValue(PrimitiveType.CHAR);

    public static final PrimitiveTypeValue byteType = new PrimitiveTypeValue(PrimitiveType.BYTE);

    public static final PrimitiveTypeValue shortType = new PrimitiveTypeValue(PrimitiveType.SHORT);

    public static final PrimitiveTypeValue intType = new PrimitiveTypeValue(PrimitiveType.INT);

    public static final PrimitiveTypeValue floatType = new PrimitiveTypeValue(PrimitiveType.FLOAT);

    public static final PrimitiveTypeValue longType = new PrimitiveTypeValue(PrimitiveType.LONG);

    public static final PrimitiveTypeValue doubleType = new PrimitiveTypeValue(PrimitiveType.DOUBLE);
}
