/*
 * Forwards info-level messages to android.util.Log under the given tag.
 */
package androidx.navigation.internal

class Log {
    public companion object {
        public fun i(tag: String, message: String) {
            android.util.Log.i(tag, message)
        }
    }

}
