package app.clicks

import app.search.SmartSearchFragment
import app.tasks.ReadyTask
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
				val r = ReadyTask(1, this)
				(target as WebCamActivity).runOnUiThread(r)
			}
			1 -> {
				val objSmartSSearchFragment = target as SmartSearchFragment
				val strNewText = objSmartSSearchFragment.search.text.toString()
				// Only changed text triggers a search, so repeated ticks are no-ops.
				if (objSmartSSearchFragment.searchText != strNewText) {
					objSmartSSearchFragment.searchText = strNewText
					objSmartSSearchFragment.hostActivity?.runOnUiThread(ReadyTask(10, objSmartSSearchFragment))
				}
			}
			else -> (target as SilenceActivityNFC).finish()
		}
	}
}
