package app.backpress

/**
 * One module's entry in the bottom navigation bar: the menu item id, its order, the label shown
 * and the module's name.
 */
class ModuleKey(val versionCode: Int, val revision: Int, val label: String?, val moduleName: String)
