/*
 * Shows the voice-note module's patient list in a RecyclerView, with a second tab that narrows it
 * to patients that have unheard notes. Binding, resume, refresh and the message callbacks all end
 * in showPatients. showPatients rebuilds allPatients from the module's list, optionally grouped
 * under header rows, and derives visiblePatients from the tab state. It then updates the alarm bar
 * and the tab counter and swaps the empty view for the list. onCreateView must run before the
 * other methods, because it creates the lists, the adapter and the views they use.
 */
package app.voice;

import app.collections.ViewUtils;

import app.vitalsigns.dataset.TabSelectionListener;

import app.access.PatientFilter;
import app.archive.Logger2;
import app.dispatch.CommandDispatcher;
import app.recording.list.NoteAdapter;
import app.util.MultiHandler;
import app.voice.model.NoteItem;
import core.BedInfo;
import core.SimpleDomainItem;
import com.google.android.material.tabs.TabLayout.Tab;
import tags.TagSet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.voice.VNActivity;
import com.dorsaza.app.digistatmobile.modules.voice.VNModule;

import java.util.ArrayList;

public class PatientsFragment extends VoiceNoteFragment {
    /**
     * Position of the first tab; the unheard tab is looked up at INITIAL_INDEX + 1.
     */
    public static final int INITIAL_INDEX = 0;

    public Tab unheardTab = null;

    public TabLayout tabLayout = null;

    public View emptyView = null;

    public RecyclerView recyclerView = null;

    public NoteAdapter patientsAdapter = null;

    public LinearLayoutManager layoutManager = null;

    /**
     * Every row built by the last showPatients, header rows included; onMessageDeleted and
     * onServiceBound scan it.
     */
    public ArrayList allPatients = null;
    
    /**
     * The rows actually shown; this same instance is the adapter's items list, so it is cleared
     * and refilled in place, never replaced.
     */
    public ArrayList visiblePatients = null;

    public final MultiHandler groupBuilder = new MultiHandler(1);

