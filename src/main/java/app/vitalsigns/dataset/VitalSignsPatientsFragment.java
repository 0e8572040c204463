/*
 * Lists patients grouped into buckets under two tabs and keeps the counter on the second tab up to
 * date. buildPatientList does the work. It runs from onCreateView when the service is already
 * bound, from onServiceBound, and through refreshPatientsList on refresh requests and on
 * successful server events. When the "my patients" option is on, it regroups the module's buckets
 * into sections chosen by the activity's mode. It then copies them into allPatientItems and fills
 * visiblePatientItems, the adapter's list, according to which tab is selected. Finally it updates
 * the alarm bar and the tab label. The empty view is shown while a rebuild starts, and the list is
 * shown again at its end.
 */
package app.vitalsigns.dataset;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.dorsaza.app.digistatmobile.R;

import app.access.PatientFilter;
import app.archive.Logger2;
import app.collections.ViewUtils;
import app.dispatch.CommandDispatcher;
import app.error.ServerError;
import app.list2.SummaryAdapter;
import app.tags.ItemSet;
import app.util.MultiHandler;
import core.BedInfo;
import core.SimpleDomainItem;
import settings.QuareriaSettings;
import com.google.android.material.tabs.TabLayout.Tab;

import java.util.ArrayList;
import java.util.Locale;

public class VitalSignsPatientsFragment extends VitalSignsBaseFragment {
// static fields
    public static final int DEFAULT_MODE = 0;

    /**
     * Returns true as soon as one bucket has at least one entry. An empty list gives false.
     */
    public static boolean hasAnyEntries(ArrayList bucketList) {
        for (ItemSet bucket : (ArrayList<ItemSet>)bucketList) {
            if (bucket.entries.size() > 0) {
                return true;
            }
        }
        return false;
    }

// fields
    public Tab tabHelper = null;
    public TabLayout tabLayout = null;

    public View emptyView = null;
    public RecyclerView recyclerView = null;

    public SummaryAdapter patientsAdapter = null;
    public LinearLayoutManager layoutManager = null;


    /**
     * allPatientItems holds every bucket after grouping. visiblePatientItems is the list the
     * adapter shows. Both are cleared and refilled in place by buildPatientList.
     */
    public ArrayList allPatientItems = null;
    public ArrayList visiblePatientItems = null;

    /**
     * Supplies the checks and filters for assigned, unassigned and disconnected patients used when
     * grouping.
     */
    public final MultiHandler itemFilter = new MultiHandler(1);

// Fragment
    @Override
    public final void onServiceBound() {
        super.onServiceBound();
        Logger2.verbose("z", "onServiceBound");
        try {
            // The catch covers any NullPointerException raised inside buildPatientList, not only a
            // missing module, and logs the same message for all of them.
            buildPatientList(activity.vsModule.patients);

        } catch (NullPointerException npe) {
            Logger2.error("z", "Module is null");
        }
        selectTabIfNeeded();
    }

    public final void selectTabIfNeeded() {
        // The second tab is selected only when something is visible and some bucket has entries.
        // For example, one visible bucket where every bucket has zero entries selects nothing.
        if (visiblePatientItems.size() > 0) {
            for (ItemSet item : (ArrayList<ItemSet>) allPatientItems) {
                if (item.entries.size() > 0) {
                    tabHelper.select();
                    break;
                }
            }
        }
    }

    @Override
    public final void refreshPickerState() {
        super.refreshPickerState();
        // The formatter is replaced first, and then every row is rebound so the new patient format
        // shows.
        patientsAdapter.formatter = activity.patientFormat;
        patientsAdapter.notifyDataSetChanged();
    }

    @Override
    public final void refreshPicker(boolean anonymized) {
        super.refreshPicker(anonymized);
        // The new anonymization flag is stored on the adapter, and then every row is rebound.
        patientsAdapter.anonymized = anonymized;
        patientsAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onModuleLoaded(@Nullable BedInfo errorInfo) {
        // A loaded module only rebinds the rows. The bucket lists are not rebuilt here.
        if (patientsAdapter != null) {
            patientsAdapter.notifyDataSetChanged();
        }
    }

    public final void refreshPatientsList() {
        Logger2.verbose("z", "refreshPatientsList");
        // The empty view is shown before rebuilding. buildPatientList swaps the views back at its
        // end, so the empty view stays visible if the build throws.
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);

        try { // 'NullPointerException'
            buildPatientList(activity.vsModule.patients);

        } catch (NullPointerException npe) {
            Logger2.error("z", "Module is null");
        }
    }

    @Override
    public final void onRefreshRequested() {
        refreshPatientsList();
    }

