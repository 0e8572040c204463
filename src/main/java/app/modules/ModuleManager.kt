package app.modules

import android.content.Context
import android.os.Build
import app.archive.Logger2
import app.util.ToastUtils
import app.dialog.ContextHolderBase
import app.dispatch2.CommandRoute
import app.modules2.ModuleBase
import app.modules2.DataModule
import app.modules2.ModuleDescriptor
import app.modules2.StatusResult
import app.util.StringUtils
import app.ui.util2.FileUtils
import com.dorsaza.app.digistatmobile.service.DGMService
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class ModuleManager(service: DGMService) : ContextHolderBase(service as Any) {

    val internalModuleConfigs = ArrayList<ModuleDescriptor>()
    val internalModules = ArrayList<ModuleBase>()
    val internalModulesByName = HashMap<String, ModuleBase>()
    val internalDataModules = ArrayList<DataModule>()
    val internalDataModulesByName = HashMap<String, DataModule>()

    val moduleConfigs = ArrayList<ModuleDescriptor>()
    @JvmField
    val modules = ArrayList<ModuleBase>()
    @JvmField
    val modulesByName = HashMap<String, ModuleBase>()
    val dataModules = ArrayList<DataModule>()
    val dataModulesByName = HashMap<String, DataModule>()

    companion object {
        private const val TAG = "b"

        @JvmStatic
        fun createModule(className: String?): Any? {
            try {
                val any = Class.forName(className).newInstance()
                if (any == null || !(any is ModuleBase)) {
                    return null
                }
                return any
            } catch (e: InstantiationException) {
                e.printStackTrace()
                return null
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
                return null
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
                return null
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

        }

        @JvmStatic
        fun createDataModule(className: String?): Any? {
            try {
                val any = Class.forName(className).newInstance()
                if (any == null || !(any is DataModule)) {
                    return null
                }
                return any
            } catch (e: InstantiationException) {
                e.printStackTrace()
                return null
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
                return null
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
                return null
            }

        }

        @JvmStatic
        fun parseModuleConfig(context: Context, fileName: String): ArrayList<ModuleDescriptor>? {
            val moduleDescriptors = ArrayList<ModuleDescriptor>()
            val newPullParser: XmlPullParser
            try {
                val newInstance = XmlPullParserFactory.newInstance()
                newInstance.isNamespaceAware = true
                newPullParser = newInstance.newPullParser()

                val moduleDescriptor = ModuleDescriptor()

                var readLine: String?
                val sb = StringBuilder()
                try {
                    // Lines are joined without separators. Element text that spans several lines
                    // loses its line breaks.
                    val bufferedReader = BufferedReader(InputStreamReader(context.assets.open(fileName)))
                    readLine = bufferedReader.readLine()
                    while (readLine != null) {
                        sb.append(readLine)
                        readLine = bufferedReader.readLine()
                    }
                    bufferedReader.close()
                    readLine = sb.toString()
                } catch (unused: IOException) {
                    readLine = null
                }

                // Null is returned only when the asset cannot be read. A parse error instead
                // returns the descriptors completed before it, which may be an empty list.
                if (readLine == null) {
                    return null
                }
                newPullParser.setInput(StringReader(readLine))
                var current = moduleDescriptor
                var eventType = newPullParser.eventType
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Name is null for text events. The String? equals overload then returns
                    // false, so such events match no branch.
                    val name = newPullParser.name
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            if (name.equals("module", ignoreCase = true)) {
                                // Fields read before the first module tag go to a descriptor that
                                // is never added to the result.
                                current = ModuleDescriptor()
                            }
                            if (name.equals("name", ignoreCase = true)) {
                                newPullParser.next()
                                current.moduleName = newPullParser.text
                            } else if (name.equals("class", ignoreCase = true)) {
                                newPullParser.next()
                                current.className = newPullParser.text
                            } else if (name.equals("version", ignoreCase = true)) {
                                // The text of version, desc and fragment is read only to step past
                                // it and is not stored.
                                newPullParser.next()
                                newPullParser.text
                            } else if (name.equals("enabled", ignoreCase = true)) {
                                newPullParser.next()
                                current.enabledFlag = newPullParser.text
                            } else if (name.equals("display_name", ignoreCase = true)) {
                                newPullParser.next()
                                current.title = newPullParser.text
                            } else if (name.equals("icon", ignoreCase = true)) {
                                newPullParser.next()
                                current.subtitle = newPullParser.text
                            } else if (name.equals("alt_icon", ignoreCase = true)) {
                                newPullParser.next()
                                current.version = newPullParser.text
                            } else if (name.equals("duh_icon", ignoreCase = true)) {
                                newPullParser.next()
                                current.packageName = newPullParser.text
                            } else if (name.equals("desc", ignoreCase = true)) {
                                newPullParser.next()
                                newPullParser.text
                            } else if (name.equals("parser", ignoreCase = true)) {
                                newPullParser.next()
                                current.url = newPullParser.text
                            } else if (name.equals("activity", ignoreCase = true)) {
                                newPullParser.next()
                                current.iconUrl = newPullParser.text
                            } else if (name.equals("fragment", ignoreCase = true)) {
                                newPullParser.next()
                                newPullParser.text
                            } else if (name.equals("constraint", ignoreCase = true)) {
                                newPullParser.next()
                                val nextString = newPullParser.text
                                if (!nextString.isNullOrEmpty()) {
                                    // A non-numeric value throws here and stops the rest of the
                                    // file from being parsed.
                                    current.sortOrder = Integer.parseInt(nextString)
                                }
                            } else if (name.equals("needs_user", ignoreCase = true)) {
                                newPullParser.next()
                                val nextString = newPullParser.text
                                if (!nextString.isNullOrEmpty()) {
                                    current.favorite = ToastUtils.parseBool(nextString)
                                }
                            } else if (name.equals("product", ignoreCase = true)) {
                                newPullParser.next()
                                val nextString = newPullParser.text
                                if (!nextString.isNullOrEmpty()) {
                                    current.darkAssetPath = Integer.parseInt(nextString)
                                }
                            } else if (name.equals("use_webapi", ignoreCase = true)) {
                                newPullParser.next()
                                val nextString = newPullParser.text
                                if (!nextString.isNullOrEmpty()) {
                                    current.overridePath = ToastUtils.parseBool(nextString)
                                }
                            } else if (name.equals("requirements", ignoreCase = true)) {
                                // The defaults are code 1 and an empty description. A requirements
                                // block without minAPI therefore passes the SDK check on every
                                // device, and one without minServer passes every version check.
                                val result = StatusResult()
                                result.code = 1
                                result.description = ""
                                current.lastResult = result
                            } else if (name.equals("minAPI", ignoreCase = true)) {
                                newPullParser.next()
                                val nextString = newPullParser.text
                                if (!nextString.isNullOrEmpty()) {
                                    // minAPI and minServer write into the StatusResult made by a
                                    // preceding requirements tag in the same module. Without one,
                                    // the exception ends parsing and only the modules closed so
                                    // far are returned.
                                    current.lastResult!!.code = Integer.parseInt(nextString)
                                }
                            } else if (name.equals("minServer", ignoreCase = true)) {
                                newPullParser.next()
                                val nextString = newPullParser.text
                                if (nextString != null) {
                                    current.lastResult!!.description = nextString
                                } else {
                                    current.lastResult!!.description = ""
                                }
                            } else if (name.equals("can_interface", ignoreCase = true)) {
                                newPullParser.next()
                                val inferFontColor = newPullParser.text
                                current.displayTitle = inferFontColor
                            } else if (name.equals("can_be_linked", ignoreCase = true)) {
                                newPullParser.next()
                                current.assetPath = newPullParser.text
                            }
                        }

                        XmlPullParser.END_TAG -> {
                            if (name.equals("module", ignoreCase = true)) {
                                // Store the result
                                moduleDescriptors.add(current)
                            }
                        }
                    }
                    eventType = newPullParser.next()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return moduleDescriptors
        }
    }

    init {
        val loadContext = service.baseContext

        moduleConfigs.clear()
        val configs = parseModuleConfig(loadContext, "modules.xml")
        if (configs == null) {
            Logger2.warn(TAG, "loadModules: WARN: parseModuleConfigFile failed")
        } else {
            for (config in configs) {
                moduleConfigs.add(config)
            }
        }

        internalModuleConfigs.clear()
        val internalConfigs = parseModuleConfig(loadContext, "internal_modules.xml")
        if (internalConfigs == null) {
            Logger2.warn(TAG, "loadInternalModules: WARN: parseModuleConfigFile failed")
        } else {
            for (config in internalConfigs) {
                internalModuleConfigs.add(config)
            }
        }

        // Public modules are built before initInternalModules runs. Both lists must be parsed
        // first, because isVersionSupported consults both.
        for (config in moduleConfigs) {
            if (config.enabledFlag.equals("true", ignoreCase = true)) {
                val requirements = config.lastResult
                // A module is skipped when its minAPI is above the device SDK level.
                if (requirements == null || requirements.code <= Build.VERSION.SDK_INT) {
                    val module = createModule(config.className) as ModuleBase?
                    if (module == null) {
                        Logger2.warn(TAG, "createModules: WARN: failed to instantiate '" + config.className + "'")
                    } else {
                        module.loadConfig(config)
                        module.setServiceHolder(this)
                        synchronized(this.modules) { modules.add(module) }
                        this.modulesByName[config.moduleName] = module

                        // Category is used as the class name of the paired data module. The route
                        // is registered even when no data module could be made.
                        val dataModule = createDataModule(module.category) as DataModule?
                        if (dataModule != null) {
                            dataModules.add(dataModule)
                            dataModulesByName[config.moduleName] = dataModule
                        }
                        // Register the route under the module's name only once
                        val route = CommandRoute(dataModule, module)
                        // The first module registered under a name keeps the route. Because
                        // public modules register before internal ones, a public module wins a
                        // name clash.
                        val routes = (holder as DGMService).cache!!.receivers
                        if (!routes.containsKey(config.moduleName)) {
                            routes[config.moduleName] = route
                        }
                    }
                }
            }
        }

        initInternalModules()
    }

    final override fun release() {
        super.release()
        internalModuleConfigs.clear()
        // Each module gets onDestroy before its list is emptied, under the same lock that
        // iteration uses.
        synchronized(internalModules) {
            for (internalModule in internalModules) {
                internalModule.onDestroy()
            }
            internalModules.clear()
        }
        internalModulesByName.clear()
        internalDataModules.clear()
        internalDataModulesByName.clear()

        moduleConfigs.clear()
        synchronized(modules) {
            for (module in modules) {
                module.onDestroy()
            }
            modules.clear()
        }
        modulesByName.clear()
        dataModules.clear()
        dataModulesByName.clear()
    }

    fun initInternalModules() {
        for (config in internalModuleConfigs) {
            if (config.enabledFlag.equals("true", ignoreCase = true)) {
                val requirements = config.lastResult
                if (requirements == null || requirements.code <= Build.VERSION.SDK_INT) {
                    // Unlike the public loop, an internal module that fails to instantiate is
                    // skipped without a warning.
                    val module = createModule(config.className) as ModuleBase?
                    if (module != null) {
                        module.loadConfig(config)
                        module.setServiceHolder(this)
                        synchronized(this.internalModules) {
                            internalModules.add(module)
                        }
                        this.internalModulesByName[config.moduleName] = module

                        val dataModule = createDataModule(module.category) as DataModule?
                        if (dataModule != null) {
                            internalDataModules.add(dataModule)
                            internalDataModulesByName[config.moduleName] = dataModule
                        }
                        // Register the route under the module's name only once
                        val route = CommandRoute(dataModule, module)
                        val routes = (holder as DGMService).cache!!.receivers
                        if (!routes.containsKey(config.moduleName)) {
                            routes[config.moduleName] = route
                        }
                    }
                }
            }
        }
    }

    fun getModule(name: String): ModuleBase? {
        // Internal modules shadow public modules that have the same name.
        return internalModulesByName[name] ?: return modulesByName[name]
    }

    fun forEachModule(fn: BackPressCallback) {
        // Public modules are visited before internal ones. Each list is locked only while it is
        // iterated, so it may change between the two passes.
        synchronized(modules) {
            for (module in modules) {
                fn.accept(module)
            }
        }
        synchronized(internalModules) {
            for (module in internalModules) {
                fn.accept(module)
            }
        }
    }

    fun getPermissionModule(): ModuleBase? {
        return internalModulesByName["Permission"]
    }

    fun getActiveModules(): ArrayList<ModuleBase> {
        val active = ArrayList<ModuleBase>()
        // This collects only public modules whose hidden flag is true. Internal modules are never
        // included.
        for (module in modules) {
            if (module.hidden == true) {
                active.add(module)
            }
        }
        return active
    }

    fun isVersionSupported(moduleName: String, versionName: String): Boolean {
        if (FileUtils.isDebuggable((holder as DGMService).baseContext)) {
            return true
        }

        // Internal configs are searched first and names match case-insensitively. A name in
        // neither list is reported as unsupported.
        var config = internalModuleConfigs.firstOrNull {
            it.moduleName.equals(moduleName, ignoreCase = true)
        }
        if (config == null) {
            config = moduleConfigs.firstOrNull {
                it.moduleName.equals(moduleName, ignoreCase = true)
            }
            if (config == null) {
                return false
            }
        }

        // A module without a requirements block, or with an empty minServer, accepts any version.
        val lastResult = config.lastResult ?: return true
        val minServer = lastResult.description
        if (minServer == null || minServer.isEmpty()) {
            return true
        }

        // Required minimum version, up to four numeric parts
        val configVersionString = config.lastResult?.description ?: ""
        // Parts beyond the fourth are ignored and a part that does not parse counts as 0, so "3.x"
        // is treated as 3.0.0.0.
        val configParts = StringUtils.split(configVersionString, arrayOf("."))
        val intArray = intArrayOf(0, 0, 0, 0)
        for (index in intArray.indices) {
            if (index < configParts.size) {
                intArray[index] = configParts[index].toIntOrNull() ?: 0
            }
        }

        // Given version, up to four numeric parts
        val intentVersionParts = StringUtils.split(versionName, arrayOf("."))
        val intentVersionArray = intArrayOf(0, 0, 0, 0)
        for (index in intentVersionArray.indices) {
            if (index < intentVersionParts.size) {
                intentVersionArray[index] = intentVersionParts[index].toIntOrNull() ?: 0
            }
        }
        
        var diff = 0
        for (index in 0..3) {
            if (intentVersionArray[index] != intArray[index]) {
                diff = intentVersionArray[index] - intArray[index]
                break
            }
        }
        return diff >= 0
    }

    fun resetModules() {
        Logger2.verbose(TAG, "resetModules")
        synchronized(modules) {
            for (module in modules) {
                if (module != null) {
                    module.reset()
                }
            }
        }
        synchronized(internalModules) {
            for (module in internalModules) {
                if (module != null) {
                    module.reset()
                }
            }
        }
    }

    fun attachService(service: DGMService) {
        // Only internal modules receive this call.
        synchronized(internalModules) {
            for (module in internalModules) {
                module.onServiceUnbound(service)
            }
        }
    }

    fun updateAllWidgets() {
        Logger2.verbose(TAG, "updateAllWidgets")
        // Public widgets are updated before internal ones.
        for (module in modules) {
            module.updateWidget()
        }
        for (module in internalModules) {
            module.updateWidget()
        }
    }
}
