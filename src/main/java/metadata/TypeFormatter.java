package metadata;

/**
 * Writes a JVM type in its descriptor form, such as "I" for int.
 */
public final class TypeFormatter {

    private TypeFormatter() {
    }

    public static String format(JvmPrimitiveType type) {
        return kotlin.reflect.jvm.internal.impl.resolve.jvm.JvmPrimitiveType.get(((PrimitiveTypeValue) type).type).getDesc();
    }
}
