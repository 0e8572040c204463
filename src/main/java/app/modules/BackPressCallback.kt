package app.modules

import app.modules2.ModuleBase

/**
 * What [ModuleManager.forEachModule] does with each module, public ones first.
 */
interface BackPressCallback {
    fun accept(module: ModuleBase)
}
