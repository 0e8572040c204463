/*
 * Base type of the rule conditions. Each instance gets a random id when created, and equals and
 * hashCode use only that id, so two conditions with identical content are never equal.
 */
package app.alarm.rule

import android.content.Context
import java.util.UUID

sealed class Condition(val type: JoinOperator) {
    val id: String = UUID.randomUUID().toString()
    abstract fun getShortLabel(context: Context): String
    abstract fun getJoinType(): JoinOperator
    abstract fun getLabel(context: Context): String
    abstract fun isValid(): Boolean

    override fun equals(other: Any?): Boolean {
        return if (other is Condition) this.id == other.id else false
    }

    override fun hashCode(): Int {
        return id.hashCode() - 2055062178
    }
}
