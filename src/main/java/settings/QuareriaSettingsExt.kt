package settings

import android.content.Context

/**
 * The app's settings, read through any context.
 */
val Context.quareriaSettings: QuareriaSettings
    get() = QuareriaSettings.getInstance(this)
