package constants

import names.ClassId

/**
 * The class that a class literal in an annotation argument names.
 */
class Value(val classId: ClassId)
