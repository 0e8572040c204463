/*
 * Shows the ward's beds in a list with three tabs: All, Mine and Not Monitored. Beds arrive from
 * the service's domain module, through onServiceBound or refreshData, into replaceBeds.
 * replaceBeds copies them into beds, and applyFilter then rebuilds visibleBeds from filterMode.
 * visibleBeds is the same list object the adapter displays, so each rebuild only needs a
 * notifyDataSetChanged. applyFilter also recounts mine and unmonitored beds for the tab titles and
 * for onPrepareOptionsMenu. onCreateView must run first, because it creates the adapter and the
 * tab references that applyFilter writes to.
 */
package app.mypatients;

import app.backpress.InsetsListener;

import com.dorsaza.app.digistatmobile.R;
import app.collections.ViewUtils;

import app.vitalsigns.dataset.TabSelectionListener;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import app.analytics.events.AnalyticsEvent;
import app.analytics.recorder.EventRecorder;
import app.archive.Logger2;
import app.diary.adapter.DiaryBedListAdapter;
import app.vitals.datasets.DelegatingCallback;
import core.BedInfo;
import core.DomainItem;
import settings.QuareriaSettings;
import com.google.android.material.tabs.TabLayout.Tab;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that shows a list of all beds in the ward, filtered by the
 * All, Mine and Not Monitored tabs.
 */
public class BedListFragment extends PatientsBaseFragment  {

    /**
     * Matches case 0 (All) in applyFilter; 1 is Mine and 2 is Not Monitored. Any other value
     * leaves visibleBeds empty and both counters at zero.
     */
    public static final int DEFAULT_FILTER = 0;

    /** The "All" tab. */
    public Tab allTab = null;
    /** The "Mine" tab. */
    public Tab mineTab = null;
    /** The "Not Monitored" tab. */
    public Tab notMonitoredTab = null;

    /** The tab layout. */
    public TabLayout tabLayout = null;

    /** Number of patients set as "mine". */
    public int mineCount = 0;
    /** Number of unmonitored patients. */
    public int notMonitoredCount = 0;

    /** The patient list filter in use. */
    public int filterMode = DEFAULT_FILTER;

    /** Patient list view. */
    public RecyclerView recyclerView = null;

    /** All the beds received from the domain. */
    public final ArrayList<DomainItem> beds = new ArrayList<>();
    /** The beds shown by the filter in use (depending on the value of filterMode). */
    public final ArrayList<DomainItem> visibleBeds = new ArrayList<>();

    /**
     * Created in onCreateView; replaceBeds does nothing while this is still null.
     */
    public DiaryBedListAdapter adapter = null;
    public LinearLayoutManager layoutManager = null;

