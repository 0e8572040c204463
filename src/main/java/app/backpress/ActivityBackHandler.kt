/*
 * Routes each system back press to per-activity logic chosen by the integer kind given at
 * construction, where each value is tied to one activity class by the cast in its branch. It is
 * registered enabled, so it intercepts presses until some branch briefly disables the activity's
 * own callback to let the dispatcher's default handling run. Most branches share one order: close
 * an open start drawer, dismiss an open popup menu, reset to the patient list when logged out with
 * one back-stack entry, stop running monitors, finish at one entry, restore the navigation bar and
 * action bar, then pass the press on. Fragment references held by the activities are nulled as
 * their screens are closed, so the next press sees the updated state.
 */
package app.backpress

import app.archive.Logger2
import app.collections.ViewUtils
import app.collect.ui.CLPatientsFragment
import app.device.DeviceUtils
import app.diary2.DiaryConfigCallback
import settings.QuareriaSettings
import helpers.ToastUtils
import scansource.IdSourceType
import identity.ui.ConfirmFragment
import identity.ui.PatientsListFragment
import scan.ScanMode
import app.fennelia.ui.BedGridFragment
import app.fennelia.ui.CallbackDispatcher
import app.fennelia.ui.DeviceListFragment
import app.fennelia.ui.WaveformFragment
import app.fennelia.ui.PatientsFragment
import app.dispatch.CommandDispatcher
import app.ui.dispatch.PatientRecord
import app.clicks.DispatchingCallback
import app.dataset.details.CallbackHolder
import app.vitals.datasets.CallbackHandler
import app.vitals.datasets.PatientListFragment
import app.voice.PatientsFragment as VoicePatientsFragment

import android.graphics.Bitmap
import android.os.Build
import android.view.WindowInsets

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager

import com.dorsaza.app.digistatmobile.MainActivity
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.ThirdPageSwipeable
import com.dorsaza.app.digistatmobile.barcode.DGMHWIntentBarcodeActivity
import com.dorsaza.app.digistatmobile.modules.alarmstatistics.ASActivity
import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity
import com.dorsaza.app.digistatmobile.modules.collect.CLActivity
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity
import com.dorsaza.app.digistatmobile.modules.identity.IDScannerActivity
import com.dorsaza.app.digistatmobile.modules.indications.INActivity
import com.dorsaza.app.digistatmobile.modules.online.OLActivity
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity
import com.dorsaza.app.digistatmobile.modules.voice.VNActivity
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity
import com.dorsaza.commonlib.nfc.ScanNFCActivity

/**
 * Back-press handling shared by the app's activities; [kind] tells which activity [activity] is.
 */
class ActivityBackHandler(val activity: AppCompatActivity, val kind: Int) : OnBackPressedCallback(true) {

    /**
     * Each branch casts activity to the class for its kind, so a kind paired with an activity of
     * another class throws ClassCastException at the cast before any work is done. Kinds 13 to 16
     * delegate to the private helpers below. Any kind outside 0 to 16 falls into the else branch
     * and is treated as BMActivity. Nothing here reads a return value; the effect of a press is
     * only what each branch calls on the activity.
     */
    override fun handleOnBackPressed() {
        when (kind) {
            // MainActivity: an open start drawer absorbs the press. Otherwise the press goes to
            // the dispatcher's default handling. A null drawerLayout is treated like a closed
            // drawer.
            0 -> {
                val MainActivity                = activity as MainActivity
                ViewUtils.concatFour("onBackPressed {", MainActivity.javaClass.simpleName, "}", "MainActivity")
                val drawerLayout = MainActivity.drawerLayout
                if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START)
                }
                else {
                    // With backCallback disabled, onBackPressed() on the dispatcher skips that
                    // callback and reaches the next enabled one or the activity default. If
                    // backCallback is this handler, leaving it enabled would send the press
                    // straight back into handleOnBackPressed. It is re-enabled at once so the next
                    // press is intercepted again.
                    MainActivity.backCallback.isEnabled               = false
                    MainActivity.onBackPressedDispatcher.onBackPressed()
                    MainActivity.backCallback.isEnabled               = true
                }
            }

            // ThirdPageSwipeable has no drawer or fragment checks: every press goes to the default
            // handling first.
            1 -> {
                val ThirdPageSwipeable          = activity as ThirdPageSwipeable
                ThirdPageSwipeable.backCallback.isEnabled = false
                ThirdPageSwipeable.onBackPressedDispatcher.onBackPressed()
                ThirdPageSwipeable.backCallback.isEnabled = true
                // A transitionMode of 0 keeps the system animation. Any other value swaps in the
                // back slide pair, and this call runs after the re-dispatched press so it follows
                // whatever that press started.
                if (ThirdPageSwipeable.transitionMode != 0) {
                    // enter and exit animation resources
                    ThirdPageSwipeable.overridePendingTransition(R.anim.back_slide_t_in, R.anim.back_slide_t_out)
                }
            }