    @Override
    public final void onError(String message) {
        if (patientsAdapter != null) {
            patientsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onVSEnableDatasetNotification(String patientId, String alarmId, String sender, String source, String payload, ServerError error) {
        super.onVSEnableDatasetNotification(patientId, alarmId, sender, source, payload, error);
        // Only an error-free notification rebuilds the list.
        if (error == null) {
            refreshPatientsList();
        }
    }

    @Override
    public final void onVSGetAllDatasets(ArrayList itemSet, ServerError error) {
        super.onVSGetAllDatasets(itemSet, error);
        // Only an error-free answer rebuilds the list.
        if (error == null) {
            refreshPatientsList();
        }
    }

    @Override
    public final void onVSActualDatasetAdded(ServerError error, String patientId, String recordId) {
        super.onVSActualDatasetAdded(error, patientId, recordId);
        // Only an error-free event rebuilds the list.
        if (error == null) {
            refreshPatientsList();
        }
    }

    @Override
    public final void onIdle() {
        // select the second tab indeed
        tabHelper.select();;
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Logger2.debug("z", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_patients, container, false);

        // The main tab selector is hidden and the patient name label is set to empty text.
        view.findViewById(R.id.mainTabSelector).setVisibility(View.GONE);
        TextView txSelectedPatient = view.findViewById(R.id.patientName);
        txSelectedPatient.setText(HtmlCompat.fromHtml("", HtmlCompat.FROM_HTML_MODE_LEGACY));

        tabLayout = view.findViewById(R.id.tablayout_id);
        tabLayout.addOnTabSelectedListener(new TabSelectionListener(DEFAULT_MODE, this));
        tabLayout.getTabAt(DEFAULT_MODE);
        tabHelper = tabLayout.getTabAt(1);
        recyclerView = view.findViewById(2131297762);
        emptyView = view.findViewById(2131297697);

        visiblePatientItems = new ArrayList<ItemSet>();
        allPatientItems = new ArrayList<ItemSet>();

        patientsAdapter = new SummaryAdapter();
        patientsAdapter.formatter = null;
        // The adapter shares visiblePatientItems, so a rebuild only needs to refill that list and
        // notify.
        patientsAdapter.items = visiblePatientItems;
        patientsAdapter.clickListener = new CommandDispatcher(5, this);
        patientsAdapter.activity = getActivity();
        patientsAdapter.formatter = activity.patientFormat;

        final Context context = getActivity();
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        ViewUtils.setupRecyclerView(recyclerView);
        recyclerView.setHasFixedSize(false);

        recyclerView.setAdapter(patientsAdapter);

        // The fragment starts on the empty view until a build has run.
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);

        if (activity != null) {
            // The list is built here only if the service is already bound. Otherwise
            // onServiceBound builds it later.
            if (activity.serviceHelper.serviceBound) {

                patientsAdapter.anonymized = activity.anonymized;

                try { // 'NullPointerException'
                    buildPatientList(activity.vsModule.patients);

                } catch (NullPointerException npe) {
                    Logger2.error("z", "Module is null");
                }

                selectTabIfNeeded();
            }
        }

        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        Logger2.verbose("z", "onResume");
        // The anonymization flag is read again on resume. The rows are not rebound here.
        patientsAdapter.anonymized = activity.anonymized;
    }

    @Override
    public final void onPrepareOptionsMenu(Menu paramMenu) {
        paramMenu.findItem(R.id.menu_eye).setVisible(false);
        paramMenu.findItem(R.id.menu_bell).setVisible(false);
        paramMenu.findItem(R.id.menu_sort).setVisible(false);
        super.onPrepareOptionsMenu(paramMenu);
    }

    public final void buildPatientList(ArrayList patients) {
        // With the option off, the module's buckets are used as they are. With it on, they are
        // regrouped into sections.
        boolean isMyPatientsEnabled = activity.getMyPatientOptionStatus().isEnabled();

        // group the patients into "my patients" sections
        if (isMyPatientsEnabled) {
            ArrayList patientSet = new ArrayList();
            ArrayList tempSet = new ArrayList();

            // When the second tab is selected, a section header is added only if filtering into
            // tempSet first shows the section would have entries. Otherwise a header is added
            // whenever the matching check passes.
            boolean showSubSections = tabHelper.isSelected();

            patientSet.clear();
            // The assigned-patients header is always the first bucket, even when no patient is
            // assigned.
            patientSet.add(new ItemSet(new SimpleDomainItem(getString(R.string.common_assignedpatients))));

            // filter by assigned
            if (itemFilter.hasAssignedToMe(patients)) {
                itemFilter.filterAssignedToMe(patients, patientSet);
            }

            // The mode is matched by enum ordinal: 2 adds the unassigned section, 3 the
            // disconnected one, and 4 both in that order. Any other value leaves only the assigned
            // section.
            switch (((PatientFilter) activity.getMyPatientsMode().getTarget()).ordinal()) {
                case 2:
                    if (itemFilter.hasUnassigned(patients)) {
                        if (showSubSections) {
                            tempSet.clear();
                            itemFilter.filterUnassigned(patients, tempSet);
                            if (hasAnyEntries(tempSet)) {
                                // For example, when the second tab is selected and the unassigned
                                // check passes but every filtered bucket is empty, no header is
                                // added, yet the filtered patients are still appended below.
                                patientSet.add(new ItemSet(new SimpleDomainItem(getString(R.string.common_noassignedpatients))));
                            }
                        } else {
                            patientSet.add(new ItemSet(new SimpleDomainItem(getString(R.string.common_noassignedpatients))));
                        }

                        // apply filter for unassigned patients
                        itemFilter.filterUnassigned(patients, patientSet);
                    }
                    break;
                case 3:
                    if (itemFilter.hasDisconnected(patients)) {
                        if (showSubSections) {
                            tempSet.clear();
                            itemFilter.filterDisconnected(patients, tempSet);
                            if (hasAnyEntries(tempSet)) {
                                patientSet.add(new ItemSet(new SimpleDomainItem(getString(R.string.common_disconnectespatients))));
                            }
                        } else {
                            patientSet.add(new ItemSet(new SimpleDomainItem(getString(R.string.common_disconnectespatients))));
                        }

                        // apply filter for disconnected patients
                        itemFilter.filterDisconnected(patients, patientSet);
                    }
                    break;
                case 4:
                    if (itemFilter.hasUnassigned(patients)) {
                        if (showSubSections) {
                            tempSet.clear();
                            itemFilter.filterUnassigned(patients, tempSet);
                            if (hasAnyEntries(tempSet)) {
                                patientSet.add(new ItemSet(new SimpleDomainItem(getString(R.string.common_noassignedpatients))));
                            }
                        } else {
                            patientSet.add(new ItemSet(new SimpleDomainItem(getString(R.string.common_noassignedpatients))));
                        }

                        // apply filter for unassigned patients
                        itemFilter.filterUnassigned(patients, patientSet);
                    }
                    if (itemFilter.hasDisconnected(patients)) {
                        if (showSubSections) {
                            tempSet.clear();
                            itemFilter.filterDisconnected(patients, tempSet);
                            if (hasAnyEntries(tempSet)) {
                                patientSet.add(new ItemSet(new SimpleDomainItem(getString(R.string.common_disconnectespatients))));
                            }
                        } else {
                            patientSet.add(new ItemSet(new SimpleDomainItem(getString(R.string.common_disconnectespatients))));
                        }

                        // apply filter for disconnected patients
                        itemFilter.filterDisconnected(patients, patientSet);
                    }
                    break;
                default:
                    break;
            }
            // From here on the grouped sections replace the module's bucket list for the rest of
            // the build.
            patients = patientSet;
        }

        // build non-filtered duplicate
        allPatientItems.clear();
        visiblePatientItems.clear();
        // This counts buckets with a non-empty title, not patients or entries.
        int totalPatientsCount = 0;

        for (int i = 0; i < patients.size(); ++i) {
            if (!((ItemSet)patients.get(i)).title.isEmpty()) {
                ++totalPatientsCount;
            }
            allPatientItems.add((ItemSet)patients.get(i));
        }

        for (ItemSet bucket : (ArrayList<ItemSet>) allPatientItems) {
            // On the second tab a bucket is kept only when the count is non-zero and the bucket
            // has a title or is a section header built from a SimpleDomainItem. So a count of 0
            // leaves that tab empty. The first tab shows every bucket.
            if (tabHelper.isSelected()) {
                if (totalPatientsCount != 0 && (!bucket.title.isEmpty() || bucket.item instanceof SimpleDomainItem)) {
                    visiblePatientItems.add(bucket);
                }
            } else {
                visiblePatientItems.add(bucket);
            }
        }

        if (patientsAdapter != null) {
            patientsAdapter.notifyDataSetChanged();
        }

        // update alarm bar
        if (totalPatientsCount > 0) {
            activity.turnOnAlarmBar();
        } else {
            activity.turnOffAlarmBar();
        }

        // update the counter label of the second tab
        if (getActivity() != null && tabHelper != null) {
            Logger2.debug("e", String.format(Locale.getDefault(), "updateAlarmCounterTabLabel: set %d", totalPatientsCount));
            String defaultLabel = getString(2131952708);
            // The label is the formatted string resource filled with the count.
            String label = totalPatientsCount != -1 ? String.format(getString(2131952709), totalPatientsCount) : defaultLabel;
            // This relies on the TabLayout's child layout to reach the second tab's text view. A
            // different structure makes these casts throw ClassCastException.
            TextView tabLabel = (TextView) ((LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(1)).getChildAt(1);
            tabLabel.setText(label);
            // The colour depends on whether the count is zero and on the theme flag. With a zero
            // count and the flag set, a selected second tab gets a colour of its own.
            if (totalPatientsCount == 0) {
                if (QuareriaSettings.getInstance(getContext()).duhTheme) {
                    tabLabel.setTextColor(getResources().getColor(2131099809));
                    if (tabLayout.getSelectedTabPosition() == 1) {
                        tabLabel.setTextColor(getResources().getColor(2131100016));
                    }
                } else {
                    tabLabel.setTextColor(getResources().getColor(2131099931));
                }
            } else if (QuareriaSettings.getInstance(getContext()).duhTheme) {
                tabLabel.setTextColor(getResources().getColor(2131099921));
            } else {
                tabLabel.setTextColor(getResources().getColor(2131099920));
            }
        } else {
            Logger2.warn("e", "updateAlarmCounterTabLabel: WARN: activity or tab null!");
        }

        visiblePatientItems.size();
        // After a rebuild the list is shown even if it holds no buckets.
        emptyView.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
    }

}
