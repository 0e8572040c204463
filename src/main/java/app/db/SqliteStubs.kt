/*
 * Reports every database as not enabled and rejects every SQL execution by throwing
 * UnsupportedOperationException, whatever the arguments.
 */
package app.db

import androidx.sqlite.db.SupportSQLiteDatabase

object SqliteStubs {
    @JvmStatic
    fun isEnabled(database: SupportSQLiteDatabase?): Boolean {
        return false
    }

    @JvmStatic
    fun execSql(database: SupportSQLiteDatabase?, sql: String, args: Array<Any?>?) {
        throw UnsupportedOperationException()
    }
}
