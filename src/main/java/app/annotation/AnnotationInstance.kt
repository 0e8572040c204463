package app.annotation

import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue
import descriptors.Presenter
import kotlin.reflect.jvm.internal.impl.name.Name

/**
 * One annotation that was read: its type, its arguments by name, and how it is shown.
 */
class AnnotationInstance(val type: Any?, val arguments: Map<Name, ConstantValue<*>>, val presenter: Presenter)
