/*
 * A version made of any number of integers, all handed to BinaryVersion; CURRENT holds 1, 0, 7.
 */
package app.version2

import version.BinaryVersion

class SemanticVersion(vararg numbers: Int) :
    BinaryVersion(*numbers) {

    companion object {
        @JvmField
        val CURRENT: SemanticVersion = SemanticVersion(1, 0, 7)

        init {
            // Created at class load and discarded
            SemanticVersion()
        }
    }
}
