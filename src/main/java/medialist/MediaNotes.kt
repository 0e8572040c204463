package medialist

import android.content.Context

/** The notes of media entries, one text per entry id, kept in the app's preferences. */
class MediaNotes(context: Context) {
    private val preferences = context.getSharedPreferences("media_notes", Context.MODE_PRIVATE)

    fun getNote(entryId: String): String? = preferences.getString(entryId, null)

    fun createNote(entryId: String, text: String) {
        preferences.edit().putString(entryId, text).apply()
    }

    fun updateNote(entryId: String, text: String) {
        preferences.edit().putString(entryId, text).apply()
    }
}
