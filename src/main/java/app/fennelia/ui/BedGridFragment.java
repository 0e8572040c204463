/*
 * Shows the monitored beds in a GridView with tabs underneath, where selecting the tab at index 1
 * (alarmTab) narrows the grid to alarmed beds. updateBedList rebuilds the shared beds list from
 * scmModule.bedList, skipping beds the communication module hides, and counts alarmed beds to
 * switch the activity's alarm bar and set the tab label. The other callbacks either rebuild
 * through refreshBedList or just tell the EventListAdapter to redraw. onCreateView must run first,
 * since it creates tabLayout, alarmTab, bedGrid, beds and the adapter that most callbacks use
 * without null checks.
 */
package app.fennelia.ui;

import app.vitalsigns.dataset.TabSelectionListener;
import alarm.AddTechnicalAlarmsRequest;
import alarm.AlarmListResponse;
import app.archive.Logger2;
import app.error.ErrorInfo;
import app.error.ServerError;
import alarm.AlarmEvent;
import device.Bed;
import device.Device;
import notifications.NotificationGroupData;
import app.state.RunState;
import core.BedInfo;
import settings.QuareriaSettings;
import fennelia.ui.EventListAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the beds in a grid, with a tab filtering the alarmed beds.
 */
public class BedGridFragment extends BaseSCMFragment {

    //-----------------------------------------------------------------------------------------
    // constants
    //-----------------------------------------------------------------------------------------

    public static final int DEFAULT_TAB_INDEX = 0;


    //-----------------------------------------------------------------------------------------
    // properties
    //-----------------------------------------------------------------------------------------

    public ArrayList<Bed> beds = null;
    /**
     * Its column count comes from the GridColumnCount preference and is changed later by
     * setSelectedIndex.
     */
    public GridView bedGrid = null;
    /**
     * Replaced each time setDataAdapter runs; every instance holds the same beds list, so
     * refilling beds shows up on the next notifyDataSetChanged.
     */
    public EventListAdapter adapter = null;
    /**
     * The tab at index 1, whose selected state decides whether updateBedList keeps only alarmed
     * beds.
     */
    public TabLayout.Tab alarmTab = null;
    public TabLayout tabLayout = null;


    //-----------------------------------------------------------------------------------------
    // FenneLiaView implementation
    //-----------------------------------------------------------------------------------------

    @Override
    public final void showItems(ArrayList arrayList) {

        //do nothing

    }

