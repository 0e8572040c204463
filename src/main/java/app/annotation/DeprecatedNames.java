/*
 * Shared Name constants for the identifiers message, replaceWith, level, expression and imports,
 * each built once with Name.identifier at class load.
 */
package app.annotation;

import kotlin.reflect.jvm.internal.impl.name.Name;

public abstract class DeprecatedNames {
    public static final Name MESSAGE = Name.identifier("message");
    public static final Name REPLACE_WITH = Name.identifier("replaceWith");
    public static final Name LEVEL = Name.identifier("level");
    public static final Name EXPRESSION = Name.identifier("expression");
    public static final Name IMPORTS = Name.identifier("imports");
}
