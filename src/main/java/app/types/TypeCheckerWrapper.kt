package app.types

/**
 * Wraps a substitution that is not bound to type parameters; [kind] says how it is applied.
 */
class TypeCheckerWrapper(val checker: TypeChecker, val kind: Int) : TypeChecker
