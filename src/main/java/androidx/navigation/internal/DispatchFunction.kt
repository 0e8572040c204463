/*
 * Dispatches one untyped argument to a handler picked by an integer kind that is fixed at
 * construction. This lets a single class stand in for several one-argument lambdas. Each branch
 * casts the argument to the type it needs, so a mismatched value throws ClassCastException.
 */
package androidx.navigation.internal

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavOptionsBuilder
import androidx.savedstate.serialization.SavedStateConfig_androidKt
import androidx.work.impl.utils.PreferenceUtils

import app.model4.ScheduleEntry

import app.diary.model2.DiaryTag


public class DispatchFunction(public val kind: Int) : (Any?) -> Any? {
    public override operator fun invoke(p1: Any?): Any? {
        return when (this.kind) {
            0 -> NavControllerImpl.c(p1 as NavBackStackEntry)
            1 -> NavControllerImpl.j(p1 as NavOptionsBuilder)
            2 -> NavControllerImpl.h(p1 as NavDestination)
            3 -> NavGraphImpl.a(p1 as NavDestination)
            4 -> SavedStateConfig_androidKt.a(p1 as List<*>)
            5 -> PreferenceUtils.a(p1 as Long)
            6 -> {
                val scheduleEntry = p1 as ScheduleEntry
                scheduleEntry.isEnabled().not()
            }
            // Falls back from label to name, then to an empty string when both are null.
            7 -> {
                val scheduleEntry = p1 as ScheduleEntry
                scheduleEntry.label ?: scheduleEntry.name ?: ""
            }
            8 -> {
                val diaryTag = p1 as DiaryTag
                diaryTag.label
            }
            else -> {
                val diaryTag = p1 as DiaryTag
                diaryTag.label
            }
        }
    }

}
