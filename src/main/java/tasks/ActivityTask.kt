package tasks

import app.diary.ui.DiaryFragment
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity

/**
 * Runs on the main thread after the diary permissions of [activity] changed ([kind] 21): each of
 * its diary screens updates the controls the permissions allow.
 */
class ActivityTask(@JvmField val kind: Int, @JvmField val activity: DRActivity) : Runnable {

    override fun run() {
        for (fragment in activity.fragments2) {
            if (fragment is DiaryFragment) {
                fragment.onPermissionsUpdated()
            }
        }
    }
}
