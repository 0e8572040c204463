package app.types

/**
 * A substitution of type arguments, plain or bound to type parameters.
 */
interface TypeChecker
