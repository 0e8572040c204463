package app.descriptors

/**
 * The backend visibilities.
 */
object VersionComparer {
    @JvmField val PRIVATE = VersionInfo("private")
    @JvmField val PRIVATE_TO_THIS = VersionInfo("private_to_this")
    @JvmField val PROTECTED = VersionInfo("protected")
    @JvmField val PUBLIC = VersionInfo("public")
    @JvmField val INTERNAL = VersionInfo("internal")
    @JvmField val LOCAL = VersionInfo("local")
}
