/*
 * Gives the FenneLia fragments a default for each FenneLiaView and RequestHandler callback, plus
 * shared logic for the alarm tab label, the signal menu item and the domain refresh alert. The
 * attached SCMActivity is the state everything goes through: its scmModule counts alarmed beds and
 * reports domain invalidation, its communicationModule lists ids, and its connectionHelper shows
 * alerts. The menu path runs in order: onActivityCreated enables the options menu,
 * onCreateOptionsMenu adds the signal item and stores the menu, and onResume calls
 * checkSignalAlarm, which sets the item's visibility and asks the host to rebuild the menu.
 * Bed-dependent callbacks do nothing useful until setBed has supplied currentBed.
 */
package app.fennelia.ui;

import app.archive.Logger2;
import alarm.AddTechnicalAlarmsRequest;
import alarm.AlarmListResponse;
import app.collections.ViewUtils;
import app.communication.RequestHandler;
import app.dispatch.CommandDispatcher;
import app.error.ErrorInfo;
import app.error.ServerError;
import alarm.AlarmEvent;
import app.geometry.ExtraItemSet;
import device.Bed;
import device.Device;
import device.DeviceEvent;
import app.prefs.AppPreferences;
import app.record.Session;
import app.state.RunState;
import app.tasks.FenneLiaView;
import app.ui.ItemViewHolder;
import core.BedInfo;
import settings.QuareriaSettings;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Base for the FenneLia fragments; it answers every view callback with a default, mostly doing
 * nothing. activity is set in onAttach and cleared in onDetach and onDestroy, so most methods
 * check it for null first.
 */
public class BaseSCMFragment extends Fragment implements FenneLiaView, RequestHandler {

    /**
     * Holds the host cast to SCMActivity in onAttach, so a host of any other type makes that cast
     * throw ClassCastException.
     */
    public SCMActivity activity = null;
    /**
     * Result of checkSignalAlarm; onCreateOptionsMenu reads it as the starting visibility of the
     * signal item it adds.
     */
    public boolean signalAlarmOn = false;
    /**
     * Stored at the end of onCreateOptionsMenu; checkSignalAlarm later changes the visibility of
     * the item at index 0 of this menu.
     */
    public Menu optionsMenu = null;
    /**
     * Set only through setBed; while null, onComplete returns early and checkSignalAlarm forces
     * the signal off.
     */
    public Bed currentBed = null;
    /**
     * onAnonymizeStatusChange passes the current bed's item to it, but only when both this and
     * currentBed are set.
     */
    public ItemViewHolder anonymizer = null;


    @Override
    public final void updateDeviceStatus(ServerError err) {

        // do nothing

    }

    /**
     * Returns false and changes nothing when the fragment has no host activity or the tab is null.
     * The tab is only null-checked; the label that changes is the one setAlarmCounterLabel finds
     * through tabLayout.
     */
    public final boolean updateAlarmCounterTabLabel(TabLayout tabLayout, TabLayout.Tab tab, int count) {

        if (getActivity() == null || tab == null) {
            Logger2.warn("c", "updateAlarmCounterTabLabel: WARN: activity or tab null!");
            return false;
        }

        Logger2.debug("c", String.format(Locale.getDefault(), "updateAlarmCounterTabLabel: set %d", count));
        setAlarmCounterLabel(tabLayout, count);

        return true;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // do nothing
    }

    /**
     * Checks run in order: bed, activity, module. A bed whose item has neither patient nor bed is
     * only warned about and still goes on. If the Domain module reports the bed's item
     * invalidated, scmModule.onRefreshed runs and then an alert asks for a refresh, handled by a
     * DispatchListener with code 15.
     */
    @Override
    public void onComplete () {

        Logger2.verbose("c", "onDomainRefresh: {" + getClass().getSimpleName() + "} current bed: "+currentBed);

        if (currentBed != null) {
            if (!currentBed.item.hasPatient() && !currentBed.item.hasBed()) {
                Logger2.warn("c", "onDomainRefresh: WARN: current no patient and no bed.. something strange??");
            }
        } else {
            Logger2.warn("c", "onDomainRefresh: WARN: current bed is null!");
            return;
        }

        if (activity == null) {
            Logger2.warn("c", "onDomainRefresh: WARN: activity is null!");
            return;
        }

        if (activity.scmModule == null) {
            Logger2.warn("c", "onDomainRefresh: WARN: activity module is null!");
            return;
        }

        // The module registered under "Domain" is cast to DomainModule, so a module of another
        // type there throws ClassCastException.
        boolean bolNeedToNotify = ((DomainModule) activity.scmModule.serviceHolder.getModule("Domain")).isDomainItemInvalidated(
                currentBed.item);

        ViewUtils.logFlag("onDomainRefresh: bolNeedToNotify=", "c", bolNeedToNotify);

        if (bolNeedToNotify) {
            this.activity.scmModule.onRefreshed();

            if (activity != null) {
                activity.connectionHelper.showAlert(
                        getString(R.string.common_domain_needrefresh_message), new DispatchListener(15, this));
            }
        }
    }

