/*
 * Drives the patient search screen: text or scanned-code queries go to the service, results arrive
 * in onFilteredList and fill patientResults, and a second tab lists domain items built from the
 * domain module. Paging state (pageIndex, loading, endReached) is shared with
 * PatientListScrollListener, which requests later pages of 20, while performSearch always restarts
 * at page 0. onCreateView builds the lists and adapters. onServiceBound runs a pending scanned
 * search and then loads the domain items.
 */
package identity.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.events.AnalyticsEvent;
import app.analytics.recorder.EventRecorder;
import app.archive.Logger2;
import app.clicks.ClickDispatcher;
import app.collections.ViewUtils;
import app.diary.adapter.DiaryNoteListAdapter;
import app.error.ErrorInfo;
import app.error.ServerError;
import com.google.zxing.integration.android.IntentResult;
import app.fennelia.ui.DispatchListener;
import app.vitals.row.CallbackDispatcher;
import app.vitalsigns.dataset.TabSelectionListener;
import core.BedInfo;
import core.DomainItem;
import core.PatientData;

import com.google.android.material.tabs.TabLayout;
import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import com.google.zxing.integration.android.IntentIntegrator;
import barcode.BarcodeScannerLauncher;
import util.ToastUtils;

public class PatientSearchFragment extends BaseIdentityFragment {
    public static final int TAB_INDEX_SEARCH = 0;
    public EditText surnameField = null;
    public EditText nameField = null;
    public EditText idField = null;
    /**
     * Set by a successful scan; a non-empty value makes the next onServiceBound run a search,
     * after which it is cleared.
     */
    public String scannedCode = "";
    /**
     * Backs patientAdapter; a fresh search replaces its contents, while a page fetch appends to
     * them.
     */
    public ArrayList patientResults;
    /**
     * Backs domainAdapter; refilled by loadInitialDomainItems and refreshDomainItems.
     */
    public ArrayList domainResults;
    /**
     * Zero-based page number; the request offset is pageIndex * 20.
     */
    public int pageIndex = 0;
    /**
     * Set once a response brings fewer than 20 items; it stops further page fetches until
     * performSearch resets it.
     */
    public boolean endReached = false;
    /**
     * True only while a page fetch started by the scroll listener is pending; it tells
     * onFilteredList to append rather than replace.
     */
    public boolean loading = false;
    public DiaryNoteListAdapter patientAdapter = null;
    public DiaryNoteListAdapter domainAdapter = null;
    public View searchPanel = null;
    public View resultsPanel = null;
    public View hintView = null;
    public RecyclerView patientRecycler = null;
    public RecyclerView domainRecycler = null;
    public TabLayout.Tab searchTab = null;
    public TabLayout.Tab domainTab = null;
    public final PatientListScrollListener scrollListener = new PatientListScrollListener(this);

    @Override
    public final void onListLoaded(ArrayList arrayList) {
        this.activity.serviceHelper.getDomainModule();
        // The UI work is handed to an IdentityUpdateRunnable on the UI thread.
        getActivity().runOnUiThread(new IdentityUpdateRunnable(this, 1));
    }

    @Override
    public final void onRefresh() {
    }

    @Override
    public final void onServiceBound() {
        Logger2.verbose("B", "onServiceBound");
        // A code stored by onActivityResult before the service was bound is searched now, once;
        // clearing it keeps later binds from repeating the search.
        String code = this.scannedCode;
        if (code != null && !code.isEmpty()) {
            performSearch();
            this.scannedCode = "";
        }
        loadInitialDomainItems();
    }

    @Override
    public final void onError(ServerError serverError) {
    }

    @Override
    public final void onBedSelected(BedInfo bedInfo) {
        refreshDomainItems();
    }

