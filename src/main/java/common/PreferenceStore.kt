package common

import app.online.ui.PatientDataFragment

/**
 * Domain refresh task of an online fragment: with kind 6 the fragment's screen goes back, since the
 * patient item it shows is no longer valid.
 */
class PreferenceStore(val kind: Int, val target: Any) : Runnable {

    override fun run() {
        if (kind == 6) {
            (target as PatientDataFragment).olActivity?.onBackPressedDispatcher?.onBackPressed()
        }
    }
}