    @Override
    public void showToast(String toastMessage) {
        Logger2.debug("c", "onSCMOptDeviceNameStringChange");
    }

    @Override
    public void showDevices(ArrayList list, ServerError err) {

        //do nothing

    }

    /**
     * A notification is reported to scmModule only when there is no error and alarmCount is
     * positive; the fragment's simple class name identifies the caller.
     */
    @Override
    public void updateStatus(ServerError err, String bedId, RunState devStatus, String alarmLevel,
                             int alarmCount) {

        Logger2.verbose("c", String.format(Locale.getDefault(),
                "onSCMBedUpdate: error=%s, bed=%s, alarmCount=%d", err, bedId, alarmCount));

        if (err == null) {
            if (activity != null && activity.scmModule != null) {
                if (alarmCount > 0) {
                    activity.scmModule.onNotificationDisplayed(this.getClass().getSimpleName(), "");
                }
            }

        }

    }

    @Override
    public void showInfoDialog(String str) {

        Logger2.debug("c", "onSCMOptDeviceFormatStringChange");

    }

    @Override
    public void onError(String toastMessage) {

    }

    @Override
    public final void onAcquisitionResult(DeviceEvent event, String str, String str2, ServerError err) {

        //do nothing

    }

    @Override
    public void showErrorCode(int deviceStatus, String str2) {
    }

    @Override
    public final void onDeviceSelected(ServerError varErr) {

        //do nothing

    }

    /**
     * Counts the bed's alarmed devices, not alarmed beds: a bed with 5 devices of which 2 are
     * alarmed sets the label to show 2.
     */
    public final void updateAlarmDeviceCounterTabLabel(TabLayout tabLayout, TabLayout.Tab tab, Bed bed) {

        if (getActivity() == null || tab == null) {
            Logger2.warn("c", "updateAlarmDeviceCounterTabLabel: WARN: activity or tab null!");
            return;
        }

        if (bed == null) {
            Logger2.warn("c", "updateAlarmDeviceCounterTabLabel: WARN: invalid/null bed!");
            return;
        }

        int alarmedDevices = bed.getAlarmedDevicesList().size();

        Logger2.debug("c", String.format(Locale.getDefault(), "updateAlarmDeviceCounterTabLabel: bed #%s has %d devices of which %d alarmed", bed.item.getBedId(), bed.getDevicesList().size(), alarmedDevices));

        setAlarmCounterLabel(tabLayout, alarmedDevices);
    }

    @Override
    public void showDeviceDetails(AlarmEvent event, ErrorInfo desc) {
    }

    @Override
    public void showPatientVitals(Session session, ErrorInfo err) {
    }

    /**
     * Sets the alarm counter. A counter of -1 shows the plain label (set to 'Alarms')
     */
    public final void setAlarmCounterLabel(TabLayout tabLayout, int count) {

        // The plain label stays only for -1; any other count, including 0, is formatted into the
        // counter string.
        String tabName = getString(R.string.common_button_alarms);

        if (count != -1) {
            tabName = String.format(getString(R.string.common_button_alarms_counter), count);
        }

        // Walks the tab strip's view tree to the second tab's view and takes its child at index 1
        // as the label TextView; a tab layout with another structure makes these casts fail.
        LinearLayout ll = (LinearLayout) tabLayout.getChildAt(0);
        ll = (LinearLayout) ll.getChildAt(1);
        TextView tv = (TextView) ll.getChildAt(1);
        tv.setText(tabName);
        // Only exactly 0 picks the no-alarm colors, so -1 still takes the alarm text colors. Under
        // duhTheme a zero count turns accent blue when the tab at position 1 is selected.
        if (count == 0) {
            if (QuareriaSettings.getInstance(getContext()).duhTheme) {
                tv.setTextColor(this.getResources().getColor(R.color.smart_central_alarm_tab_no_alarm));
                if (tabLayout.getSelectedTabPosition() == 1) {
                    tv.setTextColor(this.getResources().getColor(R.color.accent_blue));
                }
            } else {
                tv.setTextColor(this.getResources().getColor(R.color.black));
            }
        } else {
            if (QuareriaSettings.getInstance(getContext()).duhTheme) {
                tv.setTextColor(this.getResources().getColor(R.color.smart_central_alarm_text));
            } else {

                tv.setTextColor(this.getResources().getColor(R.color.smart_central_alarm_text_default));
            }
        }
    }

