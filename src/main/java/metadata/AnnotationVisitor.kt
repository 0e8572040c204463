package metadata

import kotlin.reflect.jvm.internal.impl.name.Name
import constants.Value
import kotlin.reflect.jvm.internal.impl.name.ClassId

/**
 * Receives the arguments of one annotation as they are read, then visitEnd.
 */
interface AnnotationVisitor {
    fun visitParameter(name: Name, value: Value)
    fun visitCall(name: Name, enumClassId: ClassId, enumEntryName: Name)
    fun visitConstant(name: Name, value: Any?)
    fun visitInvoke(name: ClassId, row: Name): AnnotationVisitor
    fun visitNested(inputClass: Name): ArrayVisitor
    fun visitEnd()
}
