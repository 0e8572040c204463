package app.metadata

/**
 * Visibility of a declaration.
 */
enum class DescriptorVisibility {
    PRIVATE,
    PRIVATE_TO_THIS,
    PROTECTED,
    PUBLIC,
    INTERNAL,
    LOCAL
}
