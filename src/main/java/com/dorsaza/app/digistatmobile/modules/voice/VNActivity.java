/*
 * Hosts the voice note screens in one fragment container: it opens on a patient list unless a
 * module command will pick a patient, then finishes setup once the service binding arrives. On
 * binding it fetches the voice module from the registry, rebuilds the bottom navigation, checks
 * sign-on and the VIEW permission, registers itself as the module's listener, and handles any
 * pending module command or deep-link patient by opening that patient's notes. Module events that
 * reach it through the callback interface are passed on to each visible fragment that implements
 * the same interface. onPause detaches the activity from the module and clears the field, and
 * onServiceBound is where it is set again.
 */
package com.dorsaza.app.digistatmobile.modules.voice;

import app.service.helper.ServiceBindingHelper;
import app.dataset.details.CallbackHolder;
import core.BedInfo;
import core.PatientData;
import app.dispatch.CommandDispatcher;
import app.error.ErrorInfo;
import app.dataset.details.CallbackHolder;
import app.analytics.recorder.EventRecorder;
import app.lifecycle.ActivityLifecycleTracker;
import app.media.DriverInfo;
import app.voice.listeners.VNActivityCallbacks;
import app.archive.Logger2;
import app.motion.MotionUtils;
import app.backpress.ActivityBackHandler;
import app.backpress.BottomNavMenuController;
import evvetia.EvveTia;
import app.modules2.KeyValuePair;
import settings.QuareriaSettings;
import tags.TagSet;
import utils.FileTypeResolver;
import util.ToastUtils;
import app.voice.PatientsFragment;
import app.voice.VoiceMessagesFragment;
import app.voice.VoiceNoteFragment;
import app.voice.VoiceRecordFragment;
import app.voice.settings.VNSettings;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule;
import com.dorsaza.app.digistatmobile.module.DGMBaseModuleActivity;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule;
import com.dorsaza.app.digistatmobile.modules.fennelia.fragment.DGMBottomNavBar;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity;
import com.dorsaza.commonlib.ui.UMSBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements VNActivityCallbacks so the voice module can call it directly once it is registered as
 * the module's listener in onServiceBound.
 */
public class VNActivity extends DGMBaseModuleActivity implements VNActivityCallbacks  {

    /**
     * Deep-link patient/bed request parsed in onCreate; onServiceBound compares its key with
     * patient IDs and then clears it.
     */
    public KeyValuePair pendingRoute = null;
    /**
     * Parsed only when no patient/bed route was found; while it is non-null, the intent extras are
     * not read.
     */
    public DriverInfo pendingLink = null;
    /**
     * Either "autocheck", a patient ID, or empty for none; once onServiceBound handles it, it is
     * reset to "" so a later binding or reconnection does not repeat it.
     */
    public String moduleCommand = "";

    /**
     * Set in onServiceBound and cleared in onPause; methods that use it without a null check
     * depend on a binding having happened since the last pause.
     */
    public VNModule voiceModule = null;
    /**
     * Null whenever a patient screen has replaced the list or was about to.
     */
    public PatientsFragment patientsListFragment = null;
    /**
     * Replaced by a new instance on every openPatientNotes call and cleared by openPatientList.
     */
    public VoiceMessagesFragment patientNotesFragment = null;

    public VoiceRecordFragment recordFragment = null;

    public DGMBottomNavBar bottomNavBar;
    public BottomNavMenuController bottomNavHelper;

    /**
     * Navigation configuration loaded from the voice module and passed to each new bottom
     * navigation controller.
     */
    public app.common.CallbackHandler voiceSettings;
    public VNSettings voiceAlarmHelper = null;

    /**
     * Kept as a field so navigateBack can switch it off for a single dispatch.
     */
    public ActivityBackHandler backCallback;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Records the lifecycle entry before the base class runs its own onCreate.
        EventRecorder.trackEntry(new ActivityLifecycleTracker(this, 4));

