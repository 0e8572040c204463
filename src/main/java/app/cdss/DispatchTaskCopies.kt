package app.cdss

import W.a_2
import androidx.room.QueryInterceptorDatabase
import androidx.work.WorkerParameters
import androidx.work.impl.Processor
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncherImpl
import androidx.work.impl.WorkerWrapper
import m6.c

/**
 * The branches of [DispatchTask] that copy libraries' internal members, kinds 2 to 5: room and work, in the form that it held them;
 * nothing calls them.
 */
class DispatchTaskCopies {
    private fun dispatch(kind: Int, owner: Any?, payload: Any?, extra: Any?) {
        when (kind) {
            2 ->
            {
                val db = owner as QueryInterceptorDatabase
                val query = payload as String
                val bindArgs = extra as Array<Any?>?
                QueryInterceptorDatabase.o(db, query, bindArgs)
            }

            3 ->
            {
                val db = owner as QueryInterceptorDatabase
                val query = payload as String
                val arguments = extra as c?
                QueryInterceptorDatabase.h(db, query, arguments)
            }

            4 ->
            {
                val p = owner as Processor
                val request = payload as a_2?
                val wrapper = extra as WorkerWrapper?
                Processor.c(p, request, wrapper)
            }
            5 ->
            {
                val p = owner as WorkLauncherImpl
                val token = payload as StartStopToken?
                val extras = extra as WorkerParameters.RuntimeExtras?
                WorkLauncherImpl.a(p, token, extras)
            }
        }
    }


}
