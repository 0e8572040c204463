/*
 * Runs a timer callback chosen by kind: kind 0 posts work to the webcam UI thread, kind 1 watches
 * search text, others finish the NFC activity.
 */
package app.clicks

import app.cynelio.domain.OrderSearchFragment
import app.ui.util.DispatchRunnable
import com.dorsaza.app.digistatmobile.modules.fennelia.SilenceActivityNFC
import com.dorsaza.app.digistatmobile.webcam.WebCamActivity
import java.util.TimerTask

class DeferredTask(val kind: Int, val target: Any) : TimerTask() {
	override fun run() {
		when (kind) {
			0 -> {
				(target as WebCamActivity).runOnUiThread(DispatchRunnable(1, this))
			}
			1 -> {
				val fragment = target as OrderSearchFragment
				val newText = fragment.searchBox!!.text.toString()
				// Repeated ticks with unchanged text do nothing, and only a change is stored and
				// posted.
				if (fragment.searchText != newText) {
					fragment.searchText = newText
					fragment.bmActivity?.runOnUiThread(DispatchRunnable(10, fragment))
				}
			}
			else -> (target as SilenceActivityNFC).finish()
		}
	}
}