        super.onCreate(savedInstanceState);

        // This layout has a single container, R.id.module_singlefragment, which every screen
        // transaction in this class replaces.
        setContentView(R.layout.activity_singlefragment);

        setupNavigationDrawer();
        setupModuleActionBar();
        setupDrawerToggle();

        // Registering with the activity as lifecycle owner ties the callback to this activity's
        // lifecycle, so it is removed when the activity is destroyed.
        backCallback = new ActivityBackHandler(this, 7);
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        bottomNavBar = findViewById(R.id.bottomNavigation);

        //
        // If started by deep linking or with a module command: keep the request for when the service is bound
        //
        if (getIntent() != null) {
            // Parsing order: a patient/bed route first, a module action only if that fails, and
            // plain extras only if both fail.
            pendingRoute = parsePatientBedBundle(getIntent());
            if (pendingRoute == null)
                pendingLink = parseModuleActionBundle(getIntent());

            if (pendingLink == null && pendingRoute == null) {
                if (getIntent().getExtras() != null) {
                    String moduleName = getIntent().getExtras().getString("ModuleName");
                    setModuleActivityName(moduleName);
                    // getString yields null when the extra is missing, which is why later checks
                    // test moduleCommand for null as well as for empty.
                    moduleCommand = (String) getIntent().getExtras().getString(
                            "ModuleCommand");
                    if (moduleCommand == null) {
                        Uri moduleUri = getIntent().getExtras().getParcelable("ModuleUri");
                    }
                }
            }
        }

        //
        // Start by displaying the patient list, unless a module command will open a patient
        //
        if (moduleCommand != null && !moduleCommand.isEmpty()) {
            // No list is shown here because onServiceBound will open a patient, show the list, or
            // close the activity.
            patientsListFragment = null;
        }
        else {
            FragmentManager fm = getSupportFragmentManager();

            PatientsFragment fragment = new PatientsFragment();
            // commit throws IllegalStateException once the activity state has been saved; the
            // fallback commits anyway, and that transaction may be lost if the state is later
            // restored.
            try {
                fm.beginTransaction().replace(R.id.module_singlefragment, fragment, "VNPatientsList").commit();
            }
            catch (IllegalStateException e) {
                fm.beginTransaction().replace(R.id.module_singlefragment, fragment, "VNPatientsList").commitAllowingStateLoss();
                Logger2.info("VNActivity", "State loss in patient list fragment");
            }
            patientsListFragment = fragment;
        }

        barView = new UMSBarView(findViewById(android.R.id.content), 0, new FileTypeResolver(17));
        barView.applyMargin(MotionUtils.isWideScreen(this));
        // The bar is adjusted for a display cutout only when the helper reports that cutout data
        // is available.
        if (deviceNotchHelper != null && deviceNotchHelper.isConfigurationAvailable()) {
            EvveTia evveTia = (EvveTia) deviceNotchHelper.holder;
            barView.adaptToNotch((Rect) evveTia.cutOutRect, (ArrayList) evveTia.delegate);
        }

        QuareriaSettings settings = QuareriaSettings.getInstance(getApplicationContext());
        // The theme flag decides whether the bar's container is shown.
        if (settings.duhTheme) {
            barView.hideContainerView();
        }
        else {
            barView.showContainerView();
        }
        barView.resetAlarms();
        barView.setMode(1);
        barView.setAlarmImageViewListener(new CallbackHolder(16, this));

