/*
 * Parses dot-separated version strings into four integer parts and orders versions by them.
 * Missing or non-numeric parts become 0, so "1.2" and "1.2.x" both read as 1.2.0.0.
 */
package app.version3

class Version(strVersion: String, flag: Boolean) : Comparable<Version> {

    var major = 0
    var minor = 0
    var patch = 0
    var build = 0

    constructor(strServerVersion: String) : this(strServerVersion, false)

    init {

        val numbers = strVersion.split(".")

        if (!numbers.isEmpty()) {
            major = numbers[0].toIntOrNull() ?: 0
        }

        if (numbers.size > 1) {
            minor = numbers[1].toIntOrNull() ?: 0
        }

        if (numbers.size > 2) {
            patch = numbers[2].toIntOrNull() ?: 0
        }

        if (numbers.size > 3) {
            build = numbers[3].toIntOrNull() ?: 0
        }
    }

    /**
     * Returns the difference at the first part that differs, compared major, minor, patch, build;
     * for "2.5" against "2.3.9" the majors match and the result is 5 - 3 = 2. Only the sign
     * carries meaning.
     */
    fun compareVersion(other: Version) =
        major.takeIf { it != other.major }?.minus(other.major)
            ?: minor.takeIf { it != other.minor }?.minus(other.minor)
            ?: patch.takeIf { it != other.patch }?.minus(other.patch)
            ?: (build - other.build)

    fun isAtLeast(version: String): Boolean {
        val remoteVersion = Version(version)
        return compareVersion(remoteVersion) >= 0
    }

    override fun compareTo(other: Version) = compareVersion(other)

    override fun toString(): String {
        return "$major.$minor.$patch.$build"
    }
}
