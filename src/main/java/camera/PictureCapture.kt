package camera

import android.content.Context

/**
 * One picture being taken for a request: the context it is taken in, the picture it replaces,
 * and the listener told of the stored result.
 */
class PictureCapture(
    val context: Context,
    val requestKey: String?,
    val requestTag: String?,
    val listener: PictureListener,
) {
    val tag: String = PictureCapture::class.java.simpleName
    var previousPath: String? = ""
}
