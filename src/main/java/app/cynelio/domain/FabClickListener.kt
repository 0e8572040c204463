package app.cynelio.domain

import android.view.View
import androidx.fragment.app.Fragment
import barcode.BarcodeScannerLauncher

/**
 * The buttons of the medication screens: kind 0 (the prescription button of the order list) opens
 * the order search for the list's patient; kind 1 scans a patient for the patient list and kind 2
 * an order for the order list. The camera scanner answers in the fragment's onActivityResult.
 */
class FabClickListener(val kind: Int, val fragment: Fragment) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val search = BarcodeOrderFragment()
                search.domainItem = (fragment as BaseBmFragment).domainItem
                fragment.parentFragmentManager.beginTransaction().replace(2131296418, search, "BMSearchFragment")
                    .addToBackStack(null).commit()
            }
            1, 2 -> {
                val activity = fragment.activity ?: return
                val launcher = BarcodeScannerLauncher(activity)
                launcher.fragment = fragment
                launcher.initiateScan()
            }
        }
    }
}
