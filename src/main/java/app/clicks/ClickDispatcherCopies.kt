package app.clicks

import com.google.android.material.datepicker.u_2

/**
 * Material's calendar input-mode toggle, in the form that [ClickDispatcher] held it for kind 19;
 * nothing calls it.
 */
class ClickDispatcherCopies(val target: Any) {
	fun onClick() {
		val serverSettingsFragment = target as u_2
		// Only the values 1 and 2 swap; any other value of l leaves it as is.
		if (serverSettingsFragment.l == 2) {
			serverSettingsFragment.W(1)
		} else if (serverSettingsFragment.l == 1) {
			serverSettingsFragment.W(2)
		}
	}
}
