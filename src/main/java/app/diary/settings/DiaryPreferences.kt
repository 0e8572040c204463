package app.diary.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.savedstate.a_2
import app.access.BarcodeCallbackHandler
import java.lang.ref.WeakReference

class DiaryPreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("DIARY_PREFS", Context.MODE_PRIVATE)

    //diary settings
    private var lastIndex = 0
    var showSignatureField: Boolean = true
    var freeSubject: Boolean = true

    private var lastCacheClearTime: Long = -1L
    /**
     * Two days in seconds: 2 * 24 * 60 * 60 = 172800. loadPreferences repeats this default, so the
     * two values must stay in step.
     */
    private var cacheReferenceSeconds: Long = 2 * 24 * 60 * 60
    private var cacheCleanCheckSeconds: Long = 24 * 60 * 60

    // iscritti agli eventi di modifica, mantenuti tramite riferimenti deboli
    private val onChangeSubscribers: ArrayList<WeakReference<BarcodeCallbackHandler>> =
        ArrayList<WeakReference<BarcodeCallbackHandler>>()

    fun loadPreferences() {
        // lettura
        showSignatureField = prefs.getBoolean("ShowSignatureField", showSignatureField)
        freeSubject = prefs.getBoolean("FreeSubject", freeSubject)
        lastCacheClearTime = prefs.getLong("last_cache_clear", -1L)
        cacheReferenceSeconds = prefs.getLong("cache_reference_seconds", 2 * 24 * 60 * 60)
        cacheCleanCheckSeconds = prefs.getLong("cache_clean_check_seconds", 24 * 60 * 60)

    }

    fun removeOnChangeSubscriber(item: BarcodeCallbackHandler) {
        val prevCount = onChangeSubscribers.size
        // WeakReference non ridefinisce equals: si confronta l'oggetto referenziato
        onChangeSubscribers.removeAll { it.get() == item }
        a_2.o("removeOnChangeEventSubscriber: before: %d, after: %d --- %s", 3, "a",
            arrayOf<Any?>(prevCount, onChangeSubscribers.size, onChangeSubscribers))
    }

    companion object {
        const val DEFAULT_MODE = 0
    }
}
