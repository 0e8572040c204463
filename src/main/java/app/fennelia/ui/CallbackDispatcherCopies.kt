package app.fennelia.ui

import kotlin.reflect.jvm.internal.impl.name.Name

/**
 * kotlin-reflect's class-header annotation visitor (f7.e, f7.a_2), in the form that [CallbackDispatcher]
 * held it; nothing creates a CallbackDispatcher on such a header.
 */
class CallbackDispatcherCopies {
    // target must be an f7.e. Values of the wrong type and unknown names are ignored and leave the
    // field unchanged; an empty "xs" string is ignored too.
    override fun visit(name: Name?, value: Any?) {
        val string = name?.asString()
        val headerVisitor = target as f7.e
        if ("k" == string) {
            if (value is Int) {
                // An Int with no entry in f7.a_2.g maps to UNKNOWN.
                val headerKind = f7.a_2.g[value] as f7.a_2?
                headerVisitor.g = headerKind ?: f7.a_2.UNKNOWN
                return
            }
        } else if ("mv" == string) {
            if (value is IntArray) {
                headerVisitor.a = value
                return
            }
        } else if ("xs" == string) {
            if (value is String) {
                if (value.isNotEmpty()) {
                    headerVisitor.b = value
                    return
                }
            }
        } else if ("xi" == string) {
            if (value is Int) {
                headerVisitor.c = value
                return
            }
        }
    }
}
