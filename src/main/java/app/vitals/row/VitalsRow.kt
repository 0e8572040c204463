/*
 * Media row that shows its left icon and sends placeholder clicks to ClickHandler kind 22. It
 * skips both steps when the fragment has no context.
 */
package app.vitals.row

import app.archive.Logger2
import app.cynelio.domain.ClickHandler
import app.vitals.datasets.VitalsBaseFragment3
import android.view.View

class VitalsRow(typeID: Int) : MediaRowView(typeID) {

	companion object {
		const val DEFAULT_MODE = 0
	}

	override fun renderRow(vtFragment: VitalsBaseFragment3, v: View) {
		super.renderRow(vtFragment, v)
		Logger2.verbose("f", "renderRow")
		// Base rendering has already run before this context check.
		if (vtFragment.context == null) {
			Logger2.warn("f", "renderRow: WARN: fragment or context is null!")
			return
		}
		leftIcon?.setVisibility(View.VISIBLE)
		placeholderView2?.setOnClickListener(ClickHandler(22, this))
	}
}
