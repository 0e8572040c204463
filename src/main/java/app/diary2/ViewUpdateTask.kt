/*
 * Runnable that passes a diary preference change to each visible DiaryFragment of the module's
 * activity. Mode 0 passes the showSignatureField value on; other modes read freeSubject and only
 * log each visible fragment. Nothing happens when the module has no activity.
 */
package app.diary2

import app.archive.Logger2
import app.diary.ui.DiaryFragment
import com.dorsaza.app.digistatmobile.modules.diary.DRModule

class ViewUpdateTask(
    val module: DRModule,
    val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                val activity = module.activity
                if (activity != null) {
                    // Both preferences and this value must be non-null here, or !! throws a
                    // NullPointerException; the other branch has the same rule.
                    val showSignature = module.preferences?.showSignatureField!!
                    for (fragment in activity.fragments2) {
                        if (fragment is DiaryFragment && fragment.isVisible) {
                            fragment.onSignatureFieldVisibilityChanged(showSignature)
                        }
                    }
                    return
                }
                return
            }
            else -> {
                val activity = module.activity
                if (activity != null) {
                    val canSetSubject = module.preferences?.freeSubject!!
                    for (fragment in activity.fragments2) {
                        if (fragment is DiaryFragment && fragment.isVisible) {
                            val format = String.format("onCanSetFreeSubject_Change {%s}", fragment.javaClass.simpleName)
                            Logger2.verbose(fragment.logTag, format)
                        }
                    }
                    return
                }
                return
            }
        }
    }
}