    @Override
    public void showProgress() {

        //do nothing

    }

    @Override
    public void showNotes(ArrayList arrayList) {

        //do nothing

    }

    /**
     * Turns the signal on only when some bed other than the current one is alarmed. With 3 alarmed
     * beds including the current one the counter drops to 2 and the signal shows; if only the
     * current bed is alarmed it drops to 0 and the signal hides.
     */
    public void checkSignalAlarm() {

        Logger2.verbose("c", String.format("checkSignalAlarm: {%s} on Menu=%s", this.getClass().getSimpleName(), optionsMenu));

        if (activity == null || currentBed == null) {
            signalAlarmOn = false;
        } else {
            if (activity.scmModule != null) {
                int intAlarmCounter = activity.scmModule.countAlarmBeds();
                Logger2.debug("c", String.format(Locale.getDefault(), "checkSignalAlarm: bedsAlarmed=%d, getCurrentBed.isAlarmed=%s", intAlarmCounter, currentBed.status.isAlertLevel()));

                if (currentBed.status.isAlertLevel()) {
                    // avoid considering the current bed
                    intAlarmCounter--;
                }
                signalAlarmOn = intAlarmCounter > 0;
            } else {
                signalAlarmOn = false;
            }
        }

        ViewUtils.logFlag("checkSignalAlarm: mbolSignal=", "c", signalAlarmOn);

        // update the Menu
        if (optionsMenu != null && optionsMenu.size() > 0) {
            // After setting the visibility, the host is asked to rebuild the menu, which runs
            // onCreateOptionsMenu again with the updated signalAlarmOn.
            optionsMenu.getItem(0).setVisible(signalAlarmOn);
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    public void onBedsStatusReceived(ServerError err) {
        //do nothing
    }

    @Override
    public void onAcquisitionUpdate(ServerError err, Bed bed, Device device, ArrayList readings) {
        // do nothing
    }

    @Override
    public void hideProgress() {

        //do nothing

    }

    /**
     * The base only logs the ids collected by the communication module and returns at once when
     * detached; BedGridFragment calls this first and then decides whether to refresh.
     */
    @Override
    public void handleRequest(AlarmListResponse response, ServerError err) {

        if (activity == null) return;
        ArrayList alarmBeds = activity.communicationModule.collectAllIds();
        Logger2.verbose("c", String.format("onRemoveTechnicalAlarms: {%s} err=%s, alarmed beds: %s", this.getClass().getSimpleName(), err, alarmBeds));

    }

    @Override
    public void addDevices(ErrorInfo errorInfo, ArrayList list) {
    }

    /**
     * Shows the technical alarm alert, handled by a CallbackDispatcher with code 14, only when
     * both the activity and its module exist.
     */
    public final void handleCloseViewForTechnicalAlarm() {
        Logger2.verbose("c", "handleCloseViewForTechnicalAlarm: {"+this.getClass().getSimpleName()+"} current bed: "+currentBed);

        if (activity == null) {
            Logger2.warn("c", "handleCloseViewForTechnicalAlarm: WARN: activity is null!");
            return;
        }

        if (activity.scmModule == null) {
            Logger2.warn("c", "handleCloseViewForTechnicalAlarm: WARN: activity module is null!");
            return;
        }

        activity.connectionHelper.showAlert(getString(R.string.technical_alarm_message), new CallbackDispatcher(14, this));
    }

    /**
     * The flag is ignored; any call simply asks the activity to show My Patients.
     */
    @Override
    public final void setButtonsEnabled(boolean buttonsEnabled) {

        if (activity != null) activity.showMyPatients();

    }

    @Override
    public void showSearchResults(ServerError err, List patientItems) {
    }

    @Override
    public void dismissDialog() {

        //do nothing

    }

    @Override
    public void showPatientName(String patientName) {
    }

    @Override
    public void updateList(ErrorInfo errorInfo, ArrayList list) {

    }

    public void showItems(HashMap map) {

        //do nothing

    }

    /**
     * Re-renders the current bed's item with the new anonymize flag when an anonymizer and a bed
     * are both set.
     */
    public void onAnonymizeStatusChange(boolean bolEnabled) {

        Logger2.verbose("c", "onAnonymizeStatusChange: {"+this.getClass().getSimpleName()+"} anonymize: "+bolEnabled);

        if (anonymizer != null && currentBed != null) {
            anonymizer.showItem(currentBed.item, bolEnabled);
        }

    }

    public void onReset() {

        //do nothing

    }

    @Override
    public void onModuleLoaded(BedInfo bedInfo) {
    }

    /**
     * Like handleRequest, the base only logs the collected ids; subclasses call this before their
     * own handling.
     */
    @Override
    public void handleAlarms(AddTechnicalAlarmsRequest request, ServerError err) {

        if (activity == null) return;
        ArrayList alarmBeds = activity.communicationModule.collectAllIds();
        Logger2.verbose("c", String.format("onAddTechnicalAlarms: {%s} err=%s, alarmed beds: %s", this.getClass().getSimpleName(), err, alarmBeds));

    }

    @Override
    public void clearList() {

        ViewUtils.logParts("onSCMBootstrapCompleted {", getClass().getSimpleName(), "}", "c");

    }

    /**
     * Shows the connection-lost alert, handled by a CommandDispatcher with code 14, when the
     * activity is still attached.
     */
    public void onSCMDisconnect () {

        ViewUtils.logParts("onSCMDisconnect {",
                getClass().getSimpleName(), "}", "c");

        if (activity != null) {
            activity.connectionHelper.showAlert(getString(R.string.error_connection_lost_title), new CommandDispatcher(14, this));
        }

    }

    @Override
    public void showVitalsMap(HashMap map) {

        //do nothing

    }

    @Override
    public void showItems(ArrayList arrayList) {

        //do nothing

    }

    @Override
    public void showCommandResult(ExtraItemSet extraItemSet, ErrorInfo errorInfo) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Without this call the framework never calls onCreateOptionsMenu, so the signal item is
        // never added.
        setHasOptionsMenu(true);

    }


    /**
     * The deprecated Activity overload is the one overridden here, and it stores the host in the
     * activity field.
     */
    @Override
    public final void onAttach(Activity activity) {

        super.onAttach(activity);
        this.activity = (SCMActivity) activity;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        Logger2.verbose("c", String.format("onCreateOptionsMenu: {%s} mbolSignal=%s, menu=%s", this.getClass().getSimpleName(), signalAlarmOn, menu));

        if (activity != null) {

            boolean bolSignal = this.signalAlarmOn;
            // The My Patients item is offered only on the title, patients and bed grid fragments.
            boolean bolSCMFragmentVisible = this instanceof TitleFragment || this instanceof PatientsFragment || this instanceof BedGridFragment;
            Context ctx = activity.getApplicationContext();

            // check if the goHomeMenuItem must be visible or not
            AppPreferences sharedPrefs = AppPreferences.getInstance(activity);

            // It is hidden everywhere when the auto-enable preference is "1" or userRightsMode is
            // 1.
            if (sharedPrefs != null && (sharedPrefs.getAutoEnableMyPatients().equals("1")
                    || QuareriaSettings.getInstance(activity).userRightsMode == 1)) {

                bolSCMFragmentVisible = false;

            }

            boolean selected = false;

            // check if by any chance it is 'My Patients' just been enabled
            if (activity.scmModule != null) {

                // If My Patients is already enabled, the item is hidden below even where it would
                // otherwise show.
                selected = activity.getMyPatientOptionStatus().isEnabled();

            }

            // update the menu now
            int count = 0;

            while (count < menu.size()) {

                MenuItem item = menu.getItem(count);
                if (item.getItemId() == R.id.action_my_patients) {
                    item.setVisible(bolSCMFragmentVisible && !selected);
                }
                count++;

            }

            // Tinting runs before the signal item is added, so that item gets its color only from
            // the duhTheme filter below.
            activity.tintMenuIcons(menu);

            // Add the SIGNAL
            MenuItem item = menu.add(activity.getString(R.string.scm_menu_item_signal));
            item.setIcon(R.drawable.ic_warning_24dp);

            if (QuareriaSettings.getInstance(ctx).duhTheme) {
                Drawable wrapDrawable = item.getIcon();
                if (wrapDrawable != null) {
                    // mutate keeps the yellow filter from changing other users of the same
                    // drawable.
                    wrapDrawable.mutate();
                    wrapDrawable.setColorFilter(ctx.getResources().getColor(R.color.monitoryellow),
                            PorterDuff.Mode.SRC_ATOP);
                }
            }

            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // The signal item starts hidden or shown according to the last checkSignalAlarm
            // result.
            item.setVisible(bolSignal);
            // END adding SIGNAL
        }

        super.onCreateOptionsMenu(menu, inflater);
        // The menu is stored even when no activity is attached, so checkSignalAlarm can still
        // update it later.
        optionsMenu = menu;

    }

    /**
     * The base inflates nothing and returns no view; subclasses call super and inflate their own
     * layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (QuareriaSettings.getInstance(getContext()).duhTheme) {
            new ContextThemeWrapper(getActivity(), R.style.darkappprimarytoolbarwithforcedoverflowmenuandwhitetitle);
        }

        View root = null;

        return root;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // set the SCM Activity to null, again
        activity = null;

    }

    @Override
    public final void onDetach() {

        super.onDetach();

        // set the SCM Activity to null
        activity = null;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        ViewUtils.logMessage("onOptionsItemSelected: item title=", item.getTitle().toString(), "c");

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onResume() {

        ViewUtils.logParts("onResume {",
                getClass().getSimpleName(), "}", "c");

        super.onResume();

        // Runs after super.onResume so the signal item reflects the current alarms each time the
        // fragment comes back.
        checkSignalAlarm();
    }

    @Override
    public final void showCount(int count) {

        //do nothing

    }

    public void onAlarmTabReset () {
        //do nothing
    }

    @Override
    public void showReadings(ArrayList arrayList) {

        //do nothing

    }

    @Override
    public void updateDevices(ErrorInfo errorInfo, ArrayList list) {
    }

    @Override
    public void setSelectedIndex(int index) {
    }

    /**
     * Sets the Bed associated with this fragment
     */
    public final void setBed(Bed bed) {

        Logger2.verbose("c", "setBed: bed="+bed);
        // Only stores the bed; nothing refreshes until a later callback reads currentBed.
        currentBed = bed;

    }

    @Override
    public final void setSaving(boolean saving) {

        Logger2.debug("c", "onSCMOptLowPriorityAlarmSoundChange");

    }

    @Override
    public void showError(String errorMessage) {

        //do nothing

    }

    @Override
    public final void onSaveComplete(ServerError err) {

        //do nothing

    }

    @Override
    public void setReadOnly(boolean readOnly) {

        // do nothing

    }

    @Override
    public void refresh() {
    }

    @Override
    public void showDataMap(HashMap map) {
    }

    @Override
    public final void showServerError(ServerError err) {
        // Server errors are routed to onBedsStatusReceived, so a subclass override such as the one
        // in BedGridFragment reacts to them.
        onBedsStatusReceived(err);
    }

    @Override
    public void onSCMStatusChanged() {
    }

    @Override
    public void onSCMImageListReceived(ArrayList list, ServerError err) {
        // Forwards the received list and error to showDevices.
        showDevices(list, err);
    }

    @Override
    public void onSCMPatientDeviceEvent(DeviceEvent snapshot, String patientId, String bedId, ServerError err) {
    }

    @Override
    public void onSCMSnapshotWaveform(Object waveform, ServerError err) {
        // The waveform is cast to ExtraItemSet before forwarding, so an object of any other type
        // throws ClassCastException.
        showCommandResult((ExtraItemSet) waveform, err);
    }

    @Override
    public void onAlarmFilterChanged(AlarmEvent alarmFilter, ErrorInfo error) {
    }

    @Override
    public void onAlarmsReleased(int count) {
    }

    @Override
    public void updateDomainStatus(int level, String name) {
    }
}
