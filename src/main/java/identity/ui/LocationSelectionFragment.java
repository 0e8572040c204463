/*
 * Screen for registering a person at a location and bed: two spinners pick a location and one of
 * its beds, and text fields take an identifier, filled by hardware or camera barcode scans, plus
 * extra name fields that an advanced menu item shows or hides. When the service binds it sends a
 * GetLocations request to the domain manager. The reply reaches onLocationReceived, which stores
 * the list and rebuilds the location spinner, then updateBedList rebuilds the bed spinner for
 * selectedLocationId. Each spinner is backed by a name list and a parallel id list whose index 0
 * is a placeholder, both handed to SpinnerItemListener.
 */
package identity.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.identity.IDModule;
import com.dorsaza.app.digistatmobile.scanner.ScannerSimpleActivity;
import com.dorsaza.app.digistatmobile.service.DGMService;

import app.archive.Logger2;
import app.backpress.MultiActionEditorListener;
import app.dgm.util.DgmDispatcher;
import app.device.DeviceUtils;
import app.error.ServerError;
import app.fennelia.ui.CallbackDispatcher;
import app.logging.LogFormat;
import app.prefs.AppPreferences;
import app.scanner.ScanCallback;
import app.ui.dispatch.Bed;
import app.ui.dispatch.Location;
import app.ui.dispatch.TaskDispatcher;
import app.util.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class LocationSelectionFragment extends BaseIdentityFragment {

    /**
     * Index of the placeholder entry in every spinner name list and of the matching empty id in
     * its id list.
     */
    public static final int INITIAL_POSITION = 0;


    /**
     * Scan results go into firstInputField; secondInputField and confirmInputField are the extra
     * fields that isInputValid requires while extraFieldsShown is true.
     */
    public EditText firstInputField = null;
    public EditText secondInputField = null;
    public EditText confirmInputField = null;
    public Spinner deviceSpinner = null;
    public Spinner locationSpinner = null;
    public Spinner bedSpinner = null;

    public String lastScanData = "";
    public TextView statusView;

    public String selectedName;
    /**
     * Id of the chosen location; updateBedList lists beds only while it is non-empty and equals
     * some location's id.
     */
    public String selectedLocationId;

    public Calendar calendar = null;
    /**
     * Raw list of Location objects; starts empty and is replaced only by an onLocationReceived
     * call with no error.
     */
    public ArrayList locations = new ArrayList();

    /**
     * Kept in step with the extra fields' visibility by setExtraFieldsVisible, even when no view
     * exists yet.
     */
    public boolean extraFieldsShown = false;


    public LocationSelectionFragment() {

    }

    /**
     * The request goes out as an XML message from the IDENTITY module to the DomainManager, and
     * the list comes back later through onLocationReceived. Without a module only a warning is
     * logged and no request is sent.
     */
    @Override
    public final void onServiceBound() {

        Logger2.verbose("d", "onServiceBound");

        // request the location list from the domain manager
        Logger2.verbose("IDActivity", "getLocations");
        IDModule module = activity.getModule();
        if (module != null) {
            ((DGMService) module.serviceHolder.holder)
                    .sendMessage("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>IDENTITY</SourceModule><DestinationModule>DomainManager</DestinationModule><Command>GetLocations_RQ</Command><Body /></MobileMessage>");
            return;
        }
        Logger2.warn("IDActivity", "getLocations: WARN: objModule is null!");
    }

    /**
     * Checks run in order: the extra fields (with a toast), then activity and spinner state
     * (silently). Reaching the end returns true whatever the spinner positions are, including the
     * placeholder at 0; the positions are only logged.
     */
    public final boolean isInputValid() {

        if (extraFieldsShown) {

            if (secondInputField.getText().toString().isEmpty() || confirmInputField.getText().toString().isEmpty()) {
                ToastUtils.showToast(getContext(), getString(R.string.error_no_last_name));
                return false;
            }
        }

        // A null activity passes this check and only a finishing one fails it, along with spinners
        // not yet created by onLocationReceived and updateBedList.
        if (((activity != null) && activity.isFinishing()) || (locationSpinner == null) || (bedSpinner == null)) {
            Logger2.verbose("d", "checkInputData: activity null or finishing or spinners not set yet");
            return false;
        }

        int selectedLocationIndex = locationSpinner.getSelectedItemPosition();
        int selectedBedIndex = bedSpinner.getSelectedItemPosition();

        Logger2.verbose("d", String.format("checkInputData: loc #%d, bed #%d", selectedLocationIndex, selectedBedIndex));

        return true;
    }

    /**
     * Rebuilds the bed spinner for the current selectedLocationId; does nothing until the fragment
     * has a view.
     */
    public final void updateBedList() {

        final View view = getView();

        if (view == null) {
            return;
        }

        bedSpinner = (Spinner) view.findViewById(R.id.sp_module_beds_id);
        common.ToastUtils.applySpinnerStyle(bedSpinner);

        // bed names of the selected location
        final ArrayList bedNameList = new ArrayList();
        // Only the first location whose id matches contributes beds; an unset or empty id leaves
        // just the placeholder.
        if (selectedLocationId != null && !selectedLocationId.isEmpty()) {
            for (Location location : (ArrayList<Location>) locations) {
                if (location.id.equals(selectedLocationId)) {
                    for (Bed bed : (ArrayList<Bed>) location.beds) {
                        bedNameList.add(bed.name);
                    }
                    break;
                }
            }
        }
        // The placeholder is inserted after the loop so it lands at index 0 and shifts every bed
        // name up by one.
        bedNameList.add(INITIAL_POSITION, getResources().getString(R.string.loc_no_bed_selected_text));

        // bed ids of the selected location
        final ArrayList bedIdList = new ArrayList();
        // Second pass over the same locations in the same order, so each id sits at the same index
        // as its name: beds L (id b1) and R (id b2) give names [placeholder, L, R] and ids ["",
        // b1, b2].
        if (selectedLocationId != null && !selectedLocationId.isEmpty()) {
            for (Location location : (ArrayList<Location>) locations) {
                if (location.id.equals(selectedLocationId)) {
                    for (Bed bed : (ArrayList<Bed>) location.beds) {
                        bedIdList.add(bed.id);
                    }
                    break;
                }
            }
        }
        bedIdList.add(INITIAL_POSITION, "");

        ArrayAdapter bed = new ArrayAdapter(activity, R.layout.simple_spinner_item, bedNameList);
        bed.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        bedSpinner.setAdapter(bed);
        // The last argument 1 sets this bed listener apart from the location listener, which is
        // created with 0.
        bedSpinner.setOnItemSelectedListener(new SpinnerItemListener(this, bedNameList, bedIdList, 1));
    }

    /**
     * Stores the flag before the view check, so isInputValid honours it even when called before
     * the view exists.
     */
    public final void setExtraFieldsVisible(boolean makeVisible) {

        extraFieldsShown = makeVisible;

        if (getView() == null) {
            return;
        }

        // The extra fields use INVISIBLE and keep their layout space, while the help text uses
        // GONE and collapses whenever the fields are shown.
        int visibility = extraFieldsShown ? View.VISIBLE : View.INVISIBLE;

        getView().findViewById(R.id.txt_add_cd_last_name_id).setVisibility(visibility);
        getView().findViewById(R.id.txt_add_cd_medid_id).setVisibility(visibility);
        getView().findViewById(R.id.txt_add_cd_mid_name_id).setVisibility(visibility);
        getView().findViewById(R.id.txt_add_cd_extra_title_id).setVisibility(visibility);

        getView().findViewById(R.id.dhm_scan_barcode_help_text_id).setVisibility(extraFieldsShown ? View.GONE : View.VISIBLE);
    }

    /**
     * On error the previous locations are kept, an empty list before the first success, and the
     * spinner is rebuilt from them.
     */
    @Override
    public final void onLocationReceived(ArrayList resultList, ServerError result) {

        Logger2.verbose("d", String.format("onLocationReceived: {%s} error=%s, items=%s", getClass().getSimpleName(), result, resultList));

        if (result == null) {
            locations = resultList;
        }

        final View view = getView();

        if (view != null) {

            locationSpinner = (Spinner) view.findViewById(R.id.sp_module_location_id);
            common.ToastUtils.applySpinnerStyle(locationSpinner);

            // names of the locations that have beds
            ArrayList locationNameList = new ArrayList();
            // Locations without beds are skipped in both passes, so positions still line up: X
            // with 2 beds, Y with none and Z with 1 give names [placeholder, X, Z] and ids ["",
            // idX, idZ].
            for (Location location : (ArrayList<Location>) locations) {
                if (location.beds.size() > 0) {
                    locationNameList.add(location.name);
                } else {
                    Logger2.verbose("d", "getLocationNameList: location '" + location + "' has no empty/free beds");
                }
            }
            locationNameList.add(INITIAL_POSITION, getResources().getString(R.string.location_not_selected_hint));

            // ids of the locations that have beds
            ArrayList locationIDList = new ArrayList();
            for (Location location : (ArrayList<Location>) locations) {
                if (location.beds.size() > 0) {
                    locationIDList.add(location.id);
                } else {
                    Logger2.verbose("d", "getLocationIDList: location '" + location + "' has no empty/free beds");
                }
            }
            locationIDList.add(INITIAL_POSITION, "");

            ArrayAdapter location = new ArrayAdapter(activity, R.layout.simple_spinner_item, locationNameList);
            location.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            locationSpinner.setAdapter(location);
            locationSpinner.setOnItemSelectedListener(new SpinnerItemListener(this, locationNameList, locationIDList, 0));
        }

        // Called even without a view, in which case updateBedList returns at once; otherwise the
        // bed spinner is rebuilt for selectedLocationId, which this method does not change.
        updateBedList();
    }

    /**
     * Inflates the form, sets the title, installs the hardware barcode receiver when possible,
     * wires the input fields and refreshes the toolbar menu.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger2.debug("d", "onCreateView");
        final View view = inflater.inflate(R.layout.cd_add_patient_fragment, container, false);

        // Any exception while reaching the service, such as a null service, is caught and logged
        // so view creation goes on.
        try {
            activity.serviceHelper.service.getClass();
        } catch (Exception e) {
            Locale.getDefault();
            LogFormat.logMessage("onCreateView: WARN: exception=", e.getMessage(), "d");
        }

        if (activity != null) {

            activity.setActionBarTitle(getString(R.string.ui_title_identity_register));

            // enable intent barcode scanning with this fragment as listener
            Logger2.info("IDActivity", "enableIntentBarcodeScanner: listener: ".concat(getClass().getSimpleName()));
            boolean result;
            // The receiver is installed only on a recognized scanner model or scanner device, and
            // only when none is registered yet, so an existing receiver is never replaced here.
            if (!DeviceUtils.isKnownScannerModel() && !DeviceUtils.isScannerDevice(activity.getApplicationContext())) {
                Logger2.warn("IDActivity", "enableIntentBarcodeScanner: WARN: device not supported!");
                result = false;
            } else if (activity.getBarcodeReceiver() == null) {
                activity.setBarcodeReceiver(new DgmDispatcher(new CallbackDispatcher(0, activity)));
                // This fragment is stored on the activity together with the new receiver; both are
                // set only in this branch.
                activity.addPatientFragment = this;
                result = true;
            } else {
                Logger2.warn("IDActivity", "enableIntentBarcodeScanner: WARN: already enabled!");
                result = false;
            }
            Logger2.debug("d", "onCreateView: enableIntentBarcodeScanner=" + result);

        } else {
            Locale.getDefault();
            Logger2.warn("d", "onCreateView: WARN: activity is null!");
        }

        // Both hints use the same two-argument format string, each with a different label.
        String strIDHintString = String.format(getString(R.string.info_hint_format_two), getString(R.string.ui_person_name));
        TextView txtIDField = (TextView) view.findViewById(R.id.et_cd_medid_id);
        txtIDField.setHint(strIDHintString);

        String strLastNameHintString = String.format(getString(R.string.info_hint_format_two), getString(R.string.patient_lastname_label));
        TextView txtLastNameField = (TextView) view.findViewById(R.id.et_cd_lastname_id);
        txtLastNameField.setHint(strLastNameHintString);

        firstInputField = view.findViewById(R.id.et_add_cd_medid_id);
        secondInputField = view.findViewById(R.id.et_add_cd_last_name_id);
        confirmInputField = view.findViewById(R.id.et_add_cd_mid_name_id);
        // Only confirmInputField gets an editor action listener here.
        confirmInputField.setOnEditorActionListener(new MultiActionEditorListener(2, this));

        // The TaskDispatcher's onLayoutReady is handed to runWhenReady together with the inflated
        // view.
        ToastUtils.runWhenReady(null, new TaskDispatcher(this, view, 14, false)::onLayoutReady, view);

        // force redraw for toolbar menu update
        AppCompatActivity compatActivity = (AppCompatActivity) this.activity;
        // Invalidating the menu makes the framework call onPrepareOptionsMenu again, which
        // rebuilds this screen's items.
        if (compatActivity != null) {
            compatActivity.invalidateOptionsMenu();
        }

        return view;
    }


    /**
     * Items are told apart by title: one matching the barcode search text, ignoring case, opens
     * the camera scanner; any other item, including the advanced one, toggles the extra fields.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        Logger2.verbose("d", String.format("onOptionsItemSelected: item=%s", item));

        String selectedItem = item.getTitle().toString();
        boolean result = selectedItem.equalsIgnoreCase(getString(R.string.ui_barcode_search));

        if (result) {
            Logger2.verbose("d", "onOptionsItemSelected::startScanner");

            // start the camera scanner with the configured barcode formats
            Logger2.verbose("d", "startScanner: SoftwareBarcode=" + AppPreferences.getInstance(getActivity()).isForceSoftwareBarcodeScan());
            String scannerTitle = getString(R.string.scanner_title);
            ArrayList barcodeFormats = AppPreferences.getInstance(getContext()).getDesiredBarcodeFormatList();
            ScanCallback scannerCallback = ScannerSimpleActivity.callback;
            Logger2.verbose("ScannerSimpleActivity", String.format("setBarcodeFormatsEnabled: %s", barcodeFormats));
            // The preferred formats are assigned to the scanner's static field before scanCode is
            // called.
            ScannerSimpleActivity.formats = barcodeFormats;
            ScannerSimpleActivity.scanCode(getActivity(), this, scannerTitle);
        } else {

            this.setExtraFieldsVisible(!extraFieldsShown);
            // The icon follows the new state: a cancel icon while the extra fields are shown, the
            // search icon otherwise.
            item.setIcon(extraFieldsShown ? R.drawable.ic_action_navigation_cancel  : R.drawable.ic_action_content_search);

            Drawable drawable = item.getIcon();
            if (drawable != null) {

                // mutate() gives this icon its own drawable state, so the color filter does not
                // tint other uses of the same resource.
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.dhm_action_fill_color), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // The superclass result is returned whichever branch ran.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {

        super.onPause();

        // force redraw for toolbar menu update
        AppCompatActivity compatActivity = (AppCompatActivity) this.activity;
        // Invalidated on pause too, so the menu is rebuilt once this fragment stops being active.
        if (compatActivity != null) {
            compatActivity.invalidateOptionsMenu();
        }

    }

    /**
     * The menu is cleared and rebuilt on every prepare, so items added in onCreateOptionsMenu do
     * not survive; the barcode search item is hidden on devices with a built-in scanner.
     */
    @Override
    public final void onPrepareOptionsMenu(Menu menu) {

        menu.clear();

        MenuItem item1 = menu.add(getString(R.string.ui_barcode_search));
        item1.setIcon(R.drawable.search_black);
        item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item1.setVisible(true);

        if (DeviceUtils.isScannerDevice(getContext())) {

            item1.setVisible(false);
        }

        MenuItem item2 = menu.add(getString(R.string.info_text_advanced));
        item2.setIcon(R.drawable.ic_action_content_search);
        item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item2.setVisible(true);

        Drawable drawable = item2.getIcon();
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(getResources().getColor(R.color.dhm_action_fill_color), PorterDuff.Mode.SRC_ATOP);
        }

        activity.tintMenuIcons(menu);
    }

    @Override
    public final void onScanResult(int method, String barcode, String format) {
        // super logs the scan first; the barcode then replaces the first field's text once the
        // view has been created.
        super.onScanResult(method, barcode, format);

        Logger2.debug("d", String.format("onScanResult: src=%d, data=%s", method, barcode));

        if (firstInputField != null) {

            firstInputField.setText(barcode);
        }
    }

    @Override
    public final void onScanCanceled() {

        super.onScanCanceled();

        Logger2.debug("d", "onScanCanceled");
    }

}
