/*
 * Lets the user find patients and shows a second tab of domain items that have beds. A patient can
 * be found by a typed code, by first or last name, by a camera or hardware barcode scan, or by an
 * NFC tag. Typed or scanned input goes through performSearch to the service, and the results come
 * back in onFilteredList, which fills patients and shows the search panel. When a resolve script
 * is configured, a scanned code is first sent through resolvePatientCode, and onMessage puts the
 * resolved value into codeField and searches. pendingCode and the static lastIdType carry scan
 * state between these callbacks. onServiceBound replays a pending barcode and then loads the
 * domain list.
 */
package app.mypatients;

import app.backpress.InsetsListener;

import app.collections.ViewUtils;

import app.vitalsigns.dataset.TabSelectionListener;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.events.AnalyticsEvent;
import app.analytics.recorder.EventRecorder;
import app.archive.Logger2;
import app.clicks.ClickDispatcher;
import app.callbacks3.UiCallback;
import app.device.DeviceUtils;
import app.diary.adapter.DiaryNoteListAdapter;
import app.error.ServerError;
import app.prefs.AppPreferences;
import app.scan.ScanSettingsFactory;
import app.util2.PermissionUtils;
import app.vitals.datasets.CallbackDispatcher;
import com.ralvenex.myco.barcodescanner.BarcodeScanner;
import com.ralvenex.myco.barcodescanner.ScanSettings;
import com.ralvenex.myco.barcodescanner.ScannerRequest;
import com.google.android.material.tabs.TabLayout;
import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity;
import com.dorsaza.app.digistatmobile.service.DGMService;

import core.BedInfo;
import core.DomainItem;
import barcode.BarcodeScannerLauncher;
import scanresult.BarcodeScannerResult;
import common.ToastUtils;
import scansource.IdSourceType;

import java.util.ArrayList;
import java.util.Locale;

public class PatientSearchFragment extends PatientsBaseFragment {

    /**
     * Static, so one value is shared by every instance of this fragment. The scan paths and
     * resolvePatientCode set it before any service reply, and onMessage and onServiceBound read it
     * to choose how a resolved or pending code is handled.
     */
    public static IdSourceType lastIdType = IdSourceType.UNKNOWN;

    /**
     * Backing list of domainAdapter, created in onCreateView. loadDomainItems and
     * refreshDomainList clear and refill this same list object rather than assigning a new one.
     */
    public ArrayList domainItems;
    public EditText firstNameField = null;
    public EditText lastNameField = null;
    public EditText codeField = null;
    // Stores the patient ID provided by HW barcode scanner, if available.
    public String pendingCode = "";

    public int selectedTab = 0;
    // Represents the currently selected tab of the two available: Search and Domain/Bed
    public TabLayout.Tab searchTab = null;
    public TabLayout.Tab domainTab = null;

    // Represents visual element that is displayed when "search bed editor domain", etc. tab is selected
    public View searchPanel = null;
    public View domainPanel = null;

    public View domainEmptyView = null;

    public RecyclerView patientsList = null;
    public RecyclerView domainList = null;

    // Stores the data of the patients displayed in the above view.
    public ArrayList patients;

    public DiaryNoteListAdapter patientsAdapter = null;
    public DiaryNoteListAdapter domainAdapter = null;

    /**
     * One final instance for the fragment's lifetime; initializeRecyclerViews adds it to the
     * patientsList of each newly inflated layout.
     */
    public final PageScrollListener scrollListener = new PageScrollListener(this);
    /**
     * Search page index; performSearch resets it to 0 and sends page * 20 as the offset, so a
     * fresh name search always starts at 0.
     */
    public int page = 0;

    // Indicates if last page of the list has been reached when scrolling down.
    public boolean endReached = false;

    // Indicates if a search query is in progress.
    public boolean loading = false;

    /**
     * Static helper that takes the fragment explicitly. domainEmptyView and domainItems are used
     * without null checks, so it must only run after onCreateView has set them. The empty view is
     * shown when the list has no items, for example size 0, and hidden for any size of 1 or more.
     */
    public static void showDomainTab(PatientSearchFragment fragment) {
        Logger2.verbose("l", "display_tab_domain");

        if (fragment.searchPanel != null)
            fragment.searchPanel.setVisibility(View.GONE);
        if (fragment.domainPanel != null)
            fragment.domainPanel.setVisibility(View.VISIBLE);

        fragment.domainEmptyView.setVisibility(fragment.domainItems.size() < 1 ? View.VISIBLE : View.GONE);
    }

