package app.reflect.header

/**
 * What the old Kotlin class annotations of one class file say: the metadata version, the
 * multi-file facade name, and the string arrays of the data and strings arguments.
 */
class ClassHeaderBuilder {
    var version: IntArray? = null
    var multifileClassName: String? = null
    var data: Array<String>? = null
    var strings: Array<String>? = null
}