    /**
     * The note is not inserted row by row; the whole list is rebuilt from the module so counts and
     * sections reflect it.
     */
    @Override
    public final void onMessageAdded(NoteItem item) {
        refreshPatientsList();

        patientsAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onComplete() {
        refreshPatientsList();
    }

    /**
     * For each row whose patient id equals the note's patient id, a tag is removed only if one of
     * that row's tags has text equal to the note id, ignoring case; the list is then rebuilt.
     */
    @Override
    public final void onMessageDeleted(NoteItem item) {
        for (Object o : allPatients) {
            TagSet patient = (TagSet) o;

            if (patient.getPatientId().equals(item.patientId)) {
                String id = item.id;

                boolean removeNote = false;
                for (Object tag : patient.tags) {
                    notes.NoteItem message = (notes.NoteItem) tag;

                    if (message.text.equalsIgnoreCase(id)) {
                        removeNote = true;
                        break;
                    }
                }

                // The scan only decides; removeTag is then called once with the note id exactly as
                // given.
                if (removeNote) patient.removeTag(item.id);
            }
        }

        refreshPatientsList();

        patientsAdapter.notifyDataSetChanged();
    }

    /**
     * The flag becomes the adapter's restricted mode, and every row is redrawn with it.
     */
    @Override
    public final void notifyCurrentItem(boolean value) {
        super.notifyCurrentItem(value);

        patientsAdapter.restrictedMode = value;

        patientsAdapter.notifyDataSetChanged();
    }

    @Override
    public final void showCurrentItemDialog() {
        super.showCurrentItemDialog();

        // The adapter gets the activity's patient format so rows are redrawn with it.
        patientsAdapter.downloadHandler = activity.patientFormat;

        patientsAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onServiceBound() {
        super.onServiceBound();
        Logger2.verbose("j", "onServiceBound");

        VNModule voiceModule = activity.voiceModule;

        // On binding the list is loaded straight from the module, without the bound and null
        // checks that refreshPatientsList performs.
        showPatients(voiceModule.getVNPatientsList());

        // One row with a non-empty summary is enough to switch to the unheard tab.
        for (Object o : allPatients) {
            TagSet item = (TagSet) o;

            if (!item.summary.isEmpty()) {
                unheardTab.select();
                break;
            }
        }
    }

    @Override
    public final void refresh() {
        refreshPatientsList();
    }

    /**
     * Shows the empty view first and only calls showPatients, which swaps it back, when the
     * activity exists, the service is bound and the module is non-null; otherwise the list stays
     * hidden and a warning is logged.
     */
    public final void refreshPatientsList() {
        Logger2.verbose("j", "refreshPatientsList");

        emptyView.setVisibility(View.VISIBLE);

        recyclerView.setVisibility(View.INVISIBLE);

        VNActivity vnActivity = activity;

        if ((vnActivity != null) && vnActivity.serviceHelper.serviceBound) {
            patientsAdapter.restrictedMode = vnActivity.anonymized;

            VNModule voiceModule = vnActivity.voiceModule;

            if (voiceModule != null) {
                showPatients(voiceModule.getVNPatientsList());
            } else {
                Logger2.warn("j", "refreshPatientsList: WARN: app module is null");
            }
        } else {
            Logger2.warn("j", "refreshPatientsList: WARN: service not bound");
        }
    }

    /**
     * When the my-patients option is on, items is replaced by a grouped list: a header row from
     * the assigned_to_me string and the assigned patients, then groups chosen by the filter
     * ordinal (2 not assigned, 3 no bed, 4 both, any other none). Header rows are TagSets wrapping
     * a SimpleDomainItem.
     */
    @SuppressWarnings("ConditionCoveredByFurtherCondition")
    public final void showPatients(ArrayList items) {
        int unheardCounter = 0;

        if (activity.getMyPatientOptionStatus().isEnabled()) {
            ArrayList filteredItems = new ArrayList();

            // With the unheard tab selected, a group header is added only if a scratch copy of
            // that group, put in temp, holds a patient with at least one tag; otherwise the header
            // follows the has-check alone.
            boolean addSections = unheardTab.isSelected();

            ArrayList temp = new ArrayList();

            filteredItems.clear();

            // The assigned-to-me header is always added in this mode, even when no patient is
            // assigned.
            filteredItems.add(new TagSet(new SimpleDomainItem(getString(R.string.assigned_to_me))));

            if (MultiHandler.hasAssignedToMe(items)) {
                MultiHandler.filterAssignedToMe(items, filteredItems);
            }

            PatientFilter filter = ((PatientFilter) activity.getMyPatientsMode().getTarget());

            switch (filter.ordinal()) {
            case 2:
                if (MultiHandler.hasUnassigned(items)) {
                    if (addSections) {
                        temp.clear();

                        MultiHandler.filterUnassigned(items, temp);

                        if (hasEntries(temp)) {
                            filteredItems.add(new TagSet(new SimpleDomainItem(getString(R.string.not_assigned_to_me))));
                        }
                    } else {
                        filteredItems.add(new TagSet(new SimpleDomainItem(getString(R.string.not_assigned_to_me))));
                    }

                    MultiHandler.filterUnassigned(items, filteredItems);
                }

                break;

            case 3:
                if (MultiHandler.hasDisconnected(items)) {
                    if (addSections) {
                        temp.clear();

                    MultiHandler.filterDisconnected(items, temp);

                        if (hasEntries(temp)) {
                            filteredItems.add(new TagSet(new SimpleDomainItem(getString(R.string.no_bed_patients))));
                        }
                    } else {
                        filteredItems.add(new TagSet(new SimpleDomainItem(getString(R.string.no_bed_patients))));
                    }

                    MultiHandler.filterDisconnected(items, filteredItems);
                }

                break;

            case 4:
                if (MultiHandler.hasUnassigned(items)) {
                    if (addSections) {
                        temp.clear();

                        MultiHandler.filterUnassigned(items, temp);

                        if (hasEntries(temp)) {
                            filteredItems.add(new TagSet(new SimpleDomainItem(getString(R.string.not_assigned_to_me))));
                        }
                    } else {
                        filteredItems.add(new TagSet(new SimpleDomainItem(getString(R.string.not_assigned_to_me))));
                    }

                    MultiHandler.filterUnassigned(items, filteredItems);
                }

                if (MultiHandler.hasDisconnected(items)) {
                    if (addSections) {
                        temp.clear();

                        MultiHandler.filterDisconnected(items, temp);

                        if (hasEntries(temp)) {
                            filteredItems.add(new TagSet(new SimpleDomainItem(getString(R.string.no_bed_patients))));
                        }
                    } else {
                        filteredItems.add(new TagSet(new SimpleDomainItem(getString(R.string.no_bed_patients))));
                    }

                    MultiHandler.filterDisconnected(items, filteredItems);
                }

                break;
            }

            // From here items refers to the grouped list; the caller's list is left as it was.
            items = filteredItems;
        }

        allPatients.clear();

        visiblePatients.clear();

        // Every row with a non-empty summary counts as unheard; for summaries "a", "" and "b" the
        // counter ends at 2.
        for (int i = 0; i < items.size(); i++) {
            TagSet item = (TagSet) items.get(i);

            if (!item.summary.isEmpty()) {
                unheardCounter++;
            }

            allPatients.add((TagSet) items.get(i));
        }

        for (Object o : allPatients) {
            TagSet item = (TagSet) o;

            // In the unheard tab, a row shows only if some row is unheard and it either has a
            // summary or wraps a SimpleDomainItem, as the headers built above do; with a counter
            // of 0 the tab shows an empty list.
            if (unheardTab.isSelected()) {
                if ((unheardCounter != 0) && (!item.summary.isEmpty() || (item.item instanceof SimpleDomainItem))) {
                    visiblePatients.add(item);
                }
            } else {
                visiblePatients.add(item);
            }
        }

        RecyclerView.Adapter adapter = patientsAdapter;
        if (adapter != null) adapter.notifyDataSetChanged();

        // The alarm bar follows the counter: on for any unheard row, off at zero.
        if (unheardCounter > 0) {
            activity.turnOnAlarmBar();
        } else {
            activity.turnOffAlarmBar();
        }

        updateAlarmCounterTabLabel(tabLayout, unheardTab, unheardCounter);

        allPatients.size();

        // The list replaces the empty view even when it has no rows.
        emptyView.setVisibility(View.INVISIBLE);

        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * An error only redraws the current rows; the lists are not rebuilt.
     */
    @Override
    public final void onError(String locationName) {
        RecyclerView.Adapter adapter = patientsAdapter;
        
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public final void updateTabBadge() {
        unheardTab.select();
    }

    @Override
    public final void onModuleLoaded(BedInfo bedInfo) {
        RecyclerView.Adapter adapter = patientsAdapter;
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Builds the views and the adapter; the adapter's items field is set to visiblePatients, so
     * the in-place edits in showPatients show after each notify.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug("j", "onCreateView");

        View view = inflater.inflate(R.layout.voice_notes_fragment, container, false);

        View contentHeader = view.findViewById(R.id.voice_content_header);

        contentHeader.setVisibility(View.GONE);

        TextView patientInfo = view.findViewById(R.id.voice_patient_info);

        patientInfo.setText(HtmlCompat.fromHtml("", HtmlCompat.FROM_HTML_MODE_LEGACY));

        tabLayout = view.findViewById(R.id.voice_notes_tabs);

        tabLayout.addOnTabSelectedListener(new TabSelectionListener(6, this));

        tabLayout.getTabAt(INITIAL_INDEX);

        // The unheard tab is read at the second position; the selection listener registered above
        // is already attached.
        unheardTab = tabLayout.getTabAt(INITIAL_INDEX + 1);

        recyclerView = view.findViewById(R.id.voice_patient_recycler);
        
        emptyView = view.findViewById(R.id.voice_empty_list);

        visiblePatients = new ArrayList();

        allPatients = new ArrayList();

        patientsAdapter = new NoteAdapter();

        patientsAdapter.downloadHandler = null;

        patientsAdapter.items = visiblePatients;

        patientsAdapter.clickListener = new CommandDispatcher(20, this);

        patientsAdapter.activity = getActivity();

        // This reads the inherited activity field; from the next line on, activity is a local
        // FragmentActivity that shadows it.
        patientsAdapter.downloadHandler = activity.patientFormat;

        FragmentActivity activity = getActivity();

        layoutManager = new LinearLayoutManager(activity);

	    layoutManager.setOrientation(RecyclerView.VERTICAL);

	    layoutManager.setAutoMeasureEnabled(true);

        recyclerView.setLayoutManager(layoutManager);
        ViewUtils.setupRecyclerView(recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(patientsAdapter);

	    // Until the first showPatients, only the empty view is visible.
	    emptyView.setVisibility(View.VISIBLE);

        recyclerView.setVisibility(View.INVISIBLE);

        return view;
    }

    /**
     * Behaves like onServiceBound when bound, and also applies the anonymized flag; activity and
     * its voiceModule must be non-null here, as neither is checked.
     */
    @Override
    public final void onResume() {
        super.onResume();
        Logger2.verbose("j", "onResume");
        
        VNActivity vnActivity = activity;

        if (vnActivity.serviceHelper.serviceBound) {
            patientsAdapter.restrictedMode = vnActivity.anonymized;

            VNModule voiceModule = vnActivity.voiceModule;

            showPatients(voiceModule.getVNPatientsList());
            
            for (Object o : allPatients) {
                TagSet item = (TagSet) o;

                if (!item.summary.isEmpty()) {
                    unheardTab.select();
                    break;
                }
            }
        } else {
            Logger2.warn("j", "refreshPatientsList: WARN: service not bound");
        }
    }

    /**
     * True as soon as one TagSet in the list has at least one tag; an empty list gives false,
     * which suppresses a section header.
     */
    public static boolean hasEntries(ArrayList temp) {
        for (Object o : temp) {
            TagSet patient = (TagSet) o;

            if (patient.tags.size() > 0) return true;
        }

        return false;
    }
}
