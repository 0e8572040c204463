package app.list

import android.view.MenuItem
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.navigation.NavController
import androidx.navigation.ui.NavigationUI
import androidx.work.c
import com.google.android.material.navigation.NavigationView
import com.google.android.material.navigation.t_2
import java.util.concurrent.Executor

// Roles of the click handler that copy work-runtime and navigation-ui internals.
class DiaryClickHandlerRoles(
    val kind: Int,
    val target: Any?,
    val extra: Any?,
) : CallbackToFutureAdapter.Resolver<Any?>, t_2 {

    /**
     * These members ignore kind: target and extra must be an Executor and a () -> Any?, or the
     * casts throw ClassCastException.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? =
        c(target as Executor, extra as () -> Any?, completer)

    /**
     * target must be a NavController and extra a NavigationView.
     */
    override fun b(v: MenuItem): Boolean =
        NavigationUI.a(target as NavController, extra as NavigationView, v)

}
