package visitors

import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinJvmBinaryClass
import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.resolve.constants.ClassLiteralValue

/**
 * Collects the plain values of one array argument of an annotation, in order; enum entries, class
 * literals and nested annotations are skipped.
 */
class ArgumentArrayVisitor(val owner: Any?, val kind: Int) : KotlinJvmBinaryClass.AnnotationArrayArgumentVisitor {
  val values: ArrayList<Any?> = ArrayList()

  override fun visit(value: Any?) {
    values.add(value)
  }

  override fun visitEnum(enumClassId: ClassId, enumEntryName: Name) {}

  override fun visitClassLiteral(value: ClassLiteralValue) {}

  override fun visitAnnotation(classId: ClassId): KotlinJvmBinaryClass.AnnotationArgumentVisitor? = null

  override fun visitEnd() {}
}