    public final void showSearchTab() {
        Logger2.verbose("l", "display_tab_search");

        if (searchPanel != null)
            searchPanel.setVisibility(View.VISIBLE);
        if (domainPanel != null)
            domainPanel.setVisibility(View.GONE);
    }

    /**
     * Posts a UiUpdateRunnable with mode 0 before reloading the list. When this is called on the
     * main thread, the posted runnable runs only after this method returns, so it sees the rebuilt
     * list.
     */
    public final void loadDomainItems() {
        Logger2.verbose("l", String.format(Locale.getDefault(), "handle_initial_status: tab=%d", selectedTab));

        new Handler(Looper.getMainLooper()).post(new UiUpdateRunnable(this, 0));

        // Search for DomainItems with beds assigned
        if (activity != null && activity.serviceHelper != null && activity.serviceHelper.getDomainModule() != null) {
            DomainModule dm = activity.serviceHelper.getDomainModule();
            // The list is cleared before the empty check, so an empty result from buildDomainItems
            // leaves the tab empty instead of showing stale items.
            domainItems.clear();
            ArrayList dataList = dm.buildDomainItems(false);

            if (dataList.size() < 1) {
                Logger2.verbose("l", "handle_initial_status: WARN: No domain items");
                return;
            }

            for (Object o : dataList) {
                DomainItem item = (DomainItem) o;
                // Only items with a bed are kept here, unlike refreshDomainList, which keeps every
                // item.
                if (item.hasBed()) {
                    domainItems.add(item);
                }
            }
        }
    }

    /**
     * The received list is not used. The getDomainModule result is discarded, and the work is
     * handed to a UiUpdateRunnable with mode 1 on the UI thread.
     */
    @Override
    public final void onListLoaded(ArrayList list) {
        activity.serviceHelper.getDomainModule();
        getActivity().runOnUiThread(new UiUpdateRunnable(this, 1));
    }

    @Override
    public final void refreshData() {
        refreshDomainList();
    }

    /**
     * Only a true value has an effect: the user is told the feature is not available and the
     * screen is left through a back press. A false value is only logged.
     */
    @Override
    public final void setShowAllPatients(boolean anonymizeData) {
        ViewUtils.logFlag("onAnonymizeStatusChange: ", "l", anonymizeData);

        if (anonymizeData && activity != null) {
            ToastUtils.showToast(activity, getString(R.string.feature_not_available));
            activity.onBackPressed();
        }
    }

    /*
     * Refreshes the content of the bed list	(the one found under the Domain tab)
     */
    public final void refreshDomainList() {
        // Assumes serviceHelper is non-null whenever activity is. Every built item is copied,
        // including items without a bed, and the adapter is notified so the list redraws.
        BaseActivity bd = activity;

        if (bd != null) {
            DomainModule dm = bd.serviceHelper.getDomainModule();
            if (dm != null) {
                domainItems.clear();
                ArrayList dataList = dm.buildDomainItems(false);
                for (Object o : dataList) {
                    DomainItem item = (DomainItem) o;
                    domainItems.add(item);
                }
                domainAdapter.notifyDataSetChanged();
            }
        }
    }

