package app.collections3

import kotlin.jvm.internal.Lambda

/** Three-argument lambda that ignores its arguments and returns Unit */
object NoOpFunction3 : Lambda<Any?>(3), Function3<Any?, Any?, Any?, Any?> {
    /**
     * Returns the Unit object, so callers never get a null result.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        return Unit
    }
}
