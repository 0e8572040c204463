package app.descriptors

/**
 * A visibility as the backend names it.
 */
class VersionInfo(val name: String) {
    override fun toString(): String = name
}
