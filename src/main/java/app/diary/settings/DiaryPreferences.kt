package app.diary.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.savedstate.SavedStateHelpers
import java.lang.ref.WeakReference

class DiaryPreferences(context: Context) {
    val sharedPreferences: SharedPreferences = context.getSharedPreferences("DIARY_PREFS", Context.MODE_PRIVATE)

    //diary settings
    private var lastIndex = 0
    var showSignatureField: Boolean = true
    var freeSubject: Boolean = true

    // Size of the pictures taken for notes: 0 default, 1 low, 2 medium, 3 high
    var pictureQuality: Int = 0

    var lastCacheClear: Long = -1L
    /**
     * Two days in seconds: 2 * 24 * 60 * 60 = 172800. load repeats this default, so the
     * two values must stay in step.
     */
    var cacheMaxAge: Long = 2 * 24 * 60 * 60
    var cacheClearMode: Long = 24 * 60 * 60

    // iscritti agli eventi di modifica, mantenuti tramite riferimenti deboli
    val subscribers: ArrayList<WeakReference<() -> Unit>> = ArrayList()

    fun load() {
        // lettura
        showSignatureField = sharedPreferences.getBoolean("ShowSignatureField", showSignatureField)
        freeSubject = sharedPreferences.getBoolean("FreeSubject", freeSubject)
        pictureQuality = sharedPreferences.getInt("DIARY_PICTURE_QUALITY", pictureQuality)
        lastCacheClear = sharedPreferences.getLong("last_cache_clear", -1L)
        cacheMaxAge = sharedPreferences.getLong("cache_reference_seconds", 2 * 24 * 60 * 60)
        cacheClearMode = sharedPreferences.getLong("cache_clean_check_seconds", 24 * 60 * 60)

    }

    fun removeOnChangeSubscriber(item: () -> Unit) {
        val prevCount = subscribers.size
        // WeakReference non ridefinisce equals: si confronta l'oggetto referenziato
        subscribers.removeAll { it.get() == item }
        SavedStateHelpers.logInfo("removeOnChangeEventSubscriber: before: %d, after: %d --- %s", 3, "a",
            arrayOf<Any?>(prevCount, subscribers.size, subscribers))
    }

    companion object {
        const val DEFAULT_MODE = 0
    }
}