    /* -------------------------------------------------------------------------
     * UI overridable callbacks ---------------------------------------------- */

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // super.onCreateView runs first, but the view it returns is ignored; this fragment
        // inflates and returns its own layout.
        Logger2.debug("l", String.format(Locale.getDefault(), "onCreateView: TabToDisplayOncreate #%d", selectedTab));

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_patient_search, container, false);

        // Read inside try because activity or serviceHelper may still be null here. Any exception
        // is logged and leaves serviceBound false, which skips the early domain load below.
        boolean serviceBound = false;
        try {
            serviceBound = activity.serviceHelper.serviceBound;
        } catch (Exception e) {
            ViewUtils.logWarning("onCreateView: WARN: exception=", e.getMessage(), "l");
        }

        if (activity != null)
            activity.setActionBarTitle(getString(R.string.menu_patients));

        // register listeners for pressing Enter of Enter/Done soft-key.
        lastNameField = (EditText) view.findViewById(R.id.last_name_field);
        firstNameField = (EditText) view.findViewById(R.id.first_name_field);
        // The last-name field gets listener mode 0 and the code field mode 1. The first-name field
        // gets no editor listener, so Enter there does not start a search.
        lastNameField.setOnEditorActionListener(new SearchEditorListener(this, 0));
        codeField = (EditText) view.findViewById(R.id.code_field);
        codeField.setOnEditorActionListener(new SearchEditorListener(this, 1));

        View searchButton = view.findViewById(R.id.search_button);
        if (searchButton != null)
            searchButton.setOnClickListener(new ClickDispatcher(24, this));

        // Fresh lists must exist before initializeRecyclerViews, because that method hands them to
        // the new adapters.
        patients = new ArrayList();
        domainItems = new ArrayList();

        // Order matters: initializeRecyclerViews builds the adapters over the lists above, and
        // setupOtherViews then looks up the panels and the empty view that the tab helpers use.
        setupTabBar(view);
        initializeRecyclerViews(view);
        setupOtherViews(view);

        // initializeRecyclerViews creates both adapters whenever both list views are found, and it
        // already loads the domain items when bound. So this branch only loads here when the list
        // views were missing and the adapters were never built.
        if (serviceBound) {	// Service has been bound already so we can initialize the rest of the views right away.
            if (patientsAdapter == null && domainAdapter == null) {
                loadDomainItems();
            }
        }

        return view;
    }

    private void setupOtherViews(View view) {
        Logger2.verbose("l", "setup_other_views");
        // Runs on every onCreateView, so the fields always point to the views of the current
        // layout.
        if (view != null) {
            searchPanel = view.findViewById(R.id.search_panel);
            domainPanel = view.findViewById(R.id.domain_panel);

            // Inset listeners are attached only on API level 35 and later; on older releases the
            // panels keep their default inset handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                ViewCompat.setOnApplyWindowInsetsListener(
                        domainPanel,
                        new InsetsListener(3)
                );
                ViewCompat.setOnApplyWindowInsetsListener(
                        searchPanel,
                        new InsetsListener(4)
                );
            }

            view.findViewById(R.id.dummy_search_panel);
            // Needed by showDomainTab, which toggles this view without a null check.
            domainEmptyView = view.findViewById(R.id.empty_domain_view);
        }
    }

    private void initializeRecyclerViews(View view) {
        // Adapters and the domain load are set up each time a new layout is created.
        if (view != null) {
            patientsList = (RecyclerView) view.findViewById(R.id.list_patients);
            domainList = (RecyclerView) view.findViewById(R.id.list_domain);

            // If either list is missing, nothing is rebuilt and the adapter fields keep whatever
            // they held before.
            if (patientsList == null || domainList == null) {
                Logger2.verbose("l", "initialize_recycler_views: FATAL ERROR! Views are null!");
            } else {
                // Search list view
                patientsAdapter = new DiaryNoteListAdapter(patients);
                // activity is dereferenced without a null check here, so this branch requires the
                // fragment to be attached.
                patientsAdapter.textRenderer = activity.patientFormat;
                patientsAdapter.onItemClickListener = new CallbackDispatcher(4, this);

                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                layoutManager.setAutoMeasureEnabled(true);
                // Only the search list gets the scroll listener that drives paging; the domain
                // list is not paged.
                patientsList.addOnScrollListener(scrollListener);
                patientsList.setLayoutManager(layoutManager);
                ViewUtils.setupRecyclerView(patientsList);
                patientsList.setHasFixedSize(false);

                patientsList.setAdapter(patientsAdapter);

                // Domain list view
                domainAdapter = new DiaryNoteListAdapter(domainItems);
                domainAdapter.textRenderer = activity.patientFormat;
                domainAdapter.onItemClickListener = new CallbackDispatcher(4, this);

                LinearLayoutManager domainLayoutManager = new LinearLayoutManager(getActivity());
                domainLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                domainLayoutManager.setAutoMeasureEnabled(true);
                domainList.setLayoutManager(domainLayoutManager);
                ViewUtils.setupRecyclerView(domainList);
                domainList.setHasFixedSize(false);

                domainList.setAdapter(domainAdapter);

                // When the service is not yet bound, the domain load is deferred to
                // onServiceBound, which calls loadDomainItems.
                if (activity != null && activity.serviceHelper.serviceBound) {
                    loadDomainItems();
                }
            }
        }
    }

    private void setupTabBar(View view) {
        Logger2.verbose("l", "setup_tabbar");
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.search_domain_tab);

        if (tabLayout == null) {
            Logger2.warn("l", "setup_tabbar: WARN: View not found!");
            return;
        }

        // Tab positions are fixed: index 0 is the search tab and index 1 is the domain tab. If the
        // layout has no tab bar, the tab fields keep their previous values.
        tabLayout.setOnTabSelectedListener(new TabSelectionListener(17, this));

        searchTab = tabLayout.getTabAt(0);
        domainTab = tabLayout.getTabAt(1);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The scan entry is matched by its title, because onPrepareOptionsMenu adds it with no
        // item id.
        if (item.getTitle().toString().equalsIgnoreCase(getString(R.string.scan_code))) {

            // The camera permission is checked before every scan path, including the hardware and
            // scanner-request ones. Without it the item is consumed with a toast only.
            if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
            	ToastUtils.showToast(((MyPatientsActivity)getActivity()), getString(R.string.permission_camera_not_granted));
                return true;
            }

            // Order of scan paths: an Sh4 product device that is not a scanner device uses
            // BarcodeScanner, then forced software scan, then the Sh1 ScannerRequest, and finally
            // the software launcher. For example, an Sh4 device that is not a scanner device
            // builds ScanSettings from the preferred formats and delivers the result to UiCallback
            // mode 6.
            if (DeviceUtils.isSh4ProductDevice() && !DeviceUtils.isScannerDevice(this.activity)) {
                BarcodeScanner scanner = new BarcodeScanner(this.activity);
                ArrayList desiredFormats = AppPreferences.getInstance(this.getContext()).getDesiredBarcodeFormatList();

                ScanSettings scanSettings = ScanSettingsFactory.buildScanSettings(new ScanSettings.Builder(), desiredFormats);
                scanner.scan(scanSettings, new UiCallback(6, this));
                return true;
            }

            if (AppPreferences.getInstance(getActivity()).isForceSoftwareBarcodeScan()) {
                scanFromFragment();
                return true;
            }

            if (DeviceUtils.isSh1()) {
                try {
                    ScannerRequest scannerRequest = new ScannerRequest();
                    scannerRequest.start(getActivity(), new ScannerCallback(this));
                    return true;
                } catch (Exception e) {
                    ToastUtils.showToast(activity, getString(R.string.error_scanner_not_available));
                    return true;
                }
            }

            scanFromFragment();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Adds the Scan option to the menu; it is hidden on dedicated scanner devices.
    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps repeated prepare calls from adding the scan item more than once,
        // and it also removes any items added earlier.
        menu.clear();

        MenuItem menuEntryItem = menu.add(getString(R.string.scan_code));
        menuEntryItem.setIcon(R.drawable.ic_menu_barcode);
        menuEntryItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuEntryItem.setVisible(true);

        boolean isScanner = DeviceUtils.isScannerDevice(getContext());
        if (isScanner)
            menuEntryItem.setVisible(false);

        ((MyPatientsActivity)getActivity()).tintMenuIcons(menu);
    }

    /* -------------------------------------------------------------------------
     * App-specific methods --------------------------------------------------- */

    /**
     * Creates and sends a patient search query to dgmService with current parameters if
     * app is not in Anonymized mode.
     */
    public final void performSearch() {
        Logger2.verbose("l", "performSearch");

        if (activity == null) {
            Logger2.warn("l", "performSearch: WARN: activity is null!");
            return;
        }

        // The analytics event is recorded before the anonymized check, so blocked searches are
        // counted too.
        EventRecorder.recordEvent(new AnalyticsEvent());

        ViewUtils.logFlag("performSearch: mustAnonymize=", "l", activity.serviceHelper.service.isAnonymized());

        if (activity.serviceHelper.service.isAnonymized()) { // Checks the Anonymized mode status of the service.
        	
        	ToastUtils.showToast(((MyPatientsActivity)activity), getString(R.string.feature_not_available));
            return;
        }

        // Resetting loading makes onFilteredList replace the list instead of appending to it.
        page = 0;
        endReached = false;
        loading = false;

        // A non-empty code wins over the names. Names are searched when at least one is non-empty;
        // for example, code empty, last name "X" and first name empty calls searchPatient(0, "X",
        // ""). When all three are empty, only a toast is shown.
        if (!codeField.getText().toString().isEmpty())
            activity.serviceHelper.service.searchPatient(codeField.getText().toString());
        else if (!lastNameField.getText().toString().isEmpty() || !firstNameField.getText().toString().isEmpty()) {
            DGMService service = activity.serviceHelper.service;
            service.searchPatient(page * 20, lastNameField.getText().toString(), firstNameField.getText().toString());
        } else {
            Logger2.warn("l", "performSearch: WARN: empty string supplyed!");
                    
            ToastUtils.showToast(((MyPatientsActivity)activity), getString(R.string.error_empty_search_query));
                    
        }
        // Runs on every branch that passes the checks above, including the empty-query toast.
        activity.hideKeyboard();
    }

    /**
     * code must be non-null. lastIdType is set before the request so that onMessage can handle the
     * reply by source. The enum ordinal is sent, so the service depends on the declaration order
     * of IdSourceType.
     */
    public final void resolvePatientCode(String code, IdSourceType idType) {
        Logger2.verbose("l", "resolvePatientCode: data=" + code + ", idType=" + idType);

        if (activity == null) {
            Logger2.warn("l", "resolvePatientCode: WARN: activity is null!");
            return;
        }

        if (!code.isEmpty()) {
            lastIdType = idType;
            activity.serviceHelper.service.resolvePatientCode(idType.ordinal(), code);
        } else {
            Logger2.warn("l", "resolvePatientCode: WARN: tag data null or empty");
        }
    }

    public final void scanFromFragment() {
        Logger2.verbose("l", "scanFromFragment");

        BarcodeScannerLauncher bsl = new BarcodeScannerLauncher(getActivity());
        bsl.fragment = this;

        // Format preferences are read as a string only to test for emptiness. The list is passed
        // when the string is non-empty, and null is passed otherwise.
        String desiredBtFormats = AppPreferences.getInstance(getContext()).getDesiredBarcodeFormats();
        lastIdType = IdSourceType.Barcode;
        if (desiredBtFormats != null && !desiredBtFormats.isEmpty())
            bsl.desiredFormats = AppPreferences.getInstance(getContext()).getDesiredBarcodeFormatList();
        else
            bsl.desiredFormats = null;

        bsl.initiateScan();
    }

    /* -------------------------------------------------------------------------
     * Event handlers --------------------------------------------------------- */

    @Override
    public final void onFilteredList(ArrayList sl, ServerError err) {
        // loading distinguishes a paged append, where it is true, from a fresh search, where it is
        // false and the old results are replaced.
        Logger2.verbose("l", String.format(Locale.getDefault(), "onPatientSearchResult: error=%s, loading=%b", err, loading));

        if (!loading) {
            patients.clear();
        } else {
            loading = false;
            
            // A short page marks the end; for example, 12 results on a page of 20 set endReached.
            if (sl.size() < 20)
                endReached = true;

        }

        if (err == null) {
            for (int i = 0; i < sl.size(); i++) {
                DomainItem patient = (DomainItem) sl.get(i);
                patients.add(patient);
            }

            // Search returned no patients. Display a message.
            if (patients.isEmpty()) {            	
                ToastUtils.showToast(((MyPatientsActivity)activity), getString(R.string.warning_no_patient_found));
                
            }
        } else {
            ToastUtils.showToast(((MyPatientsActivity)activity), err.formatMessage());
        }

        patientsAdapter.notifyDataSetChanged();
        // Results always switch the view to the search panel, even when the domain tab was
        // showing.
        showSearchTab();
    }



    @Override
    public final void onMessage(String data, ServerError err) {
        // Reply to resolvePatientCode; the handling depends on the source recorded before the
        // request was sent.
        IdSourceType sourceReq = lastIdType;

        Logger2.verbose("l", String.format("onResolvePatientCode: error=%s, sourceReq=%s, code=%s",
                err, sourceReq, data));

        if (err == null) {
            // For a barcode, the resolved code replaces the names so that performSearch takes the
            // code branch.
            if (lastIdType == IdSourceType.Barcode) {
                this.pendingCode = data;

                codeField.setText(data);
                lastNameField.setText("");
                firstNameField.setText("");

                performSearch();
            } else if (lastIdType == IdSourceType.NFC) {
                // The names are not cleared here; onNFCTag has already cleared them before
                // resolving.
                codeField.setText(data);
                performSearch();

            } else {
                Logger2.warn("l", "onResolvePatientCode: WARN: sourceReq not handled: " + lastIdType);
            }
        } else {
            ToastUtils.showToast(this.getActivity(), err.formatMessage());
        }
    }

    @Override
    public final void onBedSelected(BedInfo bed) {
        refreshDomainList();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.verbose("l", String.format(Locale.getDefault(), "onActivityResult: requestCode=%d, resultCode=%d, data=%s", requestCode, resultCode, data));

        // A null result means the activity result did not come from the barcode launcher, and it
        // is ignored.
        BarcodeScannerResult result = BarcodeScannerLauncher.parseActivityResult(requestCode, resultCode, data);

        if (result != null) {
            lastIdType = IdSourceType.Barcode;

            if (result.logTag == null) {
                ToastUtils.showToast(((MyPatientsActivity)activity), getString(R.string.error_scanning_barcode));
                
            } else
                this.pendingCode = result.logTag;
        }
    }

    public final void onHWIBarcodeScan(String result) {
        Logger2.verbose("l", "onHWIBarcodeScan: result=" + result);
        boolean isValid = false;
        // Steps through the input by code point. It is valid when at least one character is not
        // whitespace, so a string of only spaces and tabs is ignored, while " A1 " is accepted and
        // kept untrimmed.
        for (int i = 0, len = result.length(); i < len; i += Character.charCount(Character.codePointAt(result, i))) {
            if (!Character.isWhitespace(Character.codePointAt(result, i))) {
                isValid = true;
                break;
            }
        }
        if (!isValid)
            return;

        this.pendingCode = result;
        lastIdType = IdSourceType.Barcode;

        boolean hasBarcodeScript = AppPreferences.getInstance(getContext()).hasBarcodeSearchPatientScript();
        ViewUtils.logFlag("onHWIBarcodeScan: hasBarcodeScript=", "l", hasBarcodeScript);
        // With a barcode script, the code goes through the service resolver and onMessage searches
        // later. Otherwise, it is searched as a code right away.
        if (hasBarcodeScript) {
            resolvePatientCode(pendingCode, lastIdType);
        } else {
            codeField.setText(this.pendingCode);
            lastNameField.setText("");
            firstNameField.setText("");

            performSearch();
        }

        // Cleared so that a later onServiceBound does not replay this scan.
        this.pendingCode = "";
    }

    public final void onNFCTag(String data) {
        // The script is read straight from the preferences holder under the key
        // "NfcSearchPatientScript". An empty default counts as no script.
        String script = ((SharedPreferences) AppPreferences.getInstance(getContext()).holder).getString("NfcSearchPatientScript", "");
        // if the NFC search script exists, it's used instead of setting the code in the code field.
        boolean hasScript = script != null && !script.isEmpty();

        Logger2.verbose("l", "onNFCTag: hasScript=" + hasScript + ", data=" + data);

        this.pendingCode = data;
        lastNameField.setText("");
        firstNameField.setText("");

        if (hasScript) {
            // The code field is emptied when resolving, and onMessage fills it with the resolved
            // value.
            codeField.setText("");
            resolvePatientCode(pendingCode, IdSourceType.NFC);

        } else {
            codeField.setText(this.pendingCode);
            performSearch();
        }
    }


    @Override
    public final void onServiceBound() {
        super.onServiceBound();

        Logger2.verbose("l", "onServiceBound");

        // Only a barcode pending code is replayed; a pending code of any other source is dropped
        // by the reset below without a search.
        if (pendingCode != null && !pendingCode.isEmpty()) {
            if (lastIdType == IdSourceType.Barcode) {
                boolean hasBarcodeScript = AppPreferences.getInstance(getContext()).hasBarcodeSearchPatientScript();
                ViewUtils.logFlag("onServiceBound: hasBarcodeScript=", "l", hasBarcodeScript);
                if (hasBarcodeScript) {
                    resolvePatientCode(pendingCode, lastIdType);
                } else {
                    codeField.setText(pendingCode);
                    performSearch();
                }
            }
            pendingCode = "";
        }
        // Runs on every bind, so the domain list is rebuilt even when no code was pending.
        loadDomainItems();
    }

    @Override
    public final void onServiceUnbound() {
        // Both adapters and activity must already exist here. The adapters take the activity's
        // current patientFormat and redraw with it.
        domainAdapter.textRenderer = activity.patientFormat;
        domainAdapter.notifyDataSetChanged();
        patientsAdapter.textRenderer = activity.patientFormat;
        patientsAdapter.notifyDataSetChanged();
    }
}
