package app.types

/**
 * Attributes carried by a captured type.
 */
enum class KotlinFlexibleType {
    DEFAULT
}
