package camera

/**
 * A stored picture and the request it answers.
 */
class PictureResult(val kind: Int) {
    var requestKey: String? = null
    var requestTag: String? = null
    var filePath: String? = null
}
