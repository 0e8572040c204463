package app.meta.runtime

import app.session.LazyInitializer

abstract class RuntimeModuleDataHolder(classLoader: ChildListAdapter) {

    /**
     * Created through LazyInitializer from the classLoader passed to the constructor.
     */
    @JvmField
    val lazyModuleData = LazyValues.lazyValue(null, LazyInitializer(8, classLoader))
}
