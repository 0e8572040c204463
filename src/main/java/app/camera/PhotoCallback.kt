package app.camera

/**
 * Told when a photo asked for by target has been taken; kind says what target is.
 */
class PhotoCallback(val kind: Int, val target: Any?)
