package app.types

import app.descriptors.TypeParameterDescriptor

/**
 * Substitution that pairs each of [parameters] with the argument at the same index of [arguments].
 */
class ParameterizedType(
    val parameters: List<TypeParameterDescriptor?>,
    val arguments: Array<TypeArgument>,
    val approximateContravariant: Boolean
) : TypeChecker
