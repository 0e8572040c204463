package app.diary.model2

import android.content.Context
import com.dorsaza.app.digistatmobile.R

/**
 * The kind of a diary note attachment, with the type code the diary web service gives it.
 */
enum class MediaType(val value: Int) {
    UNKNOWN(0),
    PICTURE(1),
    AUDIO(2),
    FILE(3);

    /** The name shown for this kind of attachment. */
    fun label(context: Context): String = context.getString(
        when (this) {
            PICTURE -> R.string.media_type_picture
            AUDIO -> R.string.media_type_audio
            FILE -> R.string.media_type_file
            UNKNOWN -> R.string.unknown
        }
    )

    companion object {
        @JvmStatic
        fun fromValue(value: Int): MediaType = values().firstOrNull { it.value == value } ?: UNKNOWN

        @JvmStatic
        fun fromType(type: Int): MediaType = fromValue(type)
    }
}
