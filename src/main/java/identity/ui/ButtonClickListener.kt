/*
 * Switches the identity screen's fragment container to one of two steps when a button is clicked.
 * Kind 0 opens the resource scan step (step 4), and any other kind opens the step built from the
 * class imported as ValidateCodeFragment (step 5). Both paths do the same things in the same
 * order: set the step, hide the FAB buttons and keyboard, refresh the title, replace the
 * container's fragment with a back-stack entry, and store the new fragment on the activity. If a
 * normal commit throws IllegalStateException, the transaction is built again and committed with
 * commitAllowingStateLoss.
 */
package identity.ui

import android.view.View
import android.view.View.OnClickListener
import androidx.fragment.app.FragmentManager
import app.archive.Logger2
import com.dorsaza.app.digistatmobile.R
import identity.ui.QrScanFragment as ValidateCodeFragment

/**
 * Click handler whose behaviour is fixed at construction by kind; target supplies the activity
 * that owns the fragment container.
 */
class ButtonClickListener(target: DeviceIdentityFragment, kind: Int) :
    OnClickListener {

    val target: DeviceIdentityFragment
    /**
     * 0 selects the resource step; every other value selects the validate step.
     */
    val kind: Int

    init {
        this.target = target
        this.kind = kind
    }

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                target.activity.setStep(4)
                val activity = target.activity
                Logger2.debug("IDActivity", "startResourceFragment")
                activity.hideFabButtons()
                activity.hideKeyboard()
                val resourceFragment = ResourceScanFragment()
                val idValue: String? = activity.resourceValue
                if (idValue != null) {
                    // Only hand the value over when it holds a non-whitespace character
                    var index = 0
                    val length = idValue.length
                    // Walks by code point so surrogate pairs advance by two chars. For example, "
                    // " leaves cancelMessage unset, while " A1" hands over the whole string,
                    // leading space included.
                    while (index < length) {
                        val codePoint = idValue.codePointAt(index)
                        if (!Character.isWhitespace(codePoint)) {
                            resourceFragment.cancelMessage = idValue
                            break
                        }
                        index += Character.charCount(codePoint)
                    }
                }
                activity.updateTitle()
                val fragmentManager: FragmentManager = activity.supportFragmentManager
                // commit throws IllegalStateException once the activity has saved its state. The
                // catch then builds a second transaction and uses commitAllowingStateLoss, which
                // can lose this navigation if the state is later restored.
                try {
                    fragmentManager.beginTransaction().replace(
                        R.id.id_fragment, resourceFragment, "IDResourceConfirmFragment"
                    ).addToBackStack(null).commit()
                } catch (e: IllegalStateException) {
                    fragmentManager.beginTransaction().replace(
                        R.id.id_fragment, resourceFragment, "IDResourceConfirmFragment"
                    ).addToBackStack(null).commitAllowingStateLoss()
                }
                // Stored after the transaction is scheduled; commit runs asynchronously, so the
                // fragment may not be attached yet when this reference is read.
                activity.resourceFragment = resourceFragment
            }

            else -> {
                // Reached for every kind other than 0.
                Logger2.verbose("h", "onClick: btnValidateCode")
                target.activity.setStep(5)
                val activity = target.activity
                Logger2.debug("IDActivity", "startValidateCodeFragment")
                activity.hideFabButtons()
                activity.hideKeyboard()
                val validateFragment = ValidateCodeFragment()
                activity.updateTitle()
                val fragmentManager: FragmentManager = activity.supportFragmentManager
                try {
                    fragmentManager.beginTransaction().replace(
                        R.id.id_fragment, validateFragment, "IDValidateCode"
                    ).addToBackStack(null).commit()
                } catch (e: IllegalStateException) {
                    fragmentManager.beginTransaction().replace(
                        R.id.id_fragment, validateFragment, "IDValidateCode"
                    ).addToBackStack(null).commitAllowingStateLoss()
                }
                activity.validateFragment = validateFragment
            }
        }
    }
}
