package app.clicks

import app.cynelio.domain.OrderSearchFragment
import app.ui.util.DispatchRunnable
import com.dorsaza.app.digistatmobile.modules.fennelia.SilenceActivityNFC
import com.dorsaza.app.digistatmobile.webcam.WebCamActivity
import java.util.TimerTask

/**
 * Runs on the timer thread, so UI work is posted through runOnUiThread.
 */
class DeferredTask(val kind: Int, val target: Any) : TimerTask() {
	override fun run() {
		when (kind) {
			0 -> {
				val r = DispatchRunnable(1, this)
				(target as WebCamActivity).runOnUiThread(r)
			}
			1 -> {
				val objSmartSSearchFragment = target as OrderSearchFragment
				val strNewText = objSmartSSearchFragment.searchBox!!.text.toString()
				// Only changed text triggers a search, so repeated ticks are no-ops.
				if (objSmartSSearchFragment.searchText != strNewText) {
					objSmartSSearchFragment.searchText = strNewText
					objSmartSSearchFragment.bmActivity?.runOnUiThread(DispatchRunnable(10, objSmartSSearchFragment))
				}
			}
			else -> (target as SilenceActivityNFC).finish()
		}
	}
}
