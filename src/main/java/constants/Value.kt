package constants

import kotlin.reflect.jvm.internal.impl.name.ClassId

/**
 * The class that a class literal in an annotation argument names.
 */
class Value(val classId: ClassId)
