package app.diary.model

/**
 * Colour theme of the online charts, stored by name ("dark" or "light") in the online settings.
 */
enum class ParameterConfiguration {
    DARK,
    LIGHT;

    companion object {
        /** The theme with the given name, in any letter case; an unknown or missing name gives DARK. */
        @JvmStatic
        fun fromName(name: String?): ParameterConfiguration =
            if (name != null && name.trim().equals("light", ignoreCase = true)) LIGHT else DARK
    }
}