    /**
     * super runs first so the base can report the notification. On success the label is set from
     * the module's alarm count and then set again by updateBedList from the beds it actually
     * keeps.
     */
    @Override
    public final void updateStatus(ServerError err, String bedId, RunState devStatus, String battLev,
                             int flags) {

        super.updateStatus(err, bedId, devStatus, battLev, flags);
        Logger2.verbose("b", String.format(Locale.getDefault(),
                "onSCMBedUpdate: error=%s, bedId=%s, status=%s, alarmCount=%d", err, bedId, devStatus, flags));

        if (err == null) {
            updateAlarmCounterTabLabel(tabLayout, alarmTab, activity.scmModule.countAlarmBeds());
            refreshBedList();
        } else {
            Logger2.warn("b", "onSCMBedUpdate: ERROR!! "+err);
        }

        // The grid is redrawn even when the update carried an error.
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void addDevices(ErrorInfo err, ArrayList placeholderList) {

        // Device-level callbacks only redraw the grid from the current beds list and never rebuild
        // it.
        adapter.notifyDataSetChanged();

    }

    @Override
    public final void updateDevices(ErrorInfo err, ArrayList placeholderList) {

        adapter.notifyDataSetChanged();

    }

    @Override
    public final void showDeviceDetails(AlarmEvent event, ErrorInfo desc) {

        adapter.notifyDataSetChanged();

    }

    /**
     * Refreshes the list representation from the SCM module beds array list.
     * Note: this is called when the Bed list has been updated!!!
     */
    public final void refreshBedList() {

        Logger2.debug("b", "refreshBedList");

        // update the beds list representation
        try {
            // Any exception, for example from a detached activity or a list not yet created, is
            // logged and the grid is left as it was.
            updateBedList(activity.scmModule.bedList);
        } catch (Exception e) {
            Logger2.info("b", "refreshBedList: "+e.getMessage());
        }

    }


    @Override
    public final void onBedsStatusReceived(ServerError error) {

        Logger2.verbose("b", "onSCMBedsStatusReceived");

        // Only an error-free status rebuilds the list; on error nothing is updated or redrawn.
        if (error == null) {

            Logger2.debug("b",
                    String.format(Locale.getDefault(),"onSCMBedsStatusReceived: counter=%d",
                            activity.scmModule.countAlarmBeds()));

            updateAlarmCounterTabLabel(tabLayout, alarmTab, activity.scmModule.countAlarmBeds());
            refreshBedList();
        }
    }

    @Override
    public final void onAcquisitionUpdate(ServerError error, Bed bed, Device device, ArrayList readings) {

        // Only logs; acquisition updates don't change the grid.
        Logger2.verbose("b", String.format("onSCMAcquisitionUpdate: error=%s, bed=%s, device=%s, params=%s", error, bed, device, readings));

    }

    /**
     * Updates the Beds List representation...
     *
     * @param list the beds
     */
    public final void updateBedList (ArrayList list) {

        Logger2.verbose("b", String.format(Locale.getDefault(), "refreshBedList: beds=%d", list.size()));

        // empty all beds
        beds.clear();
        // Counts alarmed beds among those not hidden, whichever tab is selected. With 5 beds, 1
        // hidden and 2 of the other 4 alarmed, the Alarms tab keeps 2 beds and the other tab keeps
        // 4, while the counter is 2 in both cases.
        int counter = 0;

        Logger2.verbose("b", String.format("refreshBedList: DEBUG: bed alarmed_LocalFault: %s", activity.communicationModule.collectFilteredIds()));

        // then re-add the beds that have no technical alarm
        for (Bed bed : (ArrayList<Bed>) list) {
            if (!activity.communicationModule.shouldShow(bed.getBedId())) {
                Logger2.info("b", "refreshBedList: detected technical alarm. Not showing bed: "+bed);
                continue;
            }

            // When alarmTab.isSelected() is true, only alarmed beds are listed; otherwise every remaining
            // bed is. The counter below counts alarmed beds either way, so the label is the same
            // on both tabs.
            if (alarmTab.isSelected()) {
                if (bed.status.isAlertLevel()) {
                    beds.add(bed);
                }
            } else {
                beds.add(bed);
            }

            if (bed.status.isAlertLevel()) {
                counter++;
            }
        }

        // Any alarmed shown bed turns the activity's alarm bar on; none turns it off.
        if (counter > 0) {
            activity.turnOnAlarmBar();
        } else {
            activity.turnOffAlarmBar();
        }

        // update the grid
        updateAlarmCounterTabLabel(tabLayout, alarmTab, counter);
        // The adapter may not exist yet if this runs before setDataAdapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Overrides method from parent classes
     *
     * @param response
     * @param err
     */
    @Override
    public final void handleRequest(final AlarmListResponse response, final ServerError err) {

        super.handleRequest(response, err);

        // Rebuilds only when the response has displayable, visible or checked alarms; otherwise
        // the base logging is all that happens.
        if (!response.hasDisplayableAlarms() && !response.hasVisibleAlarms() && !response.hasCheckedAlarms()) {
            return;
        }

        refreshBedList();
    }

    @Override
    public final void onComplete() {

        // super isn't called, so the base domain-invalidation check and refresh alert don't run
        // for this fragment.
        Logger2.verbose("b", "onDomainRefresh");
        adapter.notifyDataSetChanged();

    }

    @Override
    public final void setRefreshing(boolean refreshing) {

        Logger2.verbose("b", String.format("onSCMOptShowLocationChange: bolShow=%b", refreshing));

        // The flag becomes adapter.compact, and setDataAdapter builds and attaches a new adapter
        // for it.
        setDataAdapter(refreshing);

    }

    @Override
    public final void showPatientName(String patientName) {

        Logger2.verbose("b", "onPatientEdited");
        adapter.notifyDataSetChanged();

    }

    @Override
    public final void setReadOnly(boolean readOnly) {

        // The flag is copied to the adapter's showIndicators before redrawing.
        adapter.showIndicators = readOnly;
        adapter.notifyDataSetChanged();

    }

    @Override
    public final void setSelectedIndex(int index) {
        // The index is used directly as the number of grid columns.
        Logger2.verbose("b", String.format(Locale.getDefault(), "onSCMOptGridColumnChange: intColumns=%d", index));
        if (bedGrid != null) {
            // force update
            bedGrid.setNumColumns(index);
        }
    }

    @Override
    public final void onModuleLoaded(BedInfo bedInfo) {
        // Only redraws the grid with the bed info already held by the adapter's beds.
        Logger2.verbose("b", "onBedInfoUpdate: bed=" + bedInfo);
        adapter.notifyDataSetChanged();
    }

    /**
     * Overrides method from parent classes
     *
     * @param request
     * @param err
     */
    @Override
    public final void handleAlarms(final AddTechnicalAlarmsRequest request, final ServerError err) {

        // Without displayable or visible alarms: checked and flagged alarms show the close-view
        // alert with no refresh, checked but unflagged ones refresh, and none at all does nothing.
        // Displayable or visible alarms always refresh.
        super.handleAlarms(request, err);

        if (!request.hasDisplayableAlarms() && !request.hasVisibleAlarms()) {

            if (request.hasCheckedAlarms()) {
                    if (request.hasFlaggedAlarm()) {
                        this.handleCloseViewForTechnicalAlarm();
                        return;
                    }
                    refreshBedList();
            }
            return;
        }
        refreshBedList();
    }


    //-----------------------------------------------------------------------------------------
    // overridden events
    //-----------------------------------------------------------------------------------------

    /*
     * Lifecycle
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Logger2.debug("b", "onCreateView");
        // The base returns no view; its result is ignored and this fragment's layout is inflated
        // instead.
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_bed_grid, container, false);

        // adds the tabs on the bottom
        tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        // Tab changes go to a TabSelectionListener created with code 2 and this fragment.
        tabLayout.setOnTabSelectedListener(new TabSelectionListener(2, this));
        tabLayout.getTabAt(DEFAULT_TAB_INDEX);
        alarmTab = tabLayout.getTabAt(1);   // this is needed for refreshing purposes

        // read preferences
        SharedPreferences sharedPrefs = getContext().getSharedPreferences("SCM_PREFS", Context.MODE_PRIVATE);

        // Defaults are 3 columns and no location names when the preferences hold no value.
        int intNumColumn = sharedPrefs.getInt("GridColumnCount", 3);
        boolean bolShowLocation = sharedPrefs.getBoolean("ShowLocationName",false);
        sharedPrefs.getInt("SoundRepetition",1);
        sharedPrefs.getString("DeviceFormatString", "");
        sharedPrefs.getBoolean("WakeScreen",false);
        sharedPrefs.getString("DeviceNameString", "");
        sharedPrefs.getBoolean("EnableLowPriorityNotificationSound", false);
        sharedPrefs.getBoolean("ShowBedCards", false);
        sharedPrefs.getInt("UniteAssignFilterAvailability", 0);


        // bedGrid and beds must both exist before setDataAdapter runs, since it attaches the
        // adapter to bedGrid and hands it beds.
        bedGrid = (GridView) root.findViewById(R.id.bed_grid);
        bedGrid.setNumColumns(intNumColumn);

        // create the beds variable
        beds = new ArrayList<Bed>();

        // sets the beds (or device) adapter
        setDataAdapter(bolShowLocation);

        // With no module, the grid stays empty until a later callback rebuilds it.
        if (activity != null && activity.scmModule != null) {

            // updates service status
            if (activity.serviceHelper.serviceBound) {
                // The bed list is read only while the service is bound.
                updateBedList(activity.scmModule.bedList);
                updateAlarmCounterTabLabel(tabLayout, alarmTab, activity.scmModule.countAlarmBeds());
            }

            // With any alarmed bed, alarmTab.select() runs. A clinical event carrying the notification
            // title is sent only if group data exists.
            if (activity.scmModule.countAlarmBeds() > 0) {
                // make sure Alarms tab is selected
                alarmTab.select();

                // With alarmed beds the Alarms tab is selected, and a clinical event with the
                // notification summary is sent only if group data exists.
                NotificationGroupData notif = activity.scmModule.currentNotifGroupData();
                if (notif != null) {
                    DGMClinicalLogHelper.sendClinicalEvent(
                            activity.scmModule,
                            DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VIEWING_SCM_WITH_ACTIVE_ALARMS,
                            notif.getSummary());
                }

            }
        }

        return root;
    }

    public final void setDataAdapter(boolean showLocation) {

        // Builds a new adapter over the shared beds list and attaches it to bedGrid, replacing the
        // previous one.
        Logger2.verbose("b", "setDataAdapter: showLocation="+showLocation);

        FragmentActivity fragmentActivity;
        ArrayList<Bed> bedItems;
        adapter = new EventListAdapter(fragmentActivity = getActivity(), R.layout.bed_item_layout, bedItems = beds);

        adapter.showIndicators = false;
        adapter.listener = null;
        adapter.highlightMode = false;
        adapter.items = bedItems;
        adapter.activity = fragmentActivity;
        adapter.layoutResId = R.layout.bed_item_layout;
        adapter.compactLayoutResId = R.layout.bed_item_compact_layout;
        adapter.compact = showLocation;
        // highlightMode, cleared above, ends up following the theme setting.
        adapter.highlightMode = QuareriaSettings.getInstance(getContext()).duhTheme;

        // Indicators follow the module's alarm filter only when the service is bound; otherwise
        // they stay off.
        if (activity != null && activity.scmModule != null && activity.serviceHelper.serviceBound) {
            adapter.showIndicators = activity.scmModule.isAlarmFilterEnabled();
        }

        bedGrid.setAdapter(adapter);

        // The click listener is attached only after setAdapter, so adapter.listener is null
        // until then.
        CallbackDispatcher listener = new CallbackDispatcher(0, this);
        Logger2.verbose("b", "setClickListener: " + CallbackDispatcher.class.getSimpleName());
        adapter.listener = listener;

    }

    @Override
    public final void onAlarmTabReset () {
        // Selecting alarmTab leaves any further reaction to the TabSelectionListener set in
        // onCreateView.
        alarmTab.select();
    }
}