        // Loads the stored voice settings once per creation of the activity.
        voiceAlarmHelper = new VNSettings(this.getBaseContext());
        voiceAlarmHelper.load();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        tintMenuIcons(menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public final void onPause() {
        // Both listener fields are cleared so the module stops calling into a paused activity,
        // then the reference itself is dropped.
        if (voiceModule != null) {
            voiceModule.listener6 = null;
            voiceModule.listener = null;
            voiceModule = null;
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        if (bottomNavHelper != null)
            bottomNavHelper.dismissPopupMenu();
        super.onDestroy();
    }

    /**
     * Runs the default back navigation without this activity's own back callback
     */
    public final void navigateBack() {
        // With this callback disabled, the dispatcher hands the press to the next enabled callback
        // or to the default behavior; it is re-enabled afterwards so later presses reach it again.
        backCallback.setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
        backCallback.setEnabled(true);
    }

    @Override
    public final void onServiceBound(ErrorInfo errorInfo) {
        // The base class always receives null here, whatever error was passed in.
        super.onServiceBound(null);

        Logger2.verbose("VNActivity", "onServiceBound");

        // Applies the current anonymization and name format before any fragment is notified of the
        // binding.
        onAnonymizeStatusChange(serviceHelper.service.isAnonymized());
        onPatientFormatChange();

        UserModule userModule = serviceHelper.getUserModule();

        DomainModule domainModule = (DomainModule) serviceHelper.service.moduleRegistry.getModule("Domain");
        for (PatientData patient : (ArrayList<PatientData>) domainModule.patients)
            Logger2.verbose("VNActivity", "" + patient);

        for (BedInfo bed : (ArrayList<BedInfo>) domainModule.beds)
            Logger2.verbose("VNActivity", "" + bed);

        // The module is looked up by the "VOICE" key and cast, so the registry entry must be a
        // VNModule.
        voiceModule = (VNModule) serviceHelper.service.moduleRegistry.getModule("VOICE");
        voiceSettings = voiceModule.loadNavigationConfiguration();

        // Rebuild the bottom navigation menu
        if (bottomNavHelper != null) {
            // The old controller's popup is dismissed and its menu cleared so its items do not
            // remain next to the rebuilt ones.
            bottomNavHelper.dismissPopupMenu();
            bottomNavHelper.clearMenu();
        }
        bottomNavHelper = new BottomNavMenuController(this, 2131297454, bottomNavBar, serviceHelper, voiceSettings)
                .buildMenu();

        // Walks the command by code point and stops at the first non-whitespace one; for example "
        // " leaves onlySpaces true, " 12" sets it false at index 1, and null leaves it true.
        boolean onlySpaces = true;
        if (moduleCommand != null) {
            for (int i = 0; i < moduleCommand.length(); i += Character.charCount(moduleCommand.codePointAt(i))) {
                if (!Character.isWhitespace(moduleCommand.codePointAt(i))) {
                    onlySpaces = false;
                    break;
                }
            }
        }

        // If the module command is not blank, apply it as bed filter
        if (!onlySpaces) {
            // A non-blank command is applied as a bed filter even when it is later used as a
            // patient ID or as "autocheck".
            if (bottomNavHelper != null)
                bottomNavHelper.setBedFilter(moduleCommand);
        }

        // When isStartTimePending returns false, the bar shows the pending sign-on text, a
        // no-permissions toast appears and the activity closes before any listener is registered.
        if (!userModule.isStartTimePending()) {
            barView.setUser(getString(R.string.value_pending_signon));
            ToastUtils.showToast(this, getString(R.string.dialog_no_permissions));
            finish();
            return;
        }

        barView.setUser(userModule.session.displayName);

        //
        // If the user does not have the VIEW permission, display an error and close the activity
        //
        if (!hasPermission("VIEW") && serviceHelper.serviceBound) {
            ToastUtils.showToast(this, getString(R.string.dialog_no_permissions));
            finish();
            return;
        }

        //
        // Add a callback listener for the voice module events (domain refresh, patient edit, etc.)
        //
        if (voiceModule != null) {
            // Registers this activity on both listener fields, which onPause clears again.
            voiceModule.listener6 = this;
            voiceModule.listener = this;
            voiceModule.clearCacheIfDue();
            voiceModule.clearCacheIfDue();
        }

        //
        // Notify the voice note fragments added to the screen that the service is bound
        //
        for (Fragment fragment : getFragments2()) {
            if (fragment != null && fragment instanceof VoiceNoteFragment && fragment.isAdded()) {
                ((VoiceNoteFragment) fragment).onServiceBound();
            }
        }

        // A missing connection goes through onDisconnected so the user sees the warning; otherwise
        // views refresh only when the system is not flagged as unreliable.
        if (!serviceHelper.service.isConnected()) {
            // Ensure that the user is reminded that there is a disconnection
            onDisconnected(null);
        }
        else {
            if (!systemUnreliable) {
                refreshViews();
            }
        }

        //
        // If the activity has been started with a module command, open the requested patient
        //
        if (moduleCommand != null && !moduleCommand.isEmpty()) {

            //
            // If "Check Now" launched: open (if there is only one alarm) or display all alarms
            //
            if (moduleCommand.equalsIgnoreCase("autocheck")) {
                Logger2.verbose("VNActivity", String.format(Locale.getDefault(), "onServiceBound: autocheck, badge num: %d, total alarms: %d", voiceModule.currentStatus, voiceModule.currentStatus));

                voiceModule.onReset();
                if (voiceModule.currentStatus == 1) {
                    for (TagSet vnPatient : voiceModule.getVNPatientsList()) {
                        if (!vnPatient.summary.isEmpty()) {
                            openPatientNotes(vnPatient);
                            break;
                        }
                    }
                } else {
                    FragmentManager fm = getSupportFragmentManager();
                    PatientsFragment fragment = new PatientsFragment();
                    fm.beginTransaction().replace(R.id.module_singlefragment, fragment, "VNPatientsList")
                            .commit();
                    patientsListFragment = fragment;
                }
                // Returning here skips the deep-link block below.
                moduleCommand = "";
                return;
            }

            //
            // Otherwise the module command identifies the patient to open
            //
            for (TagSet vnPatient : voiceModule.getVNPatientsList()) {
                // Case-insensitive match, so a command "abc12" opens patient "ABC12".
                if (vnPatient.item.patient.id.equalsIgnoreCase(moduleCommand)) {
                    openPatientNotes(vnPatient);
                    moduleCommand = "";
                    return;
                }
            }

            // With no ID match, the module's currently selected item is opened instead.
            if (voiceModule.hasSelectedItem()) {
                DGMBaseDomainModule baseModule = voiceModule;
                openPatientNotes(baseModule.hasSelectedItem() ? (TagSet) baseModule.selectedItem : null);
                moduleCommand = "";
                return;
            }
            moduleCommand = "";

            // With no match and no selection, the user is told there are no patients and the
            // activity closes.
            ToastUtils.showToast(this, getString(R.string.dialog_no_patients));
            finish();
        }

        //
        // If the activity was started through deep-linking: find and open the required patient
        //
        if (pendingRoute != null) {
            // The route is ignored only when both key and value contain nothing but whitespace; a
            // blank key with a non-blank value still goes on to the lookup.
            boolean blank = true;

            for (int i = 0; i < pendingRoute.key.length(); i += Character.charCount(pendingRoute.key.codePointAt(i))) {
                if (!Character.isWhitespace(pendingRoute.key.codePointAt(i))) {
                    blank = false;
                    break;
                }
            }
            if (blank) {
                for (int i = 0; i < pendingRoute.value.length(); i += Character.charCount(pendingRoute.value.codePointAt(i))) {
                    if (!Character.isWhitespace(pendingRoute.value.codePointAt(i))) {
                        blank = false;
                        break;
                    }
                }
            }
            if (blank) {
                return;
            }

            List<TagSet> items = voiceModule.getVNPatientsList();
            boolean done = false;
            for (TagSet item : items) {
                // Unlike the module-command lookup, this match on the key is exact and
                // case-sensitive.
                if (item.getPatientId().equals(pendingRoute.key)) {
                    done = true;
                    openPatientNotes(item);
                    break;
                }
            }
            if (done && patientsListFragment != null) {
                patientsListFragment = null;
            }
            // Cleared whether or not a patient matched, so the deep link is tried only once.
            pendingRoute = null;
        }
    }

    /**
     * Whether the logged-in user holds the given permission for this module
     */
    public final boolean hasPermission(String permission) {
        // Returns true only when the service is bound and initialized and the user is logged in;
        // with no permission module every permission is granted, otherwise the module must return
        // a non-null entry for this module's identifier.
        ServiceBindingHelper serviceHelper = this.serviceHelper;
        if (serviceHelper.serviceBound && serviceHelper.service.initialized) {
            UserModule userModule = serviceHelper.getUserModule();
            if (userModule != null && userModule.isLoggedIn()) {
                PermissionModule permissionModule = (PermissionModule) this.serviceHelper.service.moduleRegistry.getPermissionModule();
                if (permissionModule == null || permissionModule.getModulePermission(voiceModule.identifier, permission) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void onDisconnected(ErrorInfo error) {
        // An open popup on the bottom navigation is closed when the connection drops.
        super.onDisconnected(error);
        if (bottomNavHelper != null)
            bottomNavHelper.dismissPopupMenu();

        // Show a disconnection warning from every visible voice note fragment
        for (Fragment fragment : getFragments2()) {
            // Only visible voice note fragments whose activity reference is set show the warning
            // dialog.
            if (fragment != null && fragment instanceof VoiceNoteFragment && fragment.isVisible()) {
                VoiceNoteFragment vnFragment = (VoiceNoteFragment) fragment;

                if (vnFragment.activity != null) {
                    vnFragment.activity.connectionHelper.showWarningDialog(vnFragment.getString(R.string.dialog_disconnected),
                            new CommandDispatcher(19, vnFragment));
                }
            }
        }
    }

    @Override
    public final void onReconnecting() {
        // Rebuilds the configuration and menu as onServiceBound does; it needs voiceModule to be
        // non-null, which is not the case after onPause.
        voiceSettings = voiceModule.loadNavigationConfiguration();

        // Rebuild the bottom navigation menu
        if (bottomNavHelper != null) {
            bottomNavHelper.dismissPopupMenu();
            bottomNavHelper.clearMenu();
        }

        bottomNavHelper = new BottomNavMenuController(this, 2131297454, bottomNavBar, serviceHelper, voiceSettings)
                .buildMenu();

        // A null or blank command ends the method here, so the bed filter is applied only for a
        // non-blank command.
        boolean onlySpaces = true;
        if (moduleCommand != null) {
            for (int i = 0; i < moduleCommand.length(); i += Character.charCount(moduleCommand.codePointAt(i))) {
                if (!Character.isWhitespace(moduleCommand.codePointAt(i))) {
                    onlySpaces = false;
                    break;
                }
            }
        }
        else {
            return;
        }
        if (onlySpaces) {
            return;
        }

        // If the module command is not blank, apply it as bed filter
        if (bottomNavHelper != null)
            bottomNavHelper.setBedFilter(moduleCommand);
    }

    /**
     * Opens the My Patients screen when its menu item is selected
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Logger2.verbose("VNActivity", String.format("onOptionsItemSelected: item=%s", item));

        final int id = item.getItemId();
        // Opening My Patients does not consume the event; the base class still handles every item.
        if (id == R.id.action_mypatients) {
            MyPatientsActivity.openSetupScreen(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        super.onNavigationItemSelected(item);

        final int id = item.getItemId();
        // The home entry closes this activity; every other item is left to the base class, and
        // true is always returned.
        if (id == R.id.nav_home) {
            finish();
        }

        return true;
    }

    @Override
    public final void onLogout(ErrorInfo error) {
        super.onLogout(error);
        Logger2.verbose("VNActivity", String.format("onLogout: error=%s", error));

        // When the voice module is enabled, the user sees a dialog explaining that the module
        // exits because of the account change.
        if (this.voiceModule.enabled) {
            connectionHelper.showInfoDialog(getString(R.string.dialog_exit_module_voicenote_due_to_account_change),
                    new CallbackHolder(16, this));
        }
        else {
            for (Fragment fragment : getFragments2()) {
                if (fragment != null && fragment instanceof VNActivityCallbacks && fragment.isVisible()) {
                    VNActivityCallbacks callbacks = (VNActivityCallbacks) fragment;
                }
            }
        }
    }


    // -----------------------------------------------------------------------------------------------------------------
    //  Methods implemented from VNActivityCallbacks
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public final void onModuleLoaded(BedInfo bedInfo) {
        // Module load events are passed on only to fragments that are visible and implement the
        // callback interface; the methods below follow the same pattern.
        Logger2.verbose("VNActivity", "onVNBedInfoUpdate: bed=" + bedInfo);
        for (Fragment fragment : getFragments2()) {
            if (fragment != null && fragment instanceof VNActivityCallbacks && fragment.isVisible()) {
                ((VNActivityCallbacks) fragment).onModuleLoaded(bedInfo);
            }
        }
    }

    @Override
    public final void setValidity(int max) {
        // Passes the new maximum on to each visible callback fragment without checking its range.
        Logger2.verbose("VNActivity", String.format(Locale.getDefault(), "onVNMaxDurationChange: max=%d", max));
        for (Fragment fragment : getFragments2()) {
            if (fragment != null && fragment instanceof VNActivityCallbacks && fragment.isVisible()) {
                ((VNActivityCallbacks) fragment).setValidity(max);
            }
        }
    }

    @Override
    public final void setRecording(boolean isEnableForcedListening) {
        // Passes the forced-listening flag on to the visible callback fragments.
        Logger2.verbose("VNActivity", "onVNEnableForceListenedChange");
        for (Fragment fragment : getFragments2()) {
            if (fragment != null && fragment instanceof VNActivityCallbacks && fragment.isVisible()) {
                ((VNActivityCallbacks) fragment).setRecording(isEnableForcedListening);
            }
        }
    }

    @Override
    public final void refresh() {
        // Asks each visible callback fragment to refresh itself.
        Logger2.verbose("VNActivity", "onMyPatientModeChange");

        for (Fragment fragment : getFragments2()) {
            if (fragment instanceof VNActivityCallbacks && fragment.isVisible()) {
                ((VNActivityCallbacks) fragment).refresh();
            }
        }
    }

    /**
     * Open the patient notes fragment for the selected patient
     * @param vnPatient selected patient
     */
    public final void openPatientNotes(TagSet vnPatient) {
        // Syncs the drawer toggle before the notes screen replaces the current one.
        syncDrawerToggle();

        FragmentManager fm = getSupportFragmentManager();

        patientNotesFragment = new VoiceMessagesFragment();
        // The patient is set on the fragment before the transaction, so it is in place when the
        // fragment is created.
        patientNotesFragment.currentItem = vnPatient;

        if (bottomNavHelper != null) {
            // The patient filter is always set when a controller exists; the bed filter is set
            // only when the patient has a bed.
            bottomNavHelper.setPatientFilter(vnPatient.getPatientId());

            if (vnPatient.hasBed())
                bottomNavHelper.setBedFilter(vnPatient.item.getBedName());
        }

        // The back stack entry lets back navigation return to the screen being replaced; any
        // exception, not only a state loss, triggers the fallback commit.
        try {
            fm.beginTransaction().replace(R.id.module_singlefragment, patientNotesFragment, "PatientNotes")
                    .addToBackStack(null).commit();
        }
        catch (Exception e) {
            fm.beginTransaction().replace(R.id.module_singlefragment, patientNotesFragment, "PatientNotes")
                    .addToBackStack(null).commitAllowingStateLoss();
            Logger2.info("VNActivity", "State loss in voice note list fragment!");
        }
    }

    /**
     * Navigate back to the patient list
     */
    public final void openPatientList() {
        Logger2.verbose("VNActivity", "startPatientsFragment");
        FragmentManager manager = getSupportFragmentManager();
        // A null name with the inclusive flag pops every back stack entry immediately, returning
        // the container to the base patient list before the references are cleared.
        manager.popBackStackImmediate(null,androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);

        patientNotesFragment = null;
        recordFragment = null;
    }

    /**
     * Forwards a domain refresh to the visible fragments
     */
    @Override
    public final void onComplete() {
        Logger2.verbose("VNActivity", "onVNDomainRefresh");
        for(Fragment fragment : getFragments2())
        {
            if(fragment != null && fragment instanceof VNActivityCallbacks && fragment.isVisible()) {
                ((VNActivityCallbacks) fragment).onComplete();
            }
        }
    }

    /**
     * Recounts alarms on the module and then switches the alarm bar: for example a status of 0
     * turns it off and 2 turns it on; with no module nothing changes.
     */
    public final void updateAlarmBadge() {
        if (voiceModule != null) {
            voiceModule.calculateAlarms();

            // Show the alarm badge only while there are notes counted in it
            if (voiceModule.currentStatus > 0) {
                turnOnAlarmBar();
            }
            else {
                turnOffAlarmBar();
            }
        }
    }

    @Override
    public final void setUnlistenedCount(int percentage) {
        // Passes the percentage on to the visible callback fragments without checking its range.
        Logger2.verbose("VNActivity", String.format(Locale.getDefault(), "onVNListeningPercentageChange: %d", percentage));
        for (Fragment fragment : getFragments2()) {
            if (fragment != null && fragment instanceof VNActivityCallbacks && fragment.isVisible()) {
                ((VNActivityCallbacks) fragment).setUnlistenedCount(percentage);
            }
        }
    }

    @Override
    public final void setPhysicalDelete(boolean isSkipEnabled) {
        // Passes the skip flag on to the visible callback fragments.
        Logger2.verbose("VNActivity", "onVNSkipEnabledChange: skipEnabled: " + isSkipEnabled);
        for (Fragment fragment : getFragments2()) {
            if (fragment != null && fragment instanceof VNActivityCallbacks && fragment.isVisible()) {
                ((VNActivityCallbacks) fragment).setPhysicalDelete(isSkipEnabled);
            }
        }
    }

    @Override
    public final void onError(String patientID) {
        // Passes the patient ID on to the visible callback fragments.
        Logger2.verbose("VNActivity", "onVNPatientEdited: patientID=" + patientID);
        for(Fragment fragment : getFragments2()) {
            if (fragment != null && fragment instanceof VNActivityCallbacks && fragment.isVisible()) {
                ((VNActivityCallbacks) fragment).onError(patientID);
            }
        }
    }

    @Override
    public final void onAnonymizeStatusChange(boolean anonymizeEnabled) {
        // The base class updates first, then each visible voice note fragment updates its current
        // item for the new anonymization state.
        super.onAnonymizeStatusChange(anonymizeEnabled);
        for (Fragment fragment : getFragments2()) {
            if (fragment != null && fragment instanceof VoiceNoteFragment && fragment.isVisible()) {
                ((VoiceNoteFragment) fragment).notifyCurrentItem(anonymizeEnabled);
            }
        }
    }

    @Override
    public final void onPatientFormatChange() {
        // The base class applies the new patient format first, then each visible voice note
        // fragment shows its current-item dialog.
        super.onPatientFormatChange();
        for(Fragment fragment : getFragments2()) {
            if (fragment != null && fragment instanceof VoiceNoteFragment && fragment.isVisible()) {
                ((VoiceNoteFragment) fragment).showCurrentItemDialog();
            }
        }
    }

}
