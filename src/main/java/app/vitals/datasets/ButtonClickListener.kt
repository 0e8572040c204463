package app.vitals.datasets

import android.view.View

/**
 * Buttons of the dataset screen: 0 saves the dataset, 1 goes back, any other code recalculates
 * the score on request.
 */
class ButtonClickListener(private val owner: VitalsDatasetFragment, private val action: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            0 -> owner.saveDatasetAsync()
            1 -> owner.activity?.onBackPressedDispatcher?.onBackPressed()
            else -> owner.forceCalculateScore(true)
        }
    }
}