    /**
     * Applies the selected filter (All, Mine, Not Monitored).
     */
    public void applyFilter() {
        // countBed only increments, so both counters are reset here; otherwise each call would add
        // to the previous totals.
        mineCount = 0;
        notMonitoredCount = 0;
        visibleBeds.clear();
        switch (filterMode) {
        // Every filter counts every bed, so the tab titles always reflect the whole ward. For
        // example, with 10 beds where 3 are mine, 2 are only assigned to others and 5 are assigned
        // to nobody, mineCount is 3 and notMonitoredCount is 5, and the Mine filter shows the 3
        // beds.
        case 1: // Mine
            for (DomainItem domainItem : beds) {
                countBed(domainItem);
                if (domainItem.bed.assignedToMe)
                    visibleBeds.add(domainItem);
            }
            break;
        case 2: // Not Monitored
            for (DomainItem domainItem : beds) {
                countBed(domainItem);
                // A bed assigned only to others passes neither this test nor the Mine test, so it
                // appears under All only.
                if (!domainItem.bed.assignedToMe && !domainItem.bed.assignedToOthers)
                    visibleBeds.add(domainItem);
            }
            break;
        case 0: // ALL
            for (DomainItem domainItem : beds) {
                countBed(domainItem);
                visibleBeds.add(domainItem);
            }
        }

        // update tabs titles
        if (activity != null) {
            // The count follows the title string after a space, e.g. the All title followed
            // by " (10)". The tab references come from onCreateView.
            String allTabTitle = getString(R.string.tab_allpatients_title) + " (" + beds.size() + ")";
            allTab.setText(allTabTitle);
            String mineTabTitle = getString(R.string.tab_mypatient_title) + " (" + mineCount + ")";
            mineTab.setText(mineTabTitle);
            String notMonitoredTabTitle = getString(R.string.tab_notmonitoredpatient_title) + " (" + notMonitoredCount + ")";
            notMonitoredTab.setText(notMonitoredTabTitle);
        }

        // The adapter's items list is visibleBeds itself, so this full refresh is all it needs to
        // show the rebuilt list.
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the collection of DomainItem and applies the filter again.
     *
     * @param domainItems A collection of DomainItem objects
     */
    public void replaceBeds(ArrayList<DomainItem> domainItems) {
        Logger2.verbose("g", String.format(Locale.getDefault(), "updateDomainItems: size=%d", domainItems.size()));
        // visibleBeds is final and never null; the real guard is the adapter, so lists that arrive
        // before onCreateView are not stored.
        if (visibleBeds != null && adapter != null) {
            // Copies the elements, so later adds or removes on the caller's list do not change
            // beds.
            beds.clear();
            for (DomainItem di : domainItems)
                beds.add(di);
            applyFilter();
            // Invalidating the menu makes Android call onPrepareOptionsMenu again, which picks the
            // select or unselect action from the new counts.
            if (activity != null)
                activity.invalidateOptionsMenu();
        }
    }

    /** @see PatientsBaseFragment#setShowAllPatients(boolean) */
    @Override
    public void setShowAllPatients(boolean showAllPatients) {
        // Copies the flag into the adapter and redraws every row with it.
        adapter.hidePatientInfo = showAllPatients;
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug("g", "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_bedlist, container, false);

        /* Tab Layout */
        tabLayout = rootView.findViewById(R.id.tabLayout);
        tabLayout.setOnTabSelectedListener(new TabSelectionListener(16, this));

        // The insets listener is attached only on API 35 and above, and only when the layout
        // contains that view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View inset = rootView.findViewById(R.id.myPatientsTab);
            if (inset != null)
                ViewCompat.setOnApplyWindowInsetsListener(inset, new InsetsListener(2));
        }

        // The tabs are taken by position, so the layout's tab order must be All, Mine, Not
        // Monitored for applyFilter's titles to land correctly.
        allTab = tabLayout.getTabAt(0);
        mineTab = tabLayout.getTabAt(1);
        notMonitoredTab = tabLayout.getTabAt(2);

        // Setup list adapter and layout manager
        recyclerView = rootView.findViewById(R.id.bedListView);
        adapter = new DiaryBedListAdapter();
        adapter.compactLayout = false;
        adapter.renderer = null;
        // The adapter shares this list rather than a copy; applyFilter changes its contents in
        // place.
        adapter.items = visibleBeds;
        adapter.controller = new DelegatingCallback(4, this);
        adapter.context = getActivity();
		adapter.renderer = activity.patientFormat;
        // The compact-layout setting read from the app settings replaces the false assigned above.
        adapter.compactLayout = QuareriaSettings.getInstance(activity.getApplicationContext()).duhTheme;

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        ViewUtils.setupRecyclerView(recyclerView);
        // The list's size can change as filters add or remove rows, so it is not declared fixed.
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);

        // Update views
        if (activity != null) {
            activity.setActionBarTitle(getString(R.string.tab_drawer_patients));
            // Sets the starting value; setShowAllPatients keeps it in sync afterwards.
            adapter.hidePatientInfo = activity.showAllPatients;
        }

        return rootView;
    }

