package app.diary.model2

/**
 * The size at which a picture is attached to a note.
 */
enum class ImageQuality {
    DEFAULT,
    LOW,
    MEDIUM,
    HIGH;

    companion object {
        const val TAG = "ImageQuality"
    }
}
