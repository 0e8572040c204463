package loading

import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue
import descriptors.Presenter
import metadata.AnnotationVisitor
import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.name.Name

/**
 * Reads annotations from class metadata: makes the visitor of each annotation, turns plain
 * argument values into constants, and tells which annotation classes are left out.
 */
abstract class MetadataContext {
    abstract fun loadAnnotation(classId: ClassId, presenter: Presenter, result: MutableList<Any?>): AnnotationVisitor

    abstract fun isSkipped(classId: ClassId): Boolean

    abstract fun constantOf(name: Name, value: Any?): ConstantValue<*>

    companion object {
        @JvmStatic
        fun createConstant(context: MetadataContext, name: Name, value: Any?): ConstantValue<*> = context.constantOf(name, value)
    }
}
