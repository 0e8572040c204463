package app.reflect.header

import app.vitals.row.CallbackDispatcher
import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinJvmBinaryClass
import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.resolve.constants.ClassLiteralValue

/**
 * Collects the strings of one array argument of a class annotation; at the end they become the
 * header's data (kind 0) or its strings (kind 1).
 */
class ArrayCollector(val owner: CallbackDispatcher, val kind: Int) : KotlinJvmBinaryClass.AnnotationArrayArgumentVisitor {
    val values = ArrayList<String>()

    override fun visit(value: Any?) {
        if (value is String) {
            values.add(value)
        }
    }

    override fun visitEnum(enumClassId: ClassId, enumEntryName: Name) {}

    override fun visitClassLiteral(value: ClassLiteralValue) {}

    override fun visitAnnotation(classId: ClassId): KotlinJvmBinaryClass.AnnotationArgumentVisitor? = null

    override fun visitEnd() {
        val header = owner.target as ClassHeaderBuilder
        if (kind == 0) {
            header.data = values.toTypedArray()
        } else {
            header.strings = values.toTypedArray()
        }
    }
}
