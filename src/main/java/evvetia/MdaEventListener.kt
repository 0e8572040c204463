package evvetia

import app.archive.Logger2
import com.zenvovo.imda.sdk.client.callbacks.IMdaEventListener
import com.zenvovo.imda.sdk.common.MdaEvent

/**
 * Hears the device agent's events: a user logging in or out, or the user's data becoming ready,
 * makes the app read the agent's login status again.
 */
class MdaEventListener(val evveTia: EvveTia) : IMdaEventListener {
    override fun onMdaEvent(event: MdaEvent) {
        Logger2.info("b", "MDA event: " + event.name)
        when (event) {
            MdaEvent.userLogin, MdaEvent.userLogout, MdaEvent.userDataReady -> evveTia.onZenvovoLoginStatusChanged()
            else -> {}
        }
    }
}
