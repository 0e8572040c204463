/*
 * Runs the device step of a patient attach or detach flow. It gets a device code from a scan or
 * from the host's current device, sends XML requests to the identity manager through the module's
 * service, and draws the replies that arrive through the overridden callbacks. onCreateView either
 * starts the scanner or queries a code it already has, and onDeviceReceived passes the device to
 * displayDeviceInfo. In most cases that leads to startMonitoring, which wires the parameter list
 * and sends MonitorStart_RQ. Later parameter replies refill the shared parameterList.
 * lastScanCode, awaitedDevice and ignoreResult carry state between these callbacks, and attach or
 * detach confirmations only appear when the reply matches awaitedDevice.
 */
package identity.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.app.digistatmobile.service.DGMService;

import app.carousel.TaskRunnable;
import app.collections.ViewUtils;
import app.clicks.DispatchingCallback;
import app.media.DriverInfo;
import app.dataset.Tools;
import app.dataset.details.CallbackHolder;
import app.ui.dispatch.DeviceInfo;
import app.ui.dispatch.PatientRecord;
import app.ui.dispatch.TaskDispatcher;
import core.BedInfo;
import core.PatientData;
import app.dgm.util.DgmDispatcher;
import identity.CaptureMethod;
import app.identity.AttachState;
import app.identity.BarcodeScannerManager;
import app.error.ServerError;
import app.error.ErrorInfo;
import scan.ScanMode;
import app.util.ToastUtils;
import resource.ResourceInfo;
import app.archive.Logger2;
import helpers.LogHelper;
import app.prefs.AppPreferences;
import app.version3.DeviceType;
import app.fennelia.ui.CallbackDispatcher;
import app.common.CallbackHandler;
import gs1.Gs1Data;
import app.list.ParamAdapter;
import app.modules2.ModuleBase;
import app.ui.util2.FileUtils;
import settings.QuareriaSettings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class DeviceIdentityFragment extends BaseIdentityFragment {
    /**
     * Passed as the action id of the infusion button's listener in onCreateView; the secondary
     * button uses 1.
     */
    public static final int NO_VALUE = 0;

    public View leftActionView = null, mainActionView = null, thirdActionView = null;
    public TextView statusText = null, titleText = null, subtitleText = null, lastSeenText = null;
    /**
     * Held in seconds: it is multiplied by 1000 before it is shown and is parsed from the alias of
     * the first shown parameter, so an alias of "60" becomes 60000 ms.
     */
    public Long lastAcquisitionTime = null;
    public Button infusionButton = null;
    public TextView infoText = null, infoLabel = null;
    public Button secondaryButton = null;
    /**
     * Set from a scan result or from the host's current device, sent by queryDevice, and cleared
     * at the end of onDeviceReceived and when a scan is canceled.
     */
    public String lastScanCode = null;
    /**
     * The device shown after the last successful onDeviceReceived. Attach and detach replies show
     * a confirmation only when their code equals this device's code, and it is then set to null so
     * a repeated reply shows nothing.
     */
    public DeviceInfo awaitedDevice = null;

    public ParamAdapter parameterAdapter = null;
    /**
     * The adapter gets this same list as its items, so it is cleared and refilled in place rather
     * than replaced; a new list would not reach the adapter.
     */
    public final ArrayList parameterList = new ArrayList<>();
    public RecyclerView parameterRecycler = null;
    public PatientRecord deviceSelection;

    /**
     * Only the first successful acquisition is stored; its primary object is the adapter filter
     * and the device used to format every later update.
     */
    public TaskDispatcher acquisitionResult = null;
    /**
     * While true, attach and detach replies show no confirmation; onCreateView and
     * onDeviceReceived set it back to false.
     */
    public boolean ignoreResult = false;
    public View rootView;
    /**
     * When the device has no picture, chooses between an enlarged, white-tinted icon and the plain
     * icon resource.
     */
    public boolean useScaledPlaceholder = true;
    public boolean minimalUi = false;
    /**
     * Created on the main looper by startMonitoring and set to null by dismiss, so a non-null
     * value means a monitor callback may be pending.
     */
    public Handler monitorHandler = null;

    public final TaskRunnable monitorRunnable = new TaskRunnable(5, this);

    @Override
    public final void onRequestSearchWnd() {
        super.onRequestSearchWnd();
        Logger2.verbose("h", "onRequestSearchWnd");

        IDActivity host = activity;
        if (host != null) {
            Logger2.debug("IDActivity", "startSearchDeviceFragment");
            host.resetFragments();
            FragmentManager fragmentManager = host.getSupportFragmentManager();
            host.setSearchDeviceFragment(new EventRowHolder());
            try {
                fragmentManager.beginTransaction().replace(R.id.id_activity_content, host.getSearchDeviceFragment(), "IDSearchDeviceFragment").addToBackStack(null).commitAllowingStateLoss();
            } catch (IllegalStateException stateException) {
                // Repeats the same replace with a new transaction; if this throws too, the
                // exception propagates.
                fragmentManager.beginTransaction().replace(R.id.id_activity_content, host.getSearchDeviceFragment(), "IDSearchDeviceFragment").addToBackStack(null).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public final void onServiceBound() {
        ViewUtils.logJoined("onServiceBound: lastScanCode=", lastScanCode, ", mbolMycoScan=false", "h");
        // Sends the resolve request again once the service is available; queryDevice only logs
        // when no code has been stored yet.
        queryDevice(lastScanCode);
    }
    @Override
    public final void onDeviceAcquisitionUpdate(TaskDispatcher acquisition, ServerError error){
        // The reply must carry a DriverInfo as primary and an ArrayList of parameters as
        // secondary; other types end in a ClassCastException.
        DriverInfo device = (DriverInfo) acquisition.primary;
        ArrayList parameters = (ArrayList) acquisition.secondary;

        Logger2.verbose("h", String.format("onDeviceAcquisitionUpdate: error=%s, device=%s, parameters=%s", error, device, parameters));

        if (parameterRecycler != null) {
            if (error == null) {
                // Only the first successful update sets the filter; later updates keep it, so
                // their rows are formatted against the first device object.
                if (acquisitionResult == null) {
                    acquisitionResult = acquisition;
                    ParamAdapter adapter = (ParamAdapter) parameterRecycler.getAdapter();
                    adapter.filter = (DriverInfo) acquisitionResult.primary;
                }

                // Hides the loading label set by startMonitoring as soon as any successful update
                // arrives, even an empty one.
                if (statusText.getVisibility() == View.VISIBLE){
                    statusText.setVisibility(View.GONE);
                }

                if (parameters.isEmpty()) {
                    Logger2.verbose("h", "onDeviceAcquisitionUpdate: no data!");
                } else {
                    // Without a module the formats are not available, so the method returns before
                    // the list or the last-seen text is touched.
                    if(activity.getModule() == null){
                        Logger2.warn("h", "onDeviceAcquisitionUpdate: WARN: module is null!");
                        return;
                    }
                    ArrayList<app.ui.dispatch.BedInfo> shownParameters = new ArrayList<>();

                    // Keeps only the parameters for which the module's formats build a non-empty
                    // status text; of three parameters where one formats to "" or null, two are
                    // shown.
                    for (Object parameter : parameters) {
                        app.ui.dispatch.BedInfo param = (app.ui.dispatch.BedInfo) parameter;
                        String formatted = activity.getModule().getFormats().buildStatusText((DriverInfo) acquisitionResult.primary, param);
                        if (formatted != null && !formatted.isEmpty())
                            shownParameters.add(param);
                    }

                    // When nothing can be shown, the previous rows stay and only the last-seen
                    // time from an earlier update is shown; if no update has set it yet, nothing
                    // changes.
                    if (shownParameters.isEmpty()) {
                        if (lastAcquisitionTime != null) {
                            final Date date = new Date(lastAcquisitionTime * 1000L);
                            String time = formatRelativeTime(date.getTime());
                            lastSeenText.setText(String.format(getString(R.string.patient_profile_dialog_last_seen_message), time));
                            lastSeenText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        //populate ui
                        parameterList.clear();
                        // Refills the shared list and then notifies the adapter, so the recycler
                        // redraws every row from the new contents.
                        parameterList.addAll(shownParameters);
                        if (parameterRecycler.getAdapter() != null) {
                            parameterRecycler.getAdapter().notifyDataSetChanged();
                        }
                        if (lastSeenText.getVisibility() == View.VISIBLE) {
                            lastSeenText.setVisibility(View.GONE);
                        }
                        // The first shown parameter's alias must be a whole number of seconds; a
                        // non-numeric alias throws a NumberFormatException from this callback.
                        lastAcquisitionTime = Long.parseLong(shownParameters.get(0).alias);
                    }

                }
            } else {
                Logger2.warn("h", "onDeviceAcquisitionUpdate: failed! error=" + error);
            }
        } else {
            Logger2.warn("h", "onDeviceAcquisitionUpdate: WARN: recycler view is null");
        }
    }

    @Override
    public final void onDeviceDetached(DeviceInfo mbolPass, ServerError error) {
        super.onDeviceDetached(mbolPass, error);
        // In the detach flow only the reply for the awaited device gives a confirmation; any
        // exception here, such as a null code, is swallowed. Outside both flows the host goes back
        // to its mode screen, and in the attach flow nothing happens.
        if (getFlowState() == AttachState.DETACHING) {
                try {
                    if (awaitedDevice != null && awaitedDevice.code.equals(mbolPass.code) && !ignoreResult) {
                        awaitedDevice = null;
                        BaseActivity host = activity;
                        if (host != null) {
                            host.connectionHelper.showMessage(getString(R.string.ID_DEVICE_DETACHED_MESSAGE), new CallbackHolder(21, host));
                        }
                    }
                }catch (Exception e){}
        } else {
            if(getFlowState() != AttachState.ATTACHING){
                activity.startModeFragment();
            }
        }
    }

    /**
     * Starts a barcode or NFC scan, depending on the host's capture method, with this fragment
     * receiving the results.
     */
    public final void startDataAcquisition() {
        Logger2.verbose("h", "_handle_data_acquisition");
        String sourceText = getString((activity.getDeviceCodeType() == CaptureMethod.BARCODE) ? R.string.ID_DEVICE_BARCODE_LABEL : R.string.ID_DEVICE_NFC_LABEL);
        // The preferred barcode formats and the NFC schema (default "examplevendor") come from
        // stored preferences and are passed straight to the scanner.
        String barcodeDesiredFormats = AppPreferences.getInstance(getContext()).getDesiredBarcodeFormats();
        BarcodeScannerManager scannerManager = BarcodeScannerManager.getInstance(getContext());
        // The scanner holds the activity only through a weak reference, so a scan in progress does
        // not keep a finished activity in memory.
        scannerManager.activityRef = new WeakReference<>(activity);
        BarcodeScannerManager bm = BarcodeScannerManager.instance;
        bm.listener = this;
        bm.extraActionListener = this;
        bm.requestCode = 2131493127;
        bm.start_Scanner(activity.getDeviceCodeType(), sourceText, activity.getCacheSettings().prefs.getString("DeviceNFCSchema", "examplevendor"), barcodeDesiredFormats);
    }

    @Override
    public final void onResolveDeviceBarcode(String resolvedCode, ServerError error){
        Logger2.verbose("h", "onResolveDeviceBarcode: flow=" + getFlowState());
        if (error != null) {
            IDActivity host = activity;
            String errText = error.formatMessage();
            ToastUtils.showToast(host, errText);
            activity.getOnBackPressedDispatcher().onBackPressed();
        } else {
            DGMService service = (DGMService) activity.getModule().serviceHolder.holder;
            // Flag 2 is Base64.NO_WRAP, so the ID is one line. The Base64 alphabet has no '%', so
            // String.format below can fill the three placeholders without changing the ID.
            // getBytes uses the platform default charset.
            String encodedDeviceCode = Base64.encodeToString(resolvedCode.getBytes(), 2);
            String buff = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<MobileMessage>" +
                    "<SourceModule>%s</SourceModule>" +
                    "<DestinationModule>%s</DestinationModule>" +
                    "<Command>%s</Command>" +
                    "<Body>";
            buff += "<ID><![CDATA[" + (encodedDeviceCode == null ? "" : encodedDeviceCode) + "]]></ID>";
            buff += "</Body>" +
                    "</MobileMessage>";

            String messageString = String.format(buff, "IDENTITY", "IdentityManager", "GetDevice_RQ");
            service.sendMessageAsync(messageString);
        }
    }

    /**
     * Needs a created view, because every lookup goes through getView(). With null input it shows
     * empty placeholders and returns before the note section.
     */
    public final void displayDeviceInfo(DeviceInfo dataPass) {
        Logger2.verbose("h", "displayDeviceInfo: flow=" + getFlowState());
        TextView titleText = (TextView) getView().findViewById(R.id.id_device_name),
                subtitleText = (TextView) getView().findViewById(R.id.id_device_id);
        ImageView pictureView = (ImageView) getView().findViewById(R.id.id_device_image);
        pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if(dataPass != null){
            // A non-zero flag means the device has a picture: a cached file under a name built
            // from the device id is shown, or else a download is started into the same path so a
            // later call finds the file.
            if(dataPass.flag != 0){
                String filePath = FileUtils.createPhotoFileName(getContext(), getString(R.string.resource_version_device_image_type), dataPass.getDvcId());
                File file = new File(filePath);
                final boolean success = file.exists();
                if (success) {
                    pictureView.setImageURI(Uri.parse(filePath));
                }
                else {
                    final String imageName = dataPass.getDeviceKey();
                    String path = FileUtils.createPhotoFileName(getContext(), getString(R.string.resource_version_device_image_type), dataPass.getDvcId());
                    // The dispatcher gets pictureView so the downloaded image can be set there;
                    // the request holds the device key, the extension string, the target path (in
                    // the size field) and the tag string shown.
                    final DgmDispatcher callback = new DgmDispatcher(this, pictureView, 17, false);
                    ResourceInfo resource = new ResourceInfo(0);
                    resource.name = imageName;
                    resource.version = "jpg";
                    resource.size = path;
                    resource.md5 = "DEVICEPICTURE";
                    activity.serviceHelper.service.alarmFilterHolder.downloadFileResource(resource, callback);
                }

                pictureView.setVisibility(View.VISIBLE);
            } else if (useScaledPlaceholder) {
                // The icon must be a BitmapDrawable for the cast below. It is scaled by 1.5, so a
                // 48 by 48 bitmap becomes 72 by 72, tinted white, and shown with CENTER so the
                // view does not fit it back down.
                Drawable drawable = ContextCompat.getDrawable(rootView.getContext(), Tools.getIconRes(Tools.parseType(dataPass.sourceId), true));
                Objects.requireNonNull(drawable);
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                double scaleFactor = 1.5;//scale factor of 1.5 (i.e., 50% larger)
                int width = (int) (bitmap.getWidth() * scaleFactor);
                int height = (int) (bitmap.getHeight() * scaleFactor);
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                drawable = new BitmapDrawable(getResources() , bitmap);

                drawable.setTint(Color.WHITE);
                pictureView.setScaleType(ImageView.ScaleType.CENTER);
                pictureView.setImageDrawable(drawable);
            } else {
                pictureView.setImageResource(Tools.getIconRes(Tools.parseType(dataPass.sourceId), true));
            }
        }
        if(dataPass == null){
            titleText.setText(getString(R.string.generic_empty_value));
            subtitleText.setText(getString(R.string.generic_empty_value));
            return;
        }else{
            titleText.setText(dataPass.getName());
            subtitleText.setText(dataPass.getSerial());

            // In the attach flow a device that already has a patient cannot be attached. The label
            // says whether that patient is the selected one, using extra and extraId as name and
            // surname, and the action views are removed.
            if(getFlowState() == AttachState.ATTACHING && dataPass.hasPatientId()){
                String patientID = dataPass.patientId;
                if(deviceSelection != null && deviceSelection.patient.id.equals(patientID)){
                    statusText.setText(getContext().getString(R.string.id_device_attached_message));
                    statusText.setVisibility(View.VISIBLE);
                }else{
                    String patientName = dataPass.extra == null ? "" : dataPass.extra, patientSurname = dataPass.extraId == null ? "" : dataPass.extraId;
                    String info = String.format(getContext().getString(R.string.id_device_attached_to_another_patient_message), patientName, patientSurname);
                    statusText.setText(info);
                    statusText.setVisibility(View.VISIBLE);
                }
                removeUnusedViews();
            }else{
                // A device can only be detached when it has a patient. Without one, a message
                // replaces the actions; with one, the patient header is shown and monitoring
                // starts.
                if(getFlowState() == AttachState.DETACHING){
                    //device should be connected to a patient to be detached
                    if(!dataPass.hasPatientId()){
                        statusText.setText(getString(R.string.id_device_detached_message));
                        statusText.setVisibility(View.VISIBLE);
                        removeUnusedViews();
                    }else{
                        showDeviceLabel(dataPass.extra, dataPass.extraId);
                        startMonitoring(dataPass);
                    }
                }else{
                    // Any flow other than those two goes straight to monitoring.
                    startMonitoring(dataPass);
                }
            }

        }
        IDActivity host = activity;
        // When the host shows its own note, the note is shown only if it holds a non-whitespace
        // code point. The loop steps by whole code points, so " a" shows the note and "  \n" hides
        // it.
        if (host.showNote) {
            String note = host.note;
            if(note != null){
                for (int codePoint, i = 0, length = note.length(); i < length; i += Character.charCount(codePoint)) {
                    codePoint = note.codePointAt(i);
                    if (!Character.isWhitespace(codePoint)) {
                        infoText.setText(activity.note);
                        infoText.setVisibility(View.VISIBLE);//set textinfo visible
                        infoLabel.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }
            infoText.setVisibility(View.GONE);//get rid of note
            infoLabel.setVisibility(View.GONE);
        } else {
            // Otherwise the device's own notes are shown, with a null note shown as empty text.
            if(dataPass.hasNotes()){
                String note = dataPass.notes == null ? "" : dataPass.notes;
                infoText.setText(note);
                infoText.setVisibility(View.VISIBLE);
                infoLabel.setVisibility(View.VISIBLE);
            }else{
                infoText.setVisibility(View.GONE);
                infoLabel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onIDOptDeviceFormatStringChange(String deviceID){
        super.onIDOptDeviceFormatStringChange(deviceID);
        Logger2.verbose("h", "onIDOptDeviceFormatStringChange");
        if (null != parameterRecycler && null != parameterRecycler.getAdapter()){
            parameterRecycler.getAdapter().notifyDataSetChanged();
        }
    }
    /**
     * Takes the action bar out of the device layout, and the note layout too when the host does
     * not show notes. It does nothing when the view is gone. The removal lasts for this view
     * instance.
     */
    public final void removeUnusedViews(){
        if(getView() == null){
            return;
        }
        ViewGroup deviceInfoLayout = getView().findViewById(R.id.device_info_layout);
        if(!activity.showNote){
            deviceInfoLayout.removeView(getView().findViewById(R.id.id_device_note_layout));
        }
        deviceInfoLayout.removeView(getView().findViewById(R.id.id_device_action_bar));

    }

    /**
     * Sends a ResolveDeviceBarcode_RQ only when the code, host and module are all non-null; a null
     * module sends nothing and logs nothing.
     */
    public final void queryDevice(String code) {
        ViewUtils.logValue("queryDevice: code=", code, "h");
        if (code != null) {
            IDActivity host = activity;
            if (host != null) {
                ModuleBase module = host.getModule();
                if (module != null) {
                    final String resolveDeviceMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                            "<MobileMessage>" +
                            "<SourceModule>%s</SourceModule>" +
                            "<DestinationModule>%s</DestinationModule>" +
                            "<Command>%s</Command>" +
                            "<Body>";
                    // The Data element carries lastScanCode, XML-escaped by toXmlValue. ScanType
                    // is the code of the capture method stored under DeviceCodeType, which
                    // defaults to 0.
                    String body =
                            String.format("<TagData><Data>%s</Data><ScanType>%d</ScanType></TagData>", ToastUtils.toXmlValue(lastScanCode), CaptureMethod.fromCode(host.getCacheSettings().prefs.getInt("DeviceCodeType", 0)).code);

                    // Every '%' in the body is doubled before String.format runs, so a code such
                    // as "A%1" goes out as "A%1" and does not break the format.
                    String buffer = resolveDeviceMessage + body.replace("%", "%%") + "</Body></MobileMessage>";
                    DGMService service = (DGMService) module.serviceHolder.holder;
                    service.sendMessageAsync(String.format(buffer, "IDENTITY", "IdentityManager", "ResolveDeviceBarcode_RQ"));
                }
            } else {
                Logger2.warn("h", "queryDevice: activity is null!");
            }
        } else {
            Logger2.warn("h", "queryDevice: WARN! device code is invalid or null!");
        }
    }

    @Override
    public final void dismiss(){
        try{
            activity.getModule().requestMonitorStop();
            if (null != monitorHandler) {
                monitorHandler.removeCallbacks(monitorRunnable);
                monitorHandler = null;
            }
        }catch (Exception e){
            ViewUtils.logError("dismiss:: ", e.getMessage(), "h");
        }

    }

    @Override
    public final void onDeviceParamsReceived(DeviceInfo tag, List params, ServerError error) {

        if (error == null) {
            if (!params.isEmpty()) {
                ArrayList<app.ui.dispatch.BedInfo> shownParameters = new ArrayList<>();
                // The filter is a new DriverInfo named after the tag's source id, which replaces
                // any filter set by an earlier acquisition update.
                DriverInfo devInfo = new DriverInfo(1);
                devInfo.driverName = tag.sourceId;
                if (parameterAdapter != null && parameterRecycler != null) {
                    parameterAdapter.filter = devInfo;

                    for (Object body4 : params) {
                        app.ui.dispatch.BedInfo param = (app.ui.dispatch.BedInfo) body4;
                        String formatted = activity.getModule().getFormats().buildStatusText(devInfo, param);
                        if (formatted != null && !formatted.isEmpty())
                            shownParameters.add(param);
                    }

                    // When no parameter formats to text, the list, status and last-seen views are
                    // left as they were.
                    if (!shownParameters.isEmpty()) {
                        if (statusText.getVisibility() == View.VISIBLE){
                            statusText.setVisibility(View.GONE);
                        }
                        //populate ui
                        parameterList.clear();
                        parameterList.addAll(shownParameters);
                        if (parameterRecycler.getAdapter() != null) {
                            parameterRecycler.getAdapter().notifyDataSetChanged();
                        }
                        // The timestamp comes from the first received parameter, even if that
                        // parameter was filtered out above.
                        String timestamp = ((app.ui.dispatch.BedInfo) params.get(0)).alias;

                        try {
                            // The alias is read as a UTC time in yyyyMMddHHmmss form. A parse
                            // failure or a null result shows the "never" text instead of a
                            // relative time.
                            DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                            format.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String time = formatRelativeTime(Objects.requireNonNull(format.parse(timestamp)).getTime());
                            lastSeenText.setText(String.format(getString(R.string.patient_profile_dialog_last_seen_message), time));
                        }catch (Exception e){
                            lastSeenText.setText(R.string.generic_last_seen_never_value);
                        }
                        lastSeenText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Formats the current time in UTC with a seconds pattern and parses it back, which gives now
     * cut to whole seconds. The result is a span at minute resolution: a time five minutes back
     * gives a text such as "5 minutes ago". A null argument throws when it is unboxed, and a
     * ParseException is thrown again as a RuntimeException.
     */
    public static String formatRelativeTime(Long time){
        Calendar calendar = Calendar.getInstance();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String formattedTime = format.format(calendar.getTime());

        try {
            if (format.parse(formattedTime) == null) {
                return "";
            }
            return DateUtils.getRelativeTimeSpanString(time, format.parse(formattedTime).getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Needs the view to exist. It wires the parameter list and then sends MonitorStart_RQ, even if
     * the recycler is missing; without a module it only logs.
     */
    public final void startMonitoring(DeviceInfo dataPass) {
        if (activity.getModule() != null) {
            Logger2.verbose("h", "setupDeviceParameters");
            parameterRecycler = getView().findViewById(R.id.id_device_units);
            if(parameterRecycler != null) {

                ParamAdapter adapter = new ParamAdapter();
                parameterAdapter = adapter;
                // The adapter shares parameterList. filter stays null until the first
                // acquisition or parameter reply sets it.
                adapter.items = parameterList;
                adapter.filter = null;
                // The adapter formats rows with the module's formats, the same object the
                // parameter callbacks use to drop empty rows, so every shown row has text.
                adapter.formatter = activity.getModule().getFormats();

                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                layoutManager.setOrientation(RecyclerView.VERTICAL);
                layoutManager.setAutoMeasureEnabled(true);

                final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(parameterRecycler.getContext(), layoutManager.getOrientation());
                Drawable divider = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.divider_transparent, null);
                dividerItemDecoration.setDrawable(divider);
                // Each call adds another divider decoration to the recycler that it finds.
                parameterRecycler.addItemDecoration(dividerItemDecoration);
                parameterRecycler.setLayoutManager(layoutManager);
                ViewUtils.setupRecyclerView(parameterRecycler);
                // The row count changes with each reply, so the recycler must not assume a fixed
                // size.
                parameterRecycler.setHasFixedSize(false);
                parameterRecycler.setAdapter(parameterAdapter);
            }else{
                Logger2.warn("h", "setupDeviceParameters: FATAL ERROR! failed to instantiate recycler view");
            }

            // Only the text is set here; the label becomes visible elsewhere and is hidden by the
            // first successful parameter update.
            statusText.setText(getString(R.string.loading_parameters_label));
            ModuleBase module = activity.getModule();
            String deviceName = dataPass.getName();
            String serialNumber = dataPass.getSerial();
            String resolveDeviceMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<MobileMessage>" +
                    "<SourceModule>%s</SourceModule>" +
                    "<DestinationModule>%s</DestinationModule>" +
                    "<Command>%s</Command>" +
                    "<Body>";
            // The device is named as name@serial, with null parts left empty; for example, name
            // "Pump" and serial "X1" give "Pump@X1".
            String deviceId = (deviceName == null ? "" : deviceName) + "@" + (serialNumber == null ? "" : serialNumber);
            String body = "<ID><![CDATA[" + deviceId.replace("]]>", "]]]]><![CDATA[>").replace("%", "%%") + "]]></ID>";

            // The body is added before String.format runs, so '%' in a name or serial is doubled.
            // "]]>" in either is split across two CDATA sections.
            resolveDeviceMessage += body + "</Body></MobileMessage>";

            DGMService service = (DGMService) module.serviceHolder.holder;
            service.sendMessageAsync(String.format(resolveDeviceMessage, "IDENTITY", "IdentityManager", "MonitorStart_RQ"));

            // Any pending callback is removed before the handler is replaced, so at most one
            // monitor callback from this fragment waits at a time.
            if (monitorHandler != null) {
                monitorHandler.removeCallbacks(monitorRunnable);
            }
            monitorHandler = new Handler(Looper.getMainLooper());

            // The monitor runnable runs once, 10000 ms (10 s) after the start request.
            monitorHandler.postDelayed(monitorRunnable, 10000);

        } else {
            Logger2.warn("h", "startMonitoring: cannot start monitor! no appmodule");
        }
    }

    @Override
    public final void onDeviceAttached(DeviceInfo tag, ServerError error) {
        super.onDeviceAttached(tag, error);
        Logger2.verbose("h", "onDeviceAttached: flow=" + getFlowState());
        if (error != null) {//error response
            IDActivity host = activity;
            String errText = error.formatMessage();
            ToastUtils.showToast(host, errText);
            activity.getOnBackPressedDispatcher().onBackPressed();
        } else {

            if(getFlowState() == AttachState.ATTACHING){
                try{
                    // Any exception while matching the reply, such as a null code, is swallowed,
                    // so a bad reply shows no confirmation.
                    if (awaitedDevice != null && awaitedDevice.code.equals(tag.code) && !ignoreResult) {
                        awaitedDevice = null;
                        BaseActivity host = activity;
                        if (host != null) {
                            host.connectionHelper.showMessage(getString(R.string.ID_DEVICE_ATTACHED_MESSAGE), new DispatchingCallback(20, host));
                        }
                    }
                }catch (Exception ignored){}

            }else{
                ScanMode scanMode = activity.getScanMode();
                final boolean isFullScan = scanMode == ScanMode.FULL;
                if(isFullScan){
                    activity.switchFragment(1);
                }else{
                    activity.startModeFragment();
                }
            }

        }
    }

    @Override
    public final void onPatientReceived(PatientRecord info, ErrorInfo error) {
        if (error == null) {
            showDeviceDetails(info);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Logger2.debug("h", String.format("onCreateView: lastScanCode=%s, device=%s, patient=%s, scanType=%s, flow=%s", lastScanCode, activity.getDevice(), activity.getPatient(), activity.getDeviceCodeType(), activity.getFlow()));

        if (activity != null && activity.getDevice() != null) {
            // A code the host already has is preferred over its serial, so the flow below queries
            // it and does not start a scan.
            lastScanCode = activity.getDevice().hasCode() ? activity.getDevice().code : activity.getDevice().getSerial();
            ViewUtils.logValue("onCreateView: set lastScanCode=", lastScanCode, "h");
        }


        FileUtils.getAppDirectory(getContext(), getString(R.string.resource_version_device_image_type));

        // Clears the match state so replies meant for an earlier view of this fragment show no
        // confirmation.
        this.ignoreResult = false;
        this.awaitedDevice = null;
        rootView = inflater.inflate(R.layout.device_identity_layout, container, false);
        // The progress view doubles as the base class's contentView, which later callbacks hide
        // when a reply arrives.
        View progressView = this.contentView = rootView.findViewById(R.id.data_progress);
        statusText = rootView.findViewById(R.id.id_device_status_text);
        statusText.setVisibility(View.GONE);

        titleText = rootView.findViewById(R.id.id_device_scan_title);
        subtitleText = rootView.findViewById(R.id.id_device_scan_subtitle);

        lastSeenText = rootView.findViewById(R.id.id_device_last_seen_value);
        ///////Note////////////
        infoText = rootView.findViewById(R.id.device_info_note_text);
        infoLabel = rootView.findViewById(R.id.device_info_note_label);
        infusionButton = rootView.findViewById(R.id.id_device_infusion_button);
        secondaryButton = rootView.findViewById(R.id.id_device_secondary_save_button);
        infusionButton.setOnClickListener(new ButtonClickListener(this, NO_VALUE));
        secondaryButton.setOnClickListener(new ButtonClickListener(this, 1));
        // rootView is already inflated at this point, so the header lookups in showDeviceLabel
        // find their views. With no selection, nothing is shown.
        showDeviceDetails(deviceSelection);//set device info
        leftActionView = rootView.findViewById(R.id.id_device_main_action_left);
        thirdActionView =rootView.findViewById(R.id.device_main_far_right_action);
        mainActionView = rootView.findViewById(R.id.id_device_main_action);
        View manualButton = rootView.findViewById(R.id.device_main_action_help_btn);
        if (leftActionView != null) {
            // The action views share one listener type and differ only by index: 0 is the left
            // view, 1 the main view, 2 the far-right view, and 3 the help button.
            leftActionView.setOnClickListener(new AssociationConfirmClickListener(this, 0));
        }
        if (mainActionView != null) {
            mainActionView.setOnClickListener(new AssociationConfirmClickListener(this, 1));
        }
        if (thirdActionView != null) {
            thirdActionView.setOnClickListener(new AssociationConfirmClickListener(this, 2));
        }
        if (manualButton != null) {
            manualButton.setOnClickListener(new AssociationConfirmClickListener(this, 3));
        }

        //populate lower container
        if(activity != null){
            // Both flows set their texts, then scan or query, and show only the action for that
            // flow: the far-right view when detaching and the main view when attaching. Any other
            // flow just hides the progress view.
            if (getFlowState() == AttachState.DETACHING) {
                titleText.setText(getString(R.string.ID_DEVICE_SCAN_DEVICE_TO_DETACH_MESSAGE));
                subtitleText.setText(getString(R.string.ID_DEVICE_SCAN_DEVICE_TO_DETACH_HINT));
                if(lastScanCode == null){
                    startDataAcquisition();
                }else{
                    queryDevice(lastScanCode);
                }
                mainActionView.setVisibility(View.GONE);
                thirdActionView.setVisibility(View.VISIBLE);
            } else if (getFlowState() == AttachState.ATTACHING) {
                titleText.setText(getString(R.string.ID_DEVICE_SCAN_DEVICE_TO_ATTACH_MESSAGE));
                subtitleText.setText(getString(R.string.ID_DEVICE_SCAN_DEVICE_TO_ATTACH_HINT));
                if(lastScanCode == null){
                    startDataAcquisition();
                }else{
                    queryDevice(lastScanCode);
                }
                mainActionView.setVisibility(View.VISIBLE);
                thirdActionView.setVisibility(View.GONE);

            } else {
                progressView.setVisibility(View.GONE);
            }
        }else{
            Logger2.warn("h", "onCreateView: activity is null!");
        }


        return rootView;
    }


    @Override
    public final void onResume(){
        super.onResume();
        IDActivity host = activity;
        if(host != null){
            final String actionBarTitle;
            if (host.getFlow() == AttachState.DETACHING) {
                actionBarTitle = String.format(getString(R.string.id_title_format), getString(R.string.id_title_detach_device_label));
                host.setActionBarTitle(actionBarTitle);
            }else if (host.getFlow() == AttachState.ATTACHING) {
                actionBarTitle = String.format(getString(R.string.id_title_format), getString(R.string.id_title_attach_device_label));
                host.setActionBarTitle(actionBarTitle);
            }else {
                actionBarTitle = getString(R.string.app_name);
                host.setActionBarTitle(actionBarTitle);
            }
        }

    }

    /**
     * Shows the selected patient's name, formatted by the host's patientFormat when there is one,
     * with the bed name beside it. The selection must have a bed, because its name is read without
     * a check.
     */
    public final void showDeviceDetails(PatientRecord deviceSelection){
        if(deviceSelection != null){
            String name;
            String serial;
            BedInfo tmpSerial;
            PatientData patientData = deviceSelection.patient;

            //format name
            BaseActivity host = activity;

            if(host == null || host.patientFormat == null){
                serial = patientData.getFullName();
            }else {
                serial = host.patientFormat.formatPatientFullName(patientData);
            }

            tmpSerial = deviceSelection.bed;
            name = tmpSerial.name;
            showDeviceLabel(serial, name);
        }
    }

    /**
     * The header becomes visible only when the first text is non-empty. An empty second text
     * leaves any earlier value in place.
     */
    public final void showDeviceLabel(String devicePatient, String serial){
        if(devicePatient != null && !devicePatient.isEmpty()){
            //show header
            View header = rootView.findViewById(R.id.device_header);
            header.setVisibility(View.VISIBLE);
            TextView headerSerial = rootView.findViewById(R.id.id_device_header_name);
            headerSerial.setText(devicePatient);
            if(serial != null && !serial.isEmpty()){
                TextView headerName = rootView.findViewById(R.id.id_device_header_serial);
                headerName.setText(serial);
            }
        }
    }

    @Override
    public final void onScanCanceled() {
        super.onScanCanceled();

        // The flow and target are read only for the log line.
        AttachState flow = getFlowState();
        int target = activity.getScanTargetType();
        Logger2.verbose("h", "onScanCanceled: flow=" + flow + ", target=" + LogHelper.scanTargetName(target));

        contentView.setVisibility(View.GONE);
        // The code is cleared so that a later onServiceBound does not query the canceled scan.
        lastScanCode = null;

        final ScanMode scanMode = activity.getScanMode();

        // In SINGLE scan mode with a selection, the current patient and scan target are reset
        // before going back to the mode screen. Otherwise the host goes back to the mode screen,
        // and without a host the progress view is shown again.
        if (scanMode == ScanMode.SINGLE && deviceSelection != null) {
            activity.setCurrentPatient(null);
            activity.setScanTarget(0);
            activity.startModeFragment();
        } else {
            IDActivity host = activity;
            if (host != null) {
                host.startModeFragment();
            } else {
                contentView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onScanResult(int dataType, String dataValue, String type) {
        super.onScanResult(dataType, dataValue, type);
        Logger2.verbose("h", String.format("onScanResult: src=%d, data=%s", dataType, dataValue));
        // The raw value is stored first, so it stays as the code when there is no GS1 serial or
        // parsing throws.
        lastScanCode = dataValue;
        try{
            final CallbackHandler gs1Wrapper = new CallbackHandler(dataValue);
            final ArrayList<?> dataSets = (ArrayList<?>) gs1Wrapper.getExtra();
            final CallbackDispatcher parsedData = new CallbackDispatcher();
            parsedData.target = new HashMap<String, Gs1Data>();

            // The parsed GS1 elements are keyed by their code; when a code appears twice, the
            // later element replaces the earlier one.
            for (Object data: dataSets) {
                Gs1Data rowData = (Gs1Data) data;
                ((HashMap) parsedData.target).put(rowData.code, rowData);
            }

            Logger2.verbose("h", String.format(Locale.getDefault(), "onScanResult: GS1 parsed Data size: %d, data=%s", ((HashMap) parsedData.target).size(), parsedData));
            // "21" is the GS1 application identifier of the serial number
            Logger2.verbose("h", "onScanResult: GS1 parsed serial number=" + (((parsedData.target != null && ((HashMap) parsedData.target).containsKey("21")) ? (String) ((Gs1Data) ((HashMap) parsedData.target).get("21")).values.get(0) : null)));

            // When a serial element exists, its first value replaces the raw scan as the code sent
            // to the server.
            if(parsedData.target != null && ((HashMap) parsedData.target).containsKey("21")){
                lastScanCode = parsedData.target != null && ((HashMap) parsedData.target).containsKey("21") ? (String) ((Gs1Data) ((HashMap) parsedData.target).get("21")).values.get(0) : null;
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public final void onDeviceReceived(DeviceInfo device, ServerError error) {
        Logger2.verbose("h", "onDeviceReceived: flow=" + getFlowState());
        ignoreResult = false;
        if (error == null) {
            if (activity != null) {
                if (getFlowState() == AttachState.DETACHING) {
                    contentView.setVisibility(View.GONE);
                    displayDeviceInfo(device);
                    awaitedDevice = device;
                    activity.setCurrentDevice(device);
                } else if (getFlowState() == AttachState.ATTACHING) {
                    contentView.setVisibility(View.GONE);
                    displayDeviceInfo(device);
                    awaitedDevice = device;
                    activity.setCurrentDevice(device);
                    if (Tools.parseType(device.sourceId) == DeviceType.INFUSION) {
                        infusionButton.setVisibility(View.VISIBLE);
                    } else {
                        infusionButton.setVisibility(View.GONE);
                    }
                    if (QuareriaSettings.getInstance(activity.getApplicationContext()).identityValidation) {
                        secondaryButton.setVisibility(View.VISIBLE);
                    } else {
                        secondaryButton.setVisibility(View.GONE);
                    }
                }
            } else {
                Logger2.warn("h", "onDeviceReceived: activity is null!");
            }
        } else {
            Logger2.warn("h", "onDeviceReceived: error=" + error);
            displayDeviceInfo(null);
            // Error 1101 shows a not-found message with the scanned code, which is why
            // lastScanCode is cleared only after this point; other errors show the server's
            // message. Passing null first puts empty placeholders in the name fields.
            String message = error.code == 1101 ? String.format(getString(R.string.id_device_code_not_found_message), lastScanCode) : error.formatMessage();
            statusText.setText(message);
            statusText.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            removeUnusedViews();
        }
        lastScanCode = null;
    }
}