    /** @see androidx.fragment.app.Fragment#onOptionsItemSelected(MenuItem) */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // Collects the ids of visible beds that are not yet mine and logs them. The service
            // call below takes only a boolean and applies to all beds.
            case R.id.action_selectbeds: // Assign all beds to mine
                EventRecorder.recordEvent(new AnalyticsEvent(1, 3));
                List<String> ids = new ArrayList<>();
                for (DomainItem domainItem : visibleBeds)
                    if (!domainItem.bed.assignedToMe)
                        ids.add(domainItem.bed.id);
                Logger2.verbose("g", String.format("selectAllBeds: not mine ids=%s", ids));
                if (activity != null)
                    activity.serviceHelper.service.changeMyBedStatusAll(true);
                break;

            case R.id.action_unselectbeds: {
                // Remove all beds from my collection
                EventRecorder.recordEvent(new AnalyticsEvent(2, 3));
                // Reuses the ids variable declared in the previous case, since all cases of a Java
                // switch share one scope.
                ids = new ArrayList<>();
                for (DomainItem domainItem : visibleBeds)
                    if (domainItem.bed.assignedToMe)
                        ids.add(domainItem.bed.id);
                Logger2.verbose("g", String.format("unSelectAllBeds: not mine ids=%s", ids));
                if (activity != null)
                    activity.serviceHelper.service.changeMyBedStatusAll(false);
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        // Returning true tells the framework the item was handled.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Compares the visible count with mineCount, which counts the whole ward, so exactly one
        // of the two actions is shown. For example, with the All filter, 10 beds and 3 mine,
        // select is shown; once all 10 are mine, unselect is shown instead.
        int nBeds = visibleBeds.size();
        Logger2.verbose("g", String.format(Locale.getDefault(), "onPrepareOptionsMenu: patients: %d, mypcount: %d, not monitored: %d",
                nBeds, mineCount, notMonitoredCount));
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.action_initbeds);
        // The init action is always hidden in this list.
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.action_selectbeds);
        menuItem.setVisible(nBeds != mineCount);
        menuItem = menu.findItem(R.id.action_unselectbeds);
        menuItem.setVisible(nBeds == mineCount);
    }

    /** @see PatientsBaseFragment#onServiceBound() */
    @Override
    public void onServiceBound() {
        super.onServiceBound();
        // Loads the first bed list once the service is available; the false argument is passed as
        // is.
        if (activity != null)
            replaceBeds(activity.serviceHelper.getDomainModule().buildDomainItems(false));
    }

    /** @see PatientsBaseFragment#onServiceUnbound() */
    @Override
    public void onServiceUnbound() {
        // Takes the renderer from the activity again and redraws the rows with it.
        adapter.renderer = activity.patientFormat;
        adapter.notifyDataSetChanged();
    }

    /**
     * Counts the bed as mine or as not monitored.
     * @param domainItem A DomainItem to be counted
     */
    public void countBed(DomainItem domainItem) {
        // Mine takes priority, so a bed assigned both to me and to others counts as mine only, and
        // no bed is counted twice.
        if (domainItem.bed.assignedToMe)
            mineCount++;
        else if (!domainItem.bed.assignedToOthers)
            notMonitoredCount++;
    }

    @Override
    public void refreshData() {
        Logger2.verbose("g", "onReloadDomain");
        // Same reload path as onServiceBound, but without the activity check.
        replaceBeds(activity.serviceHelper.getDomainModule().buildDomainItems(false));
    }

    @Override
    public void onListLoaded(ArrayList domainItems) {
        // runOnUiThread runs CallHandle at once if called on the main thread; otherwise it is
        // posted there.
        getActivity().runOnUiThread(new CallHandle(this, 1));
    }

    @Override
    public void onBedSelected(BedInfo bed) {
        getActivity().runOnUiThread(new CallHandle(this, 0));
    }

    @Override
    public void onClear() {
        Logger2.verbose("g", "onMyBedsUpdated: error=null");
        // Re-filters the beds already held, without asking the service for a new list.
        applyFilter();
        if (activity != null)
            activity.invalidateOptionsMenu();
    }

}
