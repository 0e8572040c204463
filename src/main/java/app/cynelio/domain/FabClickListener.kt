package app.cynelio.domain

import android.view.View
import androidx.fragment.app.Fragment
import barcode.BarcodeScannerLauncher

/**
 * The scan button of the medication screens: kind 1 scans a patient for the patient list and
 * kind 2 an order for the order list. The camera scanner answers in the fragment's
 * onActivityResult.
 */
class FabClickListener(val kind: Int, val fragment: Fragment) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            1, 2 -> {
                val activity = fragment.activity ?: return
                val launcher = BarcodeScannerLauncher(activity)
                launcher.fragment = fragment
                launcher.initiateScan()
            }
        }
    }
}
