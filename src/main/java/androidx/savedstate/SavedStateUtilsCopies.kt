// SavedStateUtils' member that renders a class through kotlin.jvm.internal.A_2 (a copy of the stdlib's
// reflection factory); nothing calls it. Kept here as it stood, out of the build.
package androidx.savedstate

import kotlin.jvm.internal.A_2

public object SavedStateUtilsCopies {
    public fun appendClassName(reflection: A_2, type: Class<*>, builder: StringBuilder): String {
        builder.append(reflection.b(type))
        return builder.toString()
    }
}
