package app.reflect.model;

/**
 * A container of declarations, such as a class or a file facade.
 */
public interface KDeclarationContainer {
}
