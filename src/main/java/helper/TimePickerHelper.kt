package helper

/**
 * Holds the local path of an attachment's file once it is known.
 */
class TimePickerHelper {
    var text: String? = null

    override fun toString(): String = text ?: ""
}
