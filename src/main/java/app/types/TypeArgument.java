package app.types;

/**
 * A type argument that the type system and the record contracts pass around: a type with its
 * projection kind.
 */
public interface TypeArgument {

    int projectionKind();

    boolean isRecursive();

    Object innerType();
}