            // SCMActivity. A press is used up by the first of these that applies: open drawer,
            // open action menu on a DeviceListFragment, an open bottom-nav popup. Only after all
            // three does monitor and waveform shutdown run, followed by the choice of reset,
            // finish or pop.
            2 -> {
                val SCMActivity                = activity as SCMActivity
                Logger2.verbose("SCMActivity", "onBackPressed")
                if (SCMActivity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    SCMActivity.drawerLayout.closeDrawer(GravityCompat.START)
                }
                else {
                    // Close the monitor fragment's open pane first, if there is one
                    val fragment = SCMActivity.getVisibleFragment()
                    // Starts as the text "null" because it is only overwritten when a visible
                    // fragment exists, and it is logged either way in the waveform check.
                    var waveformFragmentName = "null"
                    val fragmentName: String
                    val closed: Boolean
                    if (fragment == null) {
                        Logger2.warn("SCMActivity", "shouldStopMonitor: WARN: Unable to get fragment info!")
                        fragmentName = "null"
                        closed = false
                    }
                    else {
                        // Only a DeviceListFragment with an open actionMenu counts as closed. Any
                        // other fragment, or a closed menu, leaves closed false so the press
                        // continues.
                        if (fragment is DeviceListFragment && fragment.actionMenu.isOpen) {
                            fragment.actionMenu.close()
                            closed = true
                        }
                        else {
                            closed = false
                        }
                        fragmentName = fragment.javaClass.simpleName
                    }
                    Logger2.verbose("SCMActivity", "checkClose: current fragment=" + fragmentName + ", closed=" + closed)
                    // When the action menu was just closed, the press ends here. No monitor is
                    // stopped and nothing is popped.
                    if (!closed) {
                        val bottomNavController = SCMActivity.bottomNavController
                        // A null controller skips the popup check. A true result from
                        // dismissPopupMenu means a popup was open and is now gone, which ends the
                        // press.
                        if (bottomNavController == null || !bottomNavController.dismissPopupMenu()) {
                            // The visible fragment is read again rather than reusing the earlier
                            // value. Each of the monitor check, waveform check and reset check
                            // makes its own call to getVisibleFragment.
                            val monitorFragment = SCMActivity.getVisibleFragment()
                            val monitorFragmentName: String
                            val stopMonitor: Boolean
                            if (monitorFragment == null) {
                                Logger2.warn("SCMActivity", "shouldStopMonitor: WARN: Unable to get fragment info!")
                                monitorFragmentName = "null"
                                stopMonitor = false
                            }
                            else {
                                // A history in the bed's side frame is popped by this press, the bed stays.
                                stopMonitor = monitorFragment is DeviceListFragment
                                    && SCMActivity.supportFragmentManager.findFragmentById(R.id.content_bed_side_frame) == null
                                monitorFragmentName = monitorFragment.javaClass.simpleName
                            }
                            Logger2.verbose("SCMActivity", "shouldStopMonitor: current fragment=" + monitorFragmentName + ", ret=" + stopMonitor)
                            if (stopMonitor) {
                                // Any NullPointerException from the module or its stopMonitor is
                                // caught and logged, so a missing module does not stop the rest of
                                // the press.
                                try { SCMActivity.scmModule.stopMonitor() }
                                catch (npE: NullPointerException) { Logger2.error("SCMActivity", "Module is null") }
                            }
                            // Waveforms are stopped only when the visible fragment is a
                            // WaveformFragment, using the module's waveformBedId.
                            val waveformFragment = SCMActivity.getVisibleFragment()
                            val stopWaveforms: Boolean
                            if (waveformFragment == null) {
                                Logger2.warn("SCMActivity", "shouldStopWaveforms: WARN: Unable to get fragment info!")
                                stopWaveforms = false
                            }
                            else {
                                stopWaveforms = waveformFragment is WaveformFragment
                                waveformFragmentName = waveformFragment.javaClass.simpleName
                            }
                            Logger2.verbose("SCMActivity", "shouldStopWaveforms: current fragment=" + waveformFragmentName + ", ret=" + stopWaveforms)
                            // The bed id comes from the module itself, read inside the try so a
                            // null module lands in the same catch.
                            if (stopWaveforms) {
                                try {
                                    val scmModule = SCMActivity.scmModule
                                    scmModule.stopWaveforms(scmModule.waveformBedId)
                                }
                                catch (npE: NullPointerException) { Logger2.error("SCMActivity", "Module is null") }
                            }

                            // All five conditions are needed for the logged-out reset. Example:
                            // controller present, visible fragment a device list,
                            // backStackEntryCount 1, user logged out: the entry is popped, My
                            // Patients is shown and filters are cleared. With the user logged in,
                            // the same state finishes the activity in the next branch.
                            if (SCMActivity.bottomNavController != null
                                && SCMActivity.getVisibleFragment() !is PatientsFragment
                                && SCMActivity.getVisibleFragment() !is BedGridFragment
                                && SCMActivity.supportFragmentManager.backStackEntryCount == 1
                                && !SCMActivity.serviceHelper!!.service.isUserLoggedIn) {
                                SCMActivity.callSystemBack()
                                SCMActivity.showMyPatients()
                                SCMActivity.bottomNavController!!.clearFilters()
                            }
                            else if (SCMActivity.supportFragmentManager.backStackEntryCount == 1) {
                                SCMActivity.finish()
                            }
                            else {
                                // In this else branch the count is not 1, so the guard is met only
                                // at 2 or more. With 0 entries the UI restoration is skipped and
                                // only callSystemBack runs.
                                if (SCMActivity.supportFragmentManager.backStackEntryCount >= 1) {
                                    // With duhTheme off on an isSh1 device the navigation bar is hidden.
                                    // Otherwise, on API 30 (R) and later, the navigation bars are
                                    // shown again. WindowInsetsController does not exist before R,
                                    // hence the version guard.
                                    if (!QuareriaSettings.getInstance(SCMActivity.applicationContext)!!.duhTheme && DeviceUtils.isSh1()) {
                                        ToastUtils.applyNavKeysWorkaround(SCMActivity)
                                    }
                                    else {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            SCMActivity.window.insetsController?.show(WindowInsets.Type.navigationBars())
                                        }
                                    }
                                    // unitFragment takes priority over waveformFragment, and both
                                    // return before the action bar reset and updateUpButton. Only
                                    // one of the two is cleared per press.
                                    if (SCMActivity.unitFragment != null) {
                                        SCMActivity.unitFragment = null
                                        SCMActivity.callSystemBack()
                                        return
                                    }
                                    else {
                                        // A shown waveform dialog is dismissed and its reference
                                        // dropped before the press is passed on, so the next press
                                        // does not see it again.
                                        val shownWaveformFragment = SCMActivity.waveformFragment
                                        if (shownWaveformFragment != null) {
                                            shownWaveformFragment.dismiss()
                                            SCMActivity.waveformFragment = null
                                            SCMActivity.callSystemBack()
                                            return
                                        }
                                    }

                                    // The home-as-up indicator and its display are turned off
                                    // before updateUpButton, which can set them again for the
                                    // screen that follows.
                                    if (SCMActivity.supportActionBar != null) {
                                        SCMActivity.supportActionBar?.setHomeAsUpIndicator(null)
                                        SCMActivity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
                                    }
                                    SCMActivity.updateUpButton()
                                }

                                // Runs once the up state has been reset. The PatientsFragment test
                                // below sees the fragment that is visible after this call.
                                SCMActivity.callSystemBack()
                                // Landing on the patients list restarts monitoring for all beds,
                                // but only when userPrefs.isAtLeast passes for the version string
                                // given. Filters are cleared whenever the list is reached this
                                // way.
                                if (SCMActivity.getVisibleFragment() is PatientsFragment) {
                                    if (SCMActivity.userPrefs.isAtLeast("11.0.0"))
                                        SCMActivity.scmModule.startMonitorAll()
                                    SCMActivity.bottomNavController?.clearFilters()
                                }
                            }
                        }
                    }
                }
            }

            // The barcode activity has no navigation of its own: every press ends it through
            // finishWithResult(false).
            3 -> {
                val DGMHWIntentBarcodeActivity = activity as DGMHWIntentBarcodeActivity
                Logger2.verbose("DGMHWIntentBarcodeActivity", "onBackPressed")
                DGMHWIntentBarcodeActivity.finishWithResult(false)
            }

            // CCActivity. An open dialog is dismissed first, but unlike the drawer this does not
            // end the press: the drawer and the rest of the chain are still checked.
            4 -> {
                val CCActivity                = activity as CCActivity
                val logTag                    = CCActivity.logTag
                Logger2.verbose(logTag, "onBackPressed")
                val dialog = CCActivity.dialog
                if (dialog != null) {
                    dialog.dismiss()
                }
                if (CCActivity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    CCActivity.drawerLayout.closeDrawer(GravityCompat.START)
                }
                else {
                    val bottomNavController = CCActivity.bottomMenuController
                    if (bottomNavController != null) {
                        // A dismissed popup ends the press. The logged-out reset below is only
                        // reached when no popup was open.
                        if (bottomNavController.dismissPopupMenu()) {
                            return
                        }
                        // The logged-out reset applies unless the visible fragment is the cdss
                        // DomainItemsFragment. It dispatches the press, drops pendingSelection and
                        // clears filters.
                        if (CCActivity.getVisibleFragment() !is app.cdss.ui.DomainItemsFragment
                            && CCActivity.supportFragmentManager.backStackEntryCount == 1
                            && !CCActivity.serviceHelper!!.service.isUserLoggedIn) {
                            CCActivity.dispatchBackPress()
                            CCActivity.pendingSelection = null
                            CCActivity.bottomMenuController!!.clearFilters()
                            return
                        }
                    }
                    // The monitor counts as running only when the service is bound and ccModule
                    // has a non-null monitor. An unbound service gives false without reading
                    // ccModule.
                    val stopMonitor = if (CCActivity.serviceHelper!!.serviceBound) CCActivity.ccModule!!.monitor != null else false
                    if (stopMonitor) {
                        try {
                            // The NullPointerException catch also prints the stack trace after the
                            // warning.
                            CCActivity.stopMonitorIfBound()
                        }
                        catch (npE: NullPointerException) {
                            Logger2.warn(logTag, "onBackPressed: WARN: Module is null")
                            npE.printStackTrace()
                        }
                    }
                    // finish() does not return from this method. With exactly one entry, the next
                    // test also passes, so the configuration check and dispatchBackPress still run
                    // on the finishing activity.
                    if (CCActivity.supportFragmentManager.backStackEntryCount == 1) {
                        CCActivity.finish()
                    }
                    if (CCActivity.supportFragmentManager.backStackEntryCount >= 1) {
                        // With a configurationsFragment showing, unsaved rule edits are checked
                        // before leaving. Otherwise the simpler path in the else branch runs.
                        val ruleFragment = CCActivity.configurationsFragment
                        if (ruleFragment != null) {
                            var openDialog       = false
                            // When configurationUpdated is true the edit counts as handled and
                            // openDialog stays false. previousConfiguration is asserted non-null
                            // only when it is false.
                            if (!ruleFragment.configurationUpdated) {
                                val ruleConfigCurrent = ruleFragment.ruleConfiguration
                                val ruleConfigPrevious = ruleFragment.previousConfiguration!!
                                val sameFields = ruleConfigCurrent.getRuleId() == ruleConfigPrevious.getRuleId()
                                    && ruleConfigCurrent.key == ruleConfigPrevious.key
                                    && ruleConfigCurrent.getType() == ruleConfigPrevious.getType()
                                    && ruleConfigCurrent.valueKind == ruleConfigPrevious.valueKind
                                    && ruleConfigCurrent.decimals == ruleConfigPrevious.decimals
                                    && ruleConfigCurrent.getValue() == ruleConfigPrevious.getValue()
                                    && ruleConfigCurrent.listData == ruleConfigPrevious.listData
                                // When any scalar field differs, sameFields is false and the
                                // expression becomes !false, which is true, so the dialog opens.
                                // When all scalar fields match, the result is the negated
                                // contentEquals of the item arrays. Example: same id, key, type,
                                // value and list, but items [1,2] against [1,3] gives !false,
                                // which is true, so the dialog opens. With equal items it gives
                                // !true, which is false, so the press goes back.
                                openDialog = !(if (sameFields) ruleConfigCurrent.item.contentEquals(ruleConfigPrevious.item) else sameFields)
                            }
                            if (openDialog) {
                                // The confirm dialog takes over. The press is not dispatched, so
                                // going back depends on CallbackHolder reacting to the user's
                                // choice.
                                CCActivity.connectionHelper.showConfirmDialog(CCActivity.getString(2131951837), CallbackHolder(13, CCActivity))
                            }
                            else {
                                // By De Morgan, !(duhTheme || !isSh1()) equals !duhTheme &&
                                // isSh1(), the same test the other branches write directly.
                                // Example: duhTheme false on an isSh1 device gives !(false ||
                                // false), which is true, so the workaround is applied.
                                if (!(QuareriaSettings.getInstance(CCActivity.applicationContext)!!.duhTheme || !DeviceUtils.isSh1())) {
                                    ToastUtils.applyNavKeysWorkaround(CCActivity)
                                }
                                else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        CCActivity.window.insetsController?.show(WindowInsets.Type.navigationBars())
                                    }
                                }
                                if (CCActivity.supportActionBar != null) {
                                    CCActivity.supportActionBar!!.setHomeAsUpIndicator(null)
                                    CCActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                                }
                                CCActivity.updateUpButton()
                                CCActivity.dispatchBackPress()
                            }
                        }
                        else {
                            // The path without a configurations fragment repeats the nav bar
                            // restore, up-button reset and dispatch with no dirty check.
                            if (!(QuareriaSettings.getInstance(CCActivity.applicationContext)!!.duhTheme || !DeviceUtils.isSh1())) {
                                ToastUtils.applyNavKeysWorkaround(CCActivity)
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                CCActivity.window.insetsController?.show(WindowInsets.Type.navigationBars())
                            }
                            if (CCActivity.supportActionBar != null) {
                                CCActivity.supportActionBar!!.setHomeAsUpIndicator(null)
                                CCActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                            }
                            CCActivity.updateUpButton()
                            CCActivity.dispatchBackPress()
                        }
                    }
                }
            }

            // IDActivity. The logged-out reset and the later checks both depend on scanMode: in
            // SINGLE mode the reset is skipped and the last entry does not finish the activity.
            5 -> {
                val IDActivity                = activity as IDActivity
                // flow and scanTargetType are logged at debug level, unlike the verbose logs in
                // other branches.
                Logger2.debug("IDActivity", "onBackPressed: flow=" + IDActivity.flow + ", target=" + IDActivity.scanTargetType)
                if (IDActivity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    IDActivity.drawerLayout.closeDrawer(GravityCompat.START)
                }
                else {
                    val bottomNav = IDActivity.bottomNavController
                    if (bottomNav != null) {
                        if (bottomNav.dismissPopupMenu()) {
                            return
                        }
                        // Besides the usual conditions, the visible fragment must be neither the
                        // patients list nor ConfirmFragment, and scanMode must not be SINGLE.
                        if (IDActivity.visibleFragment !is PatientsListFragment
                            && IDActivity.visibleFragment !is ConfirmFragment
                            && IDActivity.scanMode != ScanMode.SINGLE
                            && IDActivity.supportFragmentManager.backStackEntryCount == 1
                            && !IDActivity.serviceHelper!!.service.isUserLoggedIn) {
                            // The press first goes to the default handling with backHandler
                            // disabled. Then the current patient is cleared and the mode fragment
                            // restarted, so the flow begins again with no patient.
                            IDActivity.backHandler!!.isEnabled = false
                            IDActivity.onBackPressedDispatcher.onBackPressed()
                            IDActivity.backHandler!!.isEnabled = true
                            IDActivity.setCurrentPatient(null)
                            IDActivity.startModeFragment()
                            IDActivity.bottomNavController!!.clearFilters()
                            return
                        }
                    }
                    // In SINGLE mode one remaining entry does not finish the activity. Either way
                    // the block below still runs, because the count stays at least 1.
                    if (IDActivity.supportFragmentManager.backStackEntryCount == 1) {
                        if (IDActivity.scanMode != ScanMode.SINGLE) {
                            IDActivity.finish()
                        }
                    }
                    if (IDActivity.supportFragmentManager.backStackEntryCount >= 1) {
                        if (!QuareriaSettings.getInstance(IDActivity.applicationContext)!!.duhTheme && DeviceUtils.isSh1()) {
                            ToastUtils.applyNavKeysWorkaround(IDActivity)
                        }
                        else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                IDActivity.window.insetsController?.show(WindowInsets.Type.navigationBars())
                            }
                        }
                        if (IDActivity.supportActionBar != null) {
                            IDActivity.supportActionBar!!.setHomeAsUpIndicator(null)
                            IDActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                        }
                        IDActivity.updateUpButton()
                        // The open overlays are checked in a fixed order: device search, patient
                        // search, device confirm, patient confirm, status, patients, simplified
                        // status. The first one found handles the press and returns, so only one
                        // is closed per press.
                        if (IDActivity.searchDeviceFragment != null) {
                            Logger2.verbose("IDActivity", "onBackPressed: mobjSearchDeviceFrag not null")
                            IDActivity.searchDeviceFragment?.dismiss()
                            IDActivity.searchDeviceFragment = null
                            IDActivity.resetSearchDevice()
                            return
                        }
                        else {
                            if (IDActivity.patientSearchFragment != null) {
                                Logger2.verbose("IDActivity", "onBackPressed: mobjSearchPatientFrag not null")
                                IDActivity.patientSearchFragment?.dismiss()
                                IDActivity.patientSearchFragment = null
                                IDActivity.resetSearchPatient()
                                return
                            }
                            else {
                                if (IDActivity.deviceConfirmFragment != null) {
                                    Logger2.verbose("IDActivity", "onBackPressed: mobjDeviceConfirmFrag not null")
                                    // The confirm fragment is dismissed first.
                                    // onDeviceAssociationConfirm is then called with false, false
                                    // and a null value for the declined association.
                                    IDActivity.dismissDeviceConfirm()
                                    IDActivity.onDeviceAssociationConfirm(false, false, null)
                                    return
                                }
                                else {
                                    if (IDActivity.patientConfirmFragment != null) {
                                        Logger2.verbose("IDActivity", "onBackPressed: mobjPatientConfirmFrag not null")
                                        // In SINGLE mode with a selected patient, the confirm
                                        // fragment is not dismissed here. The selection is
                                        // refreshed, wrapped in a PatientRecord as the current
                                        // patient, and the mode fragment restarted.
                                        if (IDActivity.selectedPatient != null
                                            && IDActivity.scanMode == ScanMode.SINGLE) {
                                            IDActivity.refreshPatientSelection()
                                            IDActivity.setCurrentPatient(PatientRecord(IDActivity.selectedPatient!!))
                                            IDActivity.startModeFragment()
                                            return
                                        }
                                        IDActivity.patientConfirmFragment?.dismiss()
                                        IDActivity.patientConfirmFragment = null
                                        // For every other case the confirm fragment is dismissed,
                                        // its reference dropped and the identity reported as not
                                        // confirmed.
                                        IDActivity.onPatientIdentityConfirm(false)
                                        return
                                    }
                                    else {
                                        val statusFrag = IDActivity.statusFragment
                                        // Status and patients fragments must be both non-null and
                                        // visible before they finish the activity. A held but
                                        // hidden fragment falls through to the next check.
                                        if (statusFrag != null && statusFrag.isVisible) {
                                            Logger2.verbose("IDActivity", "onBackPressed: mobjStatusFrag not null")
                                            IDActivity.finish()
                                            return
                                        }
                                        else {
                                            val patientsFrag = IDActivity.patientsFragment
                                            if (patientsFrag != null && patientsFrag.isVisible) {
                                                Logger2.verbose("IDActivity", "onBackPressed: mobjPatientsFrag not null")
                                                IDActivity.finish()
                                                return
                                            }
                                            else {
                                                // A simplified status screen in SINGLE mode always
                                                // finishes. In other modes it finishes only when the
                                                // domain module reports a pending item; without one
                                                // it clears the patient and restarts the mode
                                                // fragment.
                                                if (IDActivity.simplifiedStatusFragment != null && IDActivity.scanMode == ScanMode.SINGLE) {
                                                    Logger2.verbose("IDActivity", "onBackPressed: mobjStatusSemplifiedFrag not null")
                                                    IDActivity.finish()
                                                    return
                                                }
                                                else {
                                                    if (IDActivity.simplifiedStatusFragment != null) {
                                                        if (IDActivity.serviceHelper.getDomainModule().hasPendingItem()) {
                                                            Logger2.verbose("IDActivity", "onBackPressed: mobjStatusSemplifiedFrag not null")
                                                            IDActivity.finish()
                                                            return
                                                        }
                                                        else {
                                                            Logger2.verbose("IDActivity", "onBackPressed: mobjStatusSemplifiedFrag not null")
                                                            IDActivity.setCurrentPatient(null)
                                                            IDActivity.startModeFragment()
                                                            return
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reached when nothing above returned, for example with no back-stack entries,
                    // or with entries but no tracked overlay. The press then goes to the default
                    // handling.
                    IDActivity.backHandler!!.isEnabled = false
                    IDActivity.onBackPressedDispatcher.onBackPressed()
                    IDActivity.backHandler!!.isEnabled = true
                }
            }

            // The scanner ends on every press through concludeScan with IdSourceType.UNKNOWN,
            // false and two empty strings.
            6 -> {
                Logger2.verbose("IDScannerActivity", "onBackPressed")
                val IDScannerActivity          = activity as IDScannerActivity
                IDScannerActivity.concludeScan(IdSourceType.UNKNOWN, false, "", "")
            }

            // VNActivity. A recording fragment may keep the press open for a discard prompt. In
            // every other case the press ends with navigateBack.
            7 -> {
                val VNActivity                = activity as VNActivity
                Logger2.verbose("VNActivity", "onBackPressed")
                if (VNActivity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    VNActivity.drawerLayout.closeDrawer(GravityCompat.START)
                }
                else {
                    val bottomNavHelper = VNActivity.bottomNavHelper
                    if (bottomNavHelper != null) {
                        if (bottomNavHelper.dismissPopupMenu()) {
                            return
                        }
                        if (VNActivity.visibleFragment !is VoicePatientsFragment
                            && VNActivity.supportFragmentManager.backStackEntryCount == 1
                            && !VNActivity.serviceHelper!!.service.isUserLoggedIn) {
                            VNActivity.navigateBack()
                            VNActivity.openPatientList()
                            VNActivity.bottomNavHelper!!.clearFilters()
                            return
                        }
                    }
                    // The nav bar restore runs before the recording check, so it applies even when
                    // the discard dialog then takes over.
                    if (VNActivity.supportFragmentManager.backStackEntryCount >= 1) {
                        if (!QuareriaSettings.getInstance(VNActivity.applicationContext)!!.duhTheme && DeviceUtils.isSh1()) {
                            ToastUtils.applyNavKeysWorkaround(VNActivity)
                        }
                        else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                VNActivity.window.insetsController?.show(WindowInsets.Type.navigationBars())
                            }
                        }
                        val recordFragment = VNActivity.recordFragment
                        if (recordFragment != null) {
                            val recordingSession = recordFragment.recordingSession
                            // The prompt appears only for a session that exists, has a positive
                            // elapsed value after toInt(), and is not recording at the moment. A
                            // session with 0 elapsed, or one still recording, is torn down without
                            // asking.
                            if (recordingSession != null
                                && recordingSession.elapsed.toInt() > 0
                                && !recordFragment.isRecording) {

                                VNActivity.connectionHelper.showConfirmDialog(VNActivity.getString(2131952044), DispatchingCallback(15, VNActivity))
                                return
                            }
                            else {
                                // Teardown order: an active recording is stopped first, then the
                                // session reference is dropped, the sound pool released and the
                                // player nulled. The fragment reference is cleared last, before
                                // navigating back.
                                if (recordingSession != null && recordingSession.recording) {
                                    recordingSession.stopRecording()
                                }
                                recordFragment.recordingSession = null
                                recordFragment.soundPlayer?.soundPool?.release()
                                recordFragment.soundPlayer      = null
                                VNActivity.recordFragment = null
                                VNActivity.navigateBack()
                                return
                            }
                        }
                        else {
                            // Closing the notes fragment finishes the activity only when no
                            // patients list is held. The action bar reset and navigateBack below
                            // still run in both cases.
                            if (VNActivity.patientNotesFragment != null) {
                                VNActivity.patientNotesFragment = null
                                if (VNActivity.patientsListFragment == null) {
                                    VNActivity.finish()
                                }
                            }
                        }
                        if (VNActivity.supportActionBar != null) {
                            VNActivity.supportActionBar?.setHomeAsUpIndicator(null)
                            VNActivity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
                        }
                        VNActivity.updateUpButton()
                    }
                    // Runs for every press that got this far, including those with no back-stack
                    // entries.
                    VNActivity.navigateBack()
                }
            }

            // INActivity. It differs from the others: exactly one entry finishes with no further
            // work, while two or more restore the UI and send the press to the default handling.
            8 -> {
                val INActivity                = activity as INActivity
                val logTag                    = INActivity.logTag
                Logger2.verbose(logTag, "onBackPressed")
                if (INActivity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    INActivity.drawerLayout.closeDrawer(GravityCompat.START)
                }
                else {
                    val bottomNavBar = INActivity.bottomNavHelper
                    if (bottomNavBar != null) {
                        if (bottomNavBar.dismissPopupMenu()) {
                            return
                        }
                        if (INActivity.getVisibleFragment() !is app.indications.view.DomainItemsFragment
                            && INActivity.supportFragmentManager.backStackEntryCount == 1
                            && !INActivity.serviceHelper!!.service.isUserLoggedIn) {
                            // Passing null with POP_BACK_STACK_INCLUSIVE pops every entry on the
                            // back stack. The new patients fragment is then started on an empty
                            // stack and kept in myPatientsFragment.
                            INActivity.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                            Logger2.verbose(logTag, "startMainFragment")
                            INActivity.myPatientsFragment = INActivity.startPatientsFragment()
                            INActivity.bottomNavHelper!!.clearFilters()
                            return
                        }
                    }
                    // Because of the else, a finishing activity skips the nav bar and up-button
                    // work. With zero entries the else runs too, since the count is not 1.
                    if (INActivity.supportFragmentManager.backStackEntryCount == 1) {
                        INActivity.finish()
                    }
                    else {
                        if (!QuareriaSettings.getInstance(INActivity.applicationContext)!!.duhTheme && DeviceUtils.isSh1()) {
                            ToastUtils.applyNavKeysWorkaround(INActivity)
                        }
                        else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                INActivity.window.insetsController?.show(WindowInsets.Type.navigationBars())
                            }
                        }
                        if (INActivity.supportActionBar != null) {
                            INActivity.supportActionBar!!.setHomeAsUpIndicator(null)
                            INActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                        }
                        INActivity.updateUpButton()
                        // The same disable, dispatch and re-enable sequence as in MainActivity,
                        // here with INActivity's backCallback.
                        INActivity.backCallback.isEnabled = false
                        INActivity.onBackPressedDispatcher.onBackPressed()
                        INActivity.backCallback.isEnabled = true
                    }
                }
            }

            // CLActivity. Before the usual finish and pop steps, a collecting monitor is stopped
            // once the service is bound.
            9 -> {
                val CLActivity                = activity as CLActivity
                Logger2.verbose("CLActivity", "onBackPressed")
                if (CLActivity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    CLActivity.drawerLayout.closeDrawer(GravityCompat.START)
                }
                else {
                    val collectAdapter = CLActivity.collectAdapter
                    if (collectAdapter != null) {
                        if (collectAdapter.dismissPopupMenu()) {
                            return
                        }
                        if (CLActivity.visibleFragment !is CLPatientsFragment
                            && CLActivity.supportFragmentManager.backStackEntryCount == 1
                            && !CLActivity.serviceHelper!!.service.isUserLoggedIn) {
                            CLActivity.backPressedCallback.isEnabled = false
                            CLActivity.onBackPressedDispatcher.onBackPressed()
                            CLActivity.backPressedCallback.isEnabled = true
                            CLActivity.startPatientsFragment()
                            CLActivity.collectAdapter!!.clearFilters()
                            return
                        }
                    }
                    // The == true comparison turns a null activeMonitor into false, so a missing
                    // monitor does not count as collecting.
                    if (CLActivity.serviceHelper!!.serviceBound && CLActivity.collectModule.activeMonitor?.isCollecting() == true) {
                        try {
                            val collectModule = CLActivity.collectModule
                            val activeMonitor = collectModule.activeMonitor
                            // activeMonitor is read again inside the try and null-checked before
                            // stopMonitor is called. Any NullPointerException from the module is
                            // caught and logged.
                            if (activeMonitor != null) {
                                collectModule.stopMonitor(activeMonitor)
                            }
                        }
                        catch (npE: NullPointerException) {
                            Logger2.error("CLActivity", "Module is null")
                        }
                    }
                    // finish() does not end this method. With one entry the next block and the
                    // re-dispatch below still run.
                    if (CLActivity.supportFragmentManager.backStackEntryCount == 1) {
                        CLActivity.finish()
                    }
                    if (CLActivity.supportFragmentManager.backStackEntryCount >= 1) {
                        if (!QuareriaSettings.getInstance(CLActivity.applicationContext)!!.duhTheme && DeviceUtils.isSh1()) {
                            ToastUtils.applyNavKeysWorkaround(CLActivity)
                        }
                        else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                CLActivity.window.insetsController?.show(WindowInsets.Type.navigationBars())
                            }
                        }
                        if (CLActivity.supportActionBar != null) {
                            CLActivity.supportActionBar?.setHomeAsUpIndicator(null)
                            CLActivity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
                        }
                        CLActivity.updateUpButton()
                    }
                    // Every press that gets here goes to the default handling, whatever the
                    // back-stack count.
                    CLActivity.backPressedCallback.isEnabled = false
                    CLActivity.onBackPressedDispatcher.onBackPressed()
                    CLActivity.backPressedCallback.isEnabled = true
                }
            }

            // The NFC scan activity ends its scan with concludeScan(false) on every press.
            10 -> {
                val ScanNFCActivity           = activity as ScanNFCActivity
                Logger2.verbose("ScanNFCActivity", "onBackPressed")
                ScanNFCActivity.concludeScan(false)
            }

            // ASActivity follows the INActivity pattern: one entry finishes with no further work,
            // otherwise the UI is restored and dispatchBackPress runs.
            11 -> {
                val ASActivity                = activity as ASActivity
                val logTag                    = ASActivity.logTag
                Logger2.verbose(logTag, "onBackPressed")
                if (ASActivity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    ASActivity.drawerLayout.closeDrawer(GravityCompat.START)
                }
                else {
                    val navigationHelper = ASActivity.navigationHelper
                    if (navigationHelper != null) {
                        if (navigationHelper.dismissPopupMenu()) {
                            return
                        }
                        if (ASActivity.visibleFragment !is app.enummap.DomainItemsFragment
                            && ASActivity.supportFragmentManager.backStackEntryCount == 1
                            && !ASActivity.serviceHelper!!.service.isUserLoggedIn) {
                            ASActivity.dispatchBackPress()
                            Logger2.verbose(logTag, "startMainFragment")
                            // The result of startPatientsFragment is stored in patientsFragment,
                            // so the activity keeps a reference to the new list.
                            ASActivity.patientsFragment   = ASActivity.startPatientsFragment()
                            ASActivity.navigationHelper!!.clearFilters()
                            return
                        }
                    }
                    if (ASActivity.supportFragmentManager.backStackEntryCount == 1) {
                        ASActivity.finish()
                    }
                    else {
                        if (!QuareriaSettings.getInstance(ASActivity.applicationContext)!!.duhTheme && DeviceUtils.isSh1()) {
                            ToastUtils.applyNavKeysWorkaround(ASActivity)
                        }
                        else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                ASActivity.window.insetsController?.show(WindowInsets.Type.navigationBars())
                            }
                        }
                        if (ASActivity.supportActionBar != null) {
                            ASActivity.supportActionBar!!.setHomeAsUpIndicator(null)
                            ASActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                        }
                        ASActivity.updateUpButton()
                        ASActivity.dispatchBackPress()
                    }
                }
            }

            // VTActivity. Image screens, a detail fragment and a dataset status fragment each take
            // the press in turn. The two data screens can hold it open behind an unsaved-changes
            // prompt.
            12 -> {
                val VTActivity                = activity as VTActivity
                Logger2.verbose(VTActivity.logTag, "onBackPressed")
                if (VTActivity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    VTActivity.drawerLayout.closeDrawer(GravityCompat.START)
                }
                else {
                    val navigationController = VTActivity.navigationController
                    if (navigationController != null) {
                        if (navigationController.dismissPopupMenu()) {
                            return
                        }
                        if (VTActivity.visibleFragment !is PatientListFragment
                            && VTActivity.supportFragmentManager.backStackEntryCount == 1
                            && !VTActivity.serviceHelper!!.service.isUserLoggedIn) {
                            VTActivity.dispatchBackPressed()
                            VTActivity.startPatientsFragment()
                            VTActivity.navigationController!!.clearFilters()
                            return
                        }
                    }
                    if (VTActivity.supportFragmentManager.backStackEntryCount == 1) {
                        VTActivity.finish()
                    }
                    if (VTActivity.supportFragmentManager.backStackEntryCount >= 1) {
                        // When both image fragments are held, only imageViewFragment is cleared on
                        // this press. The gallery is cleared on the next one.
                        if (VTActivity.imageViewFragment != null
                            || VTActivity.imageGalleryFragment != null) {
                            if (VTActivity.imageViewFragment != null) {
                                VTActivity.imageViewFragment = null
                            }
                            else {
                                VTActivity.imageGalleryFragment = null
                            }
                            if (!QuareriaSettings.getInstance(VTActivity.applicationContext)!!.duhTheme && DeviceUtils.isSh1()) {
                                ToastUtils.applyNavKeysWorkaround(VTActivity)
                            }
                            else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    VTActivity.window.insetsController?.show(WindowInsets.Type.navigationBars())
                                }
                            }
                            if (VTActivity.supportActionBar != null) {
                                VTActivity.supportActionBar!!.setHomeAsUpIndicator(null)
                                VTActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                            }
                            VTActivity.updateUpButton()
                            VTActivity.dispatchBackPressed()
                            return
                        }
                        else {
                            val detailFragment = VTActivity.detailFragment
                            if (detailFragment != null) {
                                // The first dataset with hasChanges shows the prompt and returns.
                                // detailFragment is cleared only when none of the datasets has
                                // changes.
                                for (settingsState in detailFragment.datasets) {
                                    if (settingsState.hasChanges) {
                                        VTActivity.connectionHelper.showConfirmDialog(VTActivity.getString(2131952067), CommandDispatcher(26, VTActivity))
                                        return
                                    }
                                }
                                VTActivity.detailFragment = null
                                if (!QuareriaSettings.getInstance(VTActivity.applicationContext)!!.duhTheme && DeviceUtils.isSh1()) {
                                    ToastUtils.applyNavKeysWorkaround(VTActivity)
                                }
                                else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        VTActivity.window.insetsController?.show(WindowInsets.Type.navigationBars())
                                    }
                                }
                                if (VTActivity.supportActionBar != null) {
                                    VTActivity.supportActionBar!!.setHomeAsUpIndicator(null)
                                    VTActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                                }
                                VTActivity.updateUpButton()
                                VTActivity.dispatchBackPressed()
                                return
                            }
                            else {
                                val datasetStatusFragment = VTActivity.datasetStatusFragment
                                if (datasetStatusFragment != null) {
                                    val datasetAdapter = datasetStatusFragment.datasetAdapter
                                    // The prompt needs an uninitialized status fragment and an
                                    // adapter that reports a changed dataset. An initialized
                                    // fragment or a null adapter lets the screen close without
                                    // asking.
                                    if (!datasetStatusFragment.initialized
                                        && datasetAdapter != null
                                        && datasetAdapter.isDatasetChanged()) {
                                        VTActivity.connectionHelper.showConfirmDialog(VTActivity.getString(2131952067), CallbackDispatcher(25, VTActivity))
                                        return
                                    }
                                    else {
                                        VTActivity.datasetStatusFragment = null
                                        if (!QuareriaSettings.getInstance(VTActivity.applicationContext)!!.duhTheme && DeviceUtils.isSh1()) {
                                            ToastUtils.applyNavKeysWorkaround(VTActivity)
                                        }
                                        else {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                VTActivity.window.insetsController?.show(WindowInsets.Type.navigationBars())
                                            }
                                        }
                                        if (VTActivity.supportActionBar != null) {
                                            VTActivity.supportActionBar!!.setHomeAsUpIndicator(null)
                                            VTActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                                        }
                                        VTActivity.updateUpButton()
                                        VTActivity.dispatchBackPressed()
                                        return
                                    }
                                }
                            }
                        }
                        // Reached only when none of the tracked VT fragments is held. The same UI
                        // restoration then runs without clearing any reference.
                        if (!QuareriaSettings.getInstance(VTActivity.applicationContext)!!.duhTheme && DeviceUtils.isSh1()) {
                            ToastUtils.applyNavKeysWorkaround(VTActivity)
                        }
                        else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                VTActivity.window.insetsController?.show(WindowInsets.Type.navigationBars())
                            }
                        }
                        if (VTActivity.supportActionBar != null) {
                            VTActivity.supportActionBar!!.setHomeAsUpIndicator(null)
                            VTActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                        }
                        VTActivity.updateUpButton()
                    }
                    // Runs after the restoration block, and also with zero entries, where the
                    // block is skipped.
                    VTActivity.dispatchBackPressed()
                }
            }

            13 -> {
                handleOlBack()
            }
            14 -> {
                handleMyPatientsBack()
            }
            15 -> {
                handleDrBack()
            }
            16 -> {
                handleVsBack()
            }
            else -> {
                // Catch-all branch. Every kind not matched above is cast to BMActivity, so the
                // kind values for the other activities must stay distinct from those handled here.
                val BMActivity = activity as BMActivity
                // The back-stack count is formatted into the log before any decision, so the log
                // shows the depth at which the press arrived.
                Logger2.verbose(BMActivity.TAG, String.format("onBackPressed: backStackEntryCount=%d", BMActivity.supportFragmentManager.backStackEntryCount))
                // An active dialog is dismissed without ending the press. The drawer and
                // navigation checks still run after it.
                val activeDialog = BMActivity.activeDialog
                if (activeDialog != null) {
                    activeDialog.dismiss()
                }
                if (BMActivity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    BMActivity.drawerLayout.closeDrawer(GravityCompat.START)
                }
                else {
                    val navBarHelper = BMActivity.navBarHelper
                    if (navBarHelper != null) {
                        if (navBarHelper.dismissPopupMenu()) {
                            return
                        }
                        if (BMActivity.visibleFragment !is app.cynelio.domain.DomainItemsFragment
                            && BMActivity.supportFragmentManager.backStackEntryCount == 1
                            && !BMActivity.serviceHelper!!.service.isUserLoggedIn) {
                            // In the logged-out reset, backPressOnce runs before the patients
                            // fragment is started, and the new fragment is stored in
                            // patientsFragment.
                            BMActivity.backPressOnce()
                            BMActivity.patientsFragment   = BMActivity.startPatientsFragment()
                            BMActivity.navBarHelper!!.clearFilters()
                            return
                        }
                    }
                    // With one entry, finish() and the later backPressOnce both run, because
                    // neither branch returns.
                    if (BMActivity.supportFragmentManager.backStackEntryCount == 1) {
                        BMActivity.finish()
                    }
                    if (BMActivity.supportFragmentManager.backStackEntryCount >= 1) {
                        if (!QuareriaSettings.getInstance(BMActivity.applicationContext)!!.duhTheme && DeviceUtils.isSh1()) {
                            ToastUtils.applyNavKeysWorkaround(BMActivity)
                        }
                        else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                BMActivity.window.insetsController?.show(WindowInsets.Type.navigationBars())
                            }
                        }
                        if (BMActivity.supportActionBar != null) {
                            BMActivity.supportActionBar!!.setHomeAsUpIndicator(null)
                            BMActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                        }
                        BMActivity.updateUpButton()
                    }
                    BMActivity.backPressOnce()
                }
            }
        }
    }

    /**
     * OLActivity. The ladder is the same as the BMActivity branch minus the dialog, written with
     * early returns.
     */
    private fun handleOlBack() {
        val activity = activity as OLActivity
        Logger2.verbose(activity.TAG, "onBackPressed")
        if (activity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            activity.drawerLayout.closeDrawer(GravityCompat.START)
            return
        }
        val navigationBar = activity.navigationBar
        if (navigationBar != null) {
            if (navigationBar.dismissPopupMenu()) {
                return
            }
            // The reset is skipped while the online DomainItemsFragment is visible. serviceHelper
            // is asserted non-null only after the first two conditions pass.
            if (activity.visibleFragment !is app.online.ui.DomainItemsFragment
                && activity.supportFragmentManager.backStackEntryCount == 1
                && !activity.serviceHelper!!.service.isUserLoggedIn) {
                activity.goBack()
                activity.myPatientsFragment = activity.startPatientsFragment()
                activity.navigationBar!!.clearFilters()
                return
            }
        }
        // finish() at one entry is followed by the UI restoration and goBack, since nothing
        // returns here.
        if (activity.supportFragmentManager.backStackEntryCount == 1) {
            activity.finish()
        }
        if (activity.supportFragmentManager.backStackEntryCount >= 1) {
            if (!QuareriaSettings.getInstance(activity.applicationContext)!!.duhTheme
                && DeviceUtils.isSh1()) {
                ToastUtils.applyNavKeysWorkaround(activity)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.window.insetsController?.show(WindowInsets.Type.navigationBars())
            }
            if (activity.supportActionBar != null) {
                activity.supportActionBar!!.setHomeAsUpIndicator(null)
                activity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            }
            activity.updateUpButton()
        }
        // Runs for every press that reaches this point, including those with no entries.
        activity.goBack()
    }

    /**
     * MyPatientsActivity. It finds its drawer by view id instead of using a field, and a missing
     * drawer changes the whole path.
     */
    private fun handleMyPatientsBack() {
        val activity = activity as MyPatientsActivity
        Logger2.verbose("MyPatientsActivity", "onBackPressed")
        val drawerLayout = activity.findViewById<DrawerLayout>(R.id.main_DrawerLayout)
        // Without the drawer view, the press goes straight to the default handling and both
        // pending values are dropped. None of the back-stack checks run.
        if (drawerLayout == null) {
            activity.backHandler.isEnabled = false
            activity.onBackPressedDispatcher.onBackPressed()
            activity.backHandler.isEnabled = true
            activity.pendingItem = null
            activity.pendingBed = null
            return
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
            return
        }
        // Unlike most branches, finishing here returns, so no UI restoration or re-dispatch
        // follows on the last entry.
        if (activity.supportFragmentManager.backStackEntryCount == 1) {
            activity.finish()
            return
        }
        if (activity.supportFragmentManager.backStackEntryCount >= 1) {
            if (!QuareriaSettings.getInstance(activity.applicationContext)!!.duhTheme
                && DeviceUtils.isSh1()) {
                ToastUtils.applyNavKeysWorkaround(activity)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.window.insetsController?.show(WindowInsets.Type.navigationBars())
            }
            // The pending item and bed are cleared only on a pop from two or more entries, so a
            // return to the previous screen does not keep a stale selection.
            if (activity.pendingItem != null) activity.pendingItem = null
            if (activity.pendingBed != null) activity.pendingBed = null
            if (activity.supportActionBar != null) {
                activity.supportActionBar!!.setHomeAsUpIndicator(null)
                activity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            }
            // The drawer toggle's hamburger indicator is turned back on and synced, in place of an
            // updateUpButton call.
            activity.drawerToggle.isDrawerIndicatorEnabled = true
            activity.drawerToggle.syncState()
        }
        activity.backHandler.isEnabled = false
        activity.onBackPressedDispatcher.onBackPressed()
        activity.backHandler.isEnabled = true
    }

    /**
     * DRActivity. Before any back-stack step, the most recently listed fragment can stop the press
     * for unsaved diary notes or an editor that is still closing.
     */
    private fun handleDrBack() {
        val activity = activity as DRActivity
        val logTag = activity.logTag4
        Logger2.verbose(logTag, "onBackPressed")
        if (activity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            activity.drawerLayout.closeDrawer(GravityCompat.START)
            return
        }
        val navigationBar = activity.navigationBar
        if (navigationBar != null) {
            if (navigationBar.dismissPopupMenu()) return
            if (activity.visibleFragment !is app.diary.ui.DomainItemsFragment
                && activity.supportFragmentManager.backStackEntryCount == 1
                && !activity.serviceHelper!!.service.isUserLoggedIn) {
                activity.dispatchBackPress()
                activity.startPatientsFragment()
                activity.navigationBar!!.clearFilters()
                return
            }
        }
        // The last element of supportFragmentManager.fragments is the one examined. An empty list
        // skips both note checks.
        val fragments = activity.supportFragmentManager.fragments
        if (fragments.isNotEmpty()) {
            val fragment = activity.supportFragmentManager.fragments[activity.supportFragmentManager.fragments.size - 1]
            if (fragment is app.diary.ui.DiaryNoteFragment2) {
                val drNoteFragment = fragment
                androidx.savedstate.SavedStateHelpers.logInfo("onBackPressed: DRNoteFragment detected: isNoteEdited=%s", 1, logTag, arrayOf<Any?>(drNoteFragment.isNoteEdited))
                if (drNoteFragment.isNoteEdited) {
                    val dialogManager = activity.connectionHelper
                    // With no connectionHelper the dialog is not shown, yet the press still
                    // returns. An edited note is never left without a confirmation.
                    if (dialogManager != null) {
                        dialogManager.showConfirmDialog(activity.getString(2131951837), DiaryConfigCallback(fragment, activity, 0))
                    }
                    return
                }
            } else if (fragment is app.diary.ui.DiaryNoteEditorFragment && fragment.pendingClose) {
                activity.hideKeyboard()
                return
            }
        }
        // Finishing on the last entry returns, so dispatchBackPress is not called on the finishing
        // activity.
        if (activity.supportFragmentManager.backStackEntryCount == 1) {
            activity.finish()
            return
        }
        if (activity.supportFragmentManager.backStackEntryCount >= 1) {
            if (!QuareriaSettings.getInstance(activity.applicationContext)!!.duhTheme
                && DeviceUtils.isSh1()) {
                ToastUtils.applyNavKeysWorkaround(activity)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.window.insetsController?.show(WindowInsets.Type.navigationBars())
            }
            if (activity.supportActionBar != null) {
                activity.supportActionBar!!.setHomeAsUpIndicator(null)
                activity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            }
            activity.updateUpButton()
        }
        activity.dispatchBackPress()
    }

    /**
     * VSActivity. Tracked fragments are checked in a fixed order and the first one found is
     * cleared and passed to goBackSafely. Only a dataset add screen with something to save stops
     * to ask.
     */
    private fun handleVsBack() {
        val activity = activity as VSActivity
        Logger2.verbose("VSActivity", "onBackPressed")
        if (activity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            activity.drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            // With zero entries the whole block is skipped and only goBackSafely runs.
            if (activity.supportFragmentManager.backStackEntryCount >= 1) {
                if (!QuareriaSettings.getInstance(activity.applicationContext)!!.duhTheme
                    && DeviceUtils.isSh1()) {
                    ToastUtils.applyNavKeysWorkaround(activity)
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        activity.window.insetsController?.show(WindowInsets.Type.navigationBars())
                    }
                }
                val imageViewFragment = activity.imageViewFragment
                if (imageViewFragment != null) {
                    val imageCache = imageViewFragment.bitmapCache
                    // Each cached bitmap is recycled before the cache is cleared. The nullable
                    // cast with ?. passes over null values in the map.
                    for (bitmap in imageCache.values) {
                        (bitmap as Bitmap?)?.recycle()
                    }
                    imageCache.clear()
                    activity.imageViewFragment = null
                    activity.goBackSafely()
                    return
                }
                if (activity.imageGalleryFragment != null) {
                    activity.imageGalleryFragment = null
                    activity.goBackSafely()
                    return
                }
                val datasetAddFragment = activity.datasetAddFragment
                if (datasetAddFragment != null) {
                    // When canSave() is true a confirm dialog is shown and the fragment stays
                    // open. Otherwise it is dismissed and cleared without asking.
                    if (datasetAddFragment.canSave()) {
                        activity.connectionHelper.showConfirmDialog(activity.getString(2131952044), CallbackHandler(14, activity))
                        return
                    }
                    datasetAddFragment.dismiss()
                    activity.datasetAddFragment = null
                    activity.goBackSafely()
                    return
                }
                if (activity.datasetDetailFragment != null) {
                    activity.datasetDetailFragment = null
                    activity.goBackSafely()
                    return
                }
                if (activity.listFragment != null) {
                    activity.listFragment = null
                    activity.goBackSafely()
                    return
                }
                if (activity.patientDetailFragment != null) {
                    activity.patientDetailFragment = null
                    activity.goBackSafely()
                    return
                }
                // Clearing patientDatasetsFragment does not return. With no patients list held the
                // activity finishes, and the action bar reset and goBackSafely still run
                // afterwards.
                if (activity.patientDatasetsFragment != null) {
                    activity.patientDatasetsFragment = null
                    if (activity.patientsListFragment == null) {
                        activity.finish()
                    }
                }
                if (activity.supportActionBar != null) {
                    activity.supportActionBar!!.setHomeAsUpIndicator(null)
                    activity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                }
                activity.updateUpButton()
            }
            // Reached for presses not taken by a tracked fragment, including those with no
            // back-stack entries.
            activity.goBackSafely()
        }
    }
}