    public final void showSearchPanel() {
        Logger2.verbose("B", "display_tab_search");
        View view = this.searchPanel;
        if (view != null) {
            // 0 is View.VISIBLE: the search panel is shown and the results panel is hidden.
            view.setVisibility(0);
        }
        View view2 = this.resultsPanel;
        if (view2 != null) {
            view2.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onBedPatientSelected(BedInfo bedInfo, PatientData patientData) {
    }

    @Override
    public final void onFilteredList(ArrayList arrayList, ServerError serverError) {
        Locale.getDefault();
        boolean isLoading = this.loading;
        Logger2.verbose("B", "onPatientSearchResult: error=" + serverError + ", loading=" + isLoading);
        // A response arriving with loading false is a fresh search and replaces the list. With
        // loading true it is a page fetch, so the flag is cleared and the new items are appended.
        if (!this.loading) {
            this.patientResults.clear();
        } else {
            this.loading = false;
            if (arrayList.size() < 20) {
                this.endReached = true;
            }
        }
        if (serverError == null) {
            // Fewer than 20 items marks the last page; for example, 13 results set endReached, and
            // the scroll listener stops asking for more.
            if (arrayList.size() < 20) {
                this.endReached = true;
            }
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                DomainItem domainItem = (DomainItem) it.next();
                this.patientResults.add(domainItem);
            }
            // The not-found toast checks the whole list, so an empty later page after earlier
            // results shows no toast.
            if (this.patientResults.isEmpty()) {
                IDActivity iDActivity = this.activity;
                String string = getString(R.string.patient_not_found);
                ToastUtils.showToast(iDActivity, string);
            }
        } else {
            // On error the list keeps what it had, or stays empty if this was a fresh search, and
            // the server's formatted message is shown.
            IDActivity iDActivity2 = this.activity;
            String formatMessage = serverError.formatMessage();
            ToastUtils.showToast(iDActivity2, formatMessage);
        }
        // The adapter is refreshed in every case; the search panel is shown only while the search
        // tab is selected.
        this.patientAdapter.notifyDataSetChanged();
        TabLayout.Tab tab = this.searchTab;
        if (tab == null || !tab.isSelected()) {
            return;
        }
        showSearchPanel();
    }

    public final void loadInitialDomainItems() {
        int mode = 0;
        Logger2.verbose("B", String.format(Locale.getDefault(), "handle_initial_status: tab=%d", 0));
        // The update runnable is posted to the main looper before any check, so it runs even when
        // the domain module is unavailable.
        new Handler(Looper.getMainLooper()).post(new IdentityUpdateRunnable(this, mode));
        BaseActivity baseActivity = this.activity;
        // Returns without touching domainResults if the activity, its service helper or the domain
        // module is missing.
        if (baseActivity == null || this.activity.serviceHelper == null || baseActivity.serviceHelper.getDomainModule() == null) {
            return;
        }
        DomainModule domainModule = this.activity.serviceHelper.getDomainModule();
        ArrayList arrayList = this.domainResults;
        arrayList.clear();
        ArrayList buildDomainItems = domainModule.buildDomainItems(false);
        // An empty build leaves domainResults cleared.
        if (buildDomainItems.size() < 1) {
            Logger2.verbose("B", "handle_initial_status: WARN: No domain items");
            return;
        }
        Iterator it = buildDomainItems.iterator();
        while (it.hasNext()) {
            DomainItem domainItem = (DomainItem) it.next();
            // Only items with a bed are kept, unlike refreshDomainItems, which keeps all items;
            // this method does not notify domainAdapter.
            if (domainItem.hasBed()) {
                arrayList.add(domainItem);
            }
        }
    }

    @Override
    public final void onAssignmentChanged(BedInfo bedInfo, BedInfo bedInfo2, PatientData patientData, ErrorInfo errorInfo) {
    }

    @Override
    public final void onBedPatientChanged(BedInfo bedInfo, PatientData patientData, ErrorInfo errorInfo) {
    }

    public final void performSearch() {
        Logger2.verbose("B", "performSearch");
        if (this.activity == null) {
            Logger2.warn("B", "performSearch: WARN: activity is null!");
            return;
        }
        EventRecorder.recordEvent(new AnalyticsEvent());
        ViewUtils.logVerbose("performSearch: mustAnonymize=", "B", this.activity.serviceHelper.service.isAnonymized());
        // While the service reports anonymized mode, searching is refused with a toast and the
        // paging state is left unchanged.
        if (this.activity.serviceHelper.service.isAnonymized()) {
            IDActivity iDActivity = this.activity;
            String string = getString(R.string.error_cannot_perform_action_while_system_is_locked);
            ToastUtils.showToast(iDActivity, string);
            return;
        }
        // Every search restarts paging: page 0, more pages allowed, and loading false, so the
        // response replaces the list.
        this.pageIndex = 0;
        this.endReached = false;
        this.loading = false;
        // A non-empty ID field takes precedence and the name fields are ignored. Otherwise at
        // least one of surname and name must be given, and the paged name search starts at offset
        // 0.
        if (!this.idField.getText().toString().isEmpty()) {
            this.activity.serviceHelper.service.searchPatient(this.idField.getText().toString());
        } else if (this.nameField.getText().toString().isEmpty() && this.surnameField.getText().toString().isEmpty()) {
            Logger2.warn("B", "performSearch: WARN: empty string supplyed!");
            IDActivity iDActivity2 = this.activity;
            String string2 = getString(R.string.patientID_number);
            ToastUtils.showToast(iDActivity2, string2);
        } else {
            this.nameField.getText().toString();
            this.surnameField.getText().toString();
            this.activity.serviceHelper.service.searchPatient(this.pageIndex * 20, this.surnameField.getText().toString(), this.nameField.getText().toString());
        }
        // The keyboard is hidden after each of the three branches, including the empty-input
        // toast.
        this.activity.hideKeyboard();
    }

    @Override
    public final void onClear() {
    }

    public final void refreshDomainItems() {
        BaseActivity baseActivity = this.activity;
        if (baseActivity != null) {
            DomainModule domainModule = baseActivity.serviceHelper.getDomainModule();
            if (domainModule != null) {
                ArrayList arrayList = this.domainResults;
                arrayList.clear();
                // Adds every built item, with no bed filter, and then refreshes the domain
                // adapter.
                Iterator it = domainModule.buildDomainItems(false).iterator();
                while (it.hasNext()) {
                    DomainItem domainItem = (DomainItem) it.next();
                    arrayList.add(domainItem);
                }
                this.domainAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onRefreshData() {
        refreshDomainItems();
    }

    /**
     * Re-runs the current search when the search tab exists, and redraws the domain list when the
     * domain tab exists.
     */
    public final void onStatusChanged(String status) {
        if (this.searchTab != null) {
            performSearch();
        }
        if (this.domainTab != null) {
            this.domainAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onMessage(String message, ServerError serverError) {
    }

    @Override
    public final void onFlagChanged(boolean flag, ServerError serverError) {
    }

    @Override
    public final void onPatientSelected(PatientData patientData) {
    }

    public final void onInitialized() {
    }

    @Override
    public final void onResult(ServerError serverError) {
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for requests that are not the scanner's, so other
        // results are ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String code = scanResult.getContents();
            // A scanner result without contents shows the support toast and leaves the fields as
            // they were.
            if (code == null) {
                IDActivity iDActivity = this.activity;
                String string = getString(R.string.contact_technical_support);
                ToastUtils.showToast(iDActivity, string);
                return;
            }
            // The code goes into the ID field and the name fields are cleared, so the next
            // performSearch searches by ID; storing scannedCode lets onServiceBound run that
            // search.
            this.scannedCode = code;
            this.idField.setText(code);
            this.nameField.setText("");
            this.surnameField.setText("");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Logger2.debug("B", String.format(Locale.getDefault(), "onCreateView: TabToDisplayOncreate #%d", 0));
        View inflate = layoutInflater.inflate(R.layout.layout_patient_search, viewGroup, false);
        boolean bound = false;
        // Reading the bound flag goes through the activity; if that throws, as it does with no
        // activity attached, a warning is logged and bound stays false.
        try {
            bound = this.activity.serviceHelper.serviceBound;
        } catch (Exception exception) {
            Locale.getDefault();
            ViewUtils.logWarning("onCreateView: WARN: exception=", exception.getMessage(), "B");
        }
        BaseActivity baseActivity = this.activity;
        if (baseActivity != null) {
            baseActivity.setActionBarTitle(getString(R.string.search_patient));
        }
        this.nameField = (EditText) inflate.findViewById(R.id.edit_patientFirstName);
        this.surnameField = (EditText) inflate.findViewById(R.id.edit_patientLastName);
        // Editor actions on the name and ID fields are handled by SearchSubmitListener.
        this.nameField.setOnEditorActionListener(new SearchSubmitListener(this, 0));
        EditText editText = (EditText) inflate.findViewById(R.id.edit_patientID);
        this.idField = editText;
        editText.setOnEditorActionListener(new SearchSubmitListener(this, 1));

        //scan barcode
        View buttonScan = inflate.findViewById(R.id.button_barcode);
        if (buttonScan != null) {
            buttonScan.setOnClickListener(new ClickDispatcher(16, this));
        }

        // The result lists are created on every view creation, before the adapters below wrap
        // them.
        this.patientResults = new ArrayList();
        this.domainResults = new ArrayList();
        Logger2.verbose("B", "setup_tabbar");
        TabLayout tabLayout = (TabLayout) inflate.findViewById(R.id.tabs_layout);
        if (tabLayout == null) {
            Logger2.warn("B", "setup_tabbar: WARN: View not found!");
        } else {
            tabLayout.setOnTabSelectedListener(new TabSelectionListener(7, this));
            // Tab 0 is the search tab and tab 1 the domain tab; onFilteredList and onStatusChanged
            // check these references.
            this.searchTab = tabLayout.getTabAt(0);
            this.domainTab = tabLayout.getTabAt(1);

        }
        // The recyclers and adapters are set up only while patientRecycler is still null, so a
        // later onCreateView keeps the first setup.
        if (this.patientRecycler == null) {
            this.patientRecycler = (RecyclerView) inflate.findViewById(R.id.list_patients);
            this.domainRecycler = (RecyclerView) inflate.findViewById(R.id.list_domains);
            if (this.patientRecycler == null || this.domainRecycler == null) {
                Logger2.verbose("B", "initialize_recycler_views: FATAL ERROR! Views are null!");
            } else {
                DiaryNoteListAdapter diaryNoteListAdapter = new DiaryNoteListAdapter(this.patientResults);
                this.patientAdapter = diaryNoteListAdapter;
                if (this.activity != null) {
                    diaryNoteListAdapter.textRenderer = this.activity.patientFormat;
                }
                diaryNoteListAdapter.onItemClickListener = new DispatchListener(22, this);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
                linearLayoutManager.setAutoMeasureEnabled(true);
                // Only the patient list gets the scroll listener; paging applies to search results
                // alone.
                this.patientRecycler.addOnScrollListener(this.scrollListener);
                this.patientRecycler.setLayoutManager(linearLayoutManager);
                ViewUtils.setupRecyclerView(this.patientRecycler);
                this.patientRecycler.setHasFixedSize(false);
                this.patientRecycler.setAdapter(this.patientAdapter);
                DiaryNoteListAdapter diaryNoteListAdapter2 = new DiaryNoteListAdapter(this.domainResults);
                this.domainAdapter = diaryNoteListAdapter2;
                if (this.activity != null) {
                    diaryNoteListAdapter2.textRenderer = this.activity.patientFormat;
                }
                diaryNoteListAdapter2.onItemClickListener = new CallbackDispatcher(22, this);
                LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(getActivity());
                linearLayoutManager2.setOrientation(RecyclerView.VERTICAL);
                linearLayoutManager2.setAutoMeasureEnabled(true);
                this.domainRecycler.setLayoutManager(linearLayoutManager2);
                ViewUtils.setupRecyclerView(this.domainRecycler);
                this.domainRecycler.setHasFixedSize(false);
                this.domainRecycler.setAdapter(this.domainAdapter);
                BaseActivity baseActivity2 = this.activity;
                // If the service is already bound, the domain items are loaded now; otherwise
                // onServiceBound loads them later.
                if (baseActivity2 != null && baseActivity2.serviceHelper.serviceBound) {
                    loadInitialDomainItems();
                }
            }
        }
        Logger2.verbose("B", "setup_other_views");
        // The panels are looked up only once, like the recyclers.
        if (this.searchPanel == null) {
            this.searchPanel = inflate.findViewById(R.id.panel_search);
            this.resultsPanel = inflate.findViewById(R.id.panel_results);
            inflate.findViewById(R.id.panel_domain);
            this.hintView = inflate.findViewById(R.id.panel_hint);
        }
        // This load runs only when the service is bound and neither adapter has been created.
        if (bound && this.patientAdapter == null && this.domainAdapter == null) {
            loadInitialDomainItems();
        }
        return inflate;
    }

    @Override
    public final void onSaved(ServerError serverError) {
    }

    @Override
    public final void onLoaded(ServerError serverError) {
    }

    /**
     * Opens the camera barcode scanner; its answer comes back through onActivityResult.
     */
    public final void startScan() {
        BarcodeScannerLauncher launcher = new BarcodeScannerLauncher(getActivity());
        launcher.fragment = this;
        launcher.initiateScan();
    }
}
