/*
 * Shows one vital-signs dataset as a list of typed input rows, fills those rows from device, score
 * and server callbacks, and sends new or edited values back through the activity's vsModule.
 * onCreateView renders the inherited datasetParams at once when they are already present.
 * Otherwise it asks the activity for items, and onVSGetStdDatasetItems or onVSActualDatasetDetails
 * fill datasetParams and call renderDataset, which builds a fresh RenderedDatasetController
 * (rowManager) with one row per item. initViews checks pending uploads and item flags, then calls
 * saveDatasetAsync: when pendingConfirm is false it sends every generated item, and when it is
 * true it sends only changed rows. The OCR flow runs from the scan menu item to onActivityResult,
 * which stores ocrResult and queues the captured image for upload; after a successful add,
 * ocrResult feeds clinical log events. Several methods read rowManager without a null check, so
 * they expect renderDataset to have run first.
 */
package app.vitalsigns.dataset;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper;
import com.dorsaza.app.digistatmobile.modules.ocr.OCRModule;
import com.dorsaza.app.digistatmobile.modules.resource.ResourceModule;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.commonlib.analytics.schema.Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import analytics2.ClinicalModuleEvent;
import app.analytics.AnalyticsCounter;
import app.analytics.recorder.EventRecorder;
import app.archive.Logger2;
import app.clicks.DispatchRunnable;
import app.collections.ViewUtils;
import mapping.TypeMapper;
import app.vitals.row.CallbackHandler;
import app.content.model.ChoiceItem;
import app.content.model.EntryDraft;
import app.content.model.Indicator;
import app.content.model.ItemGroup;
import app.content.model.Measurement;
import app.content.model.MediaItem;
import app.content.model.ScheduledItem;
import app.dispatch2.CommandDispatcher;
import app.error.ServerError;
import app.media.ImageItem;
import app.model.parameter.ParameterResult;
import app.prefs.SessionCallback;
import app.recording.RenderedDatasetController;
import app.fennelia.ui.CallbackDispatcher;
import app.fennelia.ui.DispatchListener;
import app.style.Style;
import ui.menu.MenuEntry;
import app.ui.rows.BaseRowView;
import app.ui.rows.DateTimeRow;
import app.ui.rows.DeviceTextRow;
import app.ui.rows.DualTextRow;
import app.ui.rows.MediaRow;
import app.ui.rows.MediaRowView;
import app.ui.rows.OptionListRow;
import app.ui.rows.ReadOnlyRow;
import app.ui.rows.ScoreRow;
import app.ui.rows.ScoreRow2;
import app.ui.rows.SpinnerRow;
import app.ui.rows.TextParamRow;
import common.ToastUtils;
import app.ui.util2.FileUtils;
import app.util.MultiHandler;
import core.DomainItemContainer;
import model.datasource.DataSource;
import ui.validation.BaseValidator;

/**
 * Keeps its row views only in rowManager; datasetParams is the list that each render turns into
 * rows, and it is only filled by the two dataset callbacks while it is empty.
 */
public class VitalSignsDatasetFragment extends DatasetBaseFragment {

    public static final int ZERO_VALUE = 0;
    /**
     * Assigned in onPrepareOptionsMenu and null until then; updateOcrMenuVisibility and
     * onVSActualDatasetDetails both skip the item while it is null.
     */
    public MenuItem ocrMenuItem;
    /**
     * Null until the first renderDataset call, and replaced by a new controller on every later
     * call, so any row references held elsewhere belong to the previous render.
     */
    public RenderedDatasetController rowManager = null;
    /**
     * The fragment's own progress view from onCreateView; displayScoreResult sets it visible on
     * both its success and error paths.
     */
    public View progressView2 = null;
    public View rootView = null;
    /**
     * A non-empty value, together with a non-null ocrResult, makes the view-image action open the
     * OCR image under this file name; getActualOCRParamValues also puts it on the first line of
     * its output.
     */
    public String ocrSummary = "";
    public String ocrImagePath = "";
    /**
     * Set from the OCR activity result, and overwritten even when parsing returns null; a non-null
     * value makes onVSDatasetAdded send the OCR clinical events.
     */
    public CommandDispatcher ocrResult = null;
    /**
     * Wrapped in a new SessionCallback for each OCR image upload queued in onActivityResult.
     */
    public final CallbackDispatcher ocrImageListener = new CallbackDispatcher(4, this);

    @Override
    public void onInvalid(BaseValidator validator) {
        Logger2.debug("v", "onValidationFailed");
    }

    @Override
    public void onValid() {
        Logger2.debug("v", "onValidationSuccess");
    }

    /**
     * Shared by both score callbacks. Only the first row whose isHeaderType() is true is touched,
     * because of the break, and the cast expects that row to be a ScoreRow2. On success the row
     * shows the new score; on error a toast shows the server message and the row's score is reset.
     * Both paths hide the progress and show progressView2.
     */
    public void displayScoreResult(Style objResult, ServerError objError) {
        Logger2.verbose("v", "displayScoreResult: error=" + objError + ", result=" + objResult);
        if (objError == null) {
            for (BaseRowView objRowItem : rowManager.rows) {
                if (objRowItem.isHeaderType()) {
                    ((ScoreRow2) objRowItem).updateScore(objResult);
                    break;
                }
            }
            this.hideProgress();
            this.progressView2.setVisibility(View.VISIBLE);
        } else {
            ToastUtils.showToast(activity, objError.formatMessage());
            this.hideProgress();
            this.progressView2.setVisibility(View.VISIBLE);
            for (BaseRowView objRowItem : rowManager.rows) {
                if (objRowItem.isHeaderType()) {
                    ((ScoreRow2) objRowItem).resetScore();
                    break;
                }
            }
        }
    }

    @Override
    public boolean canSave() {
        Logger2.verbose("v", "hasUnsavedData");
        return rowManager != null && rowManager.hasUnsavedChanges();
    }

    @Override
    public void closeOk() {
        Logger2.verbose("v", "closeOK");
        RenderedDatasetController manager = this.rowManager;
        ArrayList<BaseRowView> rows = manager.rows;
        Logger2.verbose("g", String.format(Locale.getDefault(), "setRowsUnchanged: rows: %d", rows.size()));
        for (BaseRowView row : rows) {
            row.setChanged(false);
        }
        super.closeOk();
    }

    @Override
    public void dismiss() {
        // Audio playback is stopped only after the base dismiss has run, and only when a render
        // has taken place.
        super.dismiss();
        if (rowManager != null) {
            rowManager.stopAudioPlayback();
        }
    }

    @Override
    public void onServiceBound() {
        // After the service reconnects, every row's selection flag is cleared.
        super.onServiceBound();
        if (rowManager != null) {
            for (BaseRowView row : rowManager.rows) {
                row.selected = false;
            }
        }
    }

    /**
     * Shows progress, then builds a new controller and creates one row per item in datasetParams,
     * choosing the row class and layout from the item's type index. Each row is bound to the
     * controller, then to its item, and added to the list. After the loop, the controller's
     * dispatcher is set and a follow-up step is posted to the main thread queue, so that step runs
     * only after this call has returned.
     */
    public void renderDataset(boolean editMode) {
        Logger2.verbose("v", "_renderDataset: is edit mode? "
                + editMode);
        showProgress();
        RenderedDatasetController controller = new RenderedDatasetController();
        controller.rows = new ArrayList<>();
        controller.listener = null;
        // The controller starts with an empty row list, no listener and a zero pending counter;
        // rowManager points at it before the remaining fields are set.
        controller.pendingCount = new AtomicInteger(0);
        rowManager = controller;
        // Passed as false from onCreateView and onVSGetStdDatasetItems, and as true from
        // onVSActualDatasetDetails; saveDatasetAsync later reads it to decide whether emptied
        // values are sent.
        controller.editMode = editMode;
        controller.listener = this;
        // rootView must already be set, which onCreateView does before its first render call;
        // otherwise this lookup fails.
        controller.container = (ViewGroup) rootView.findViewById(2131298149);
        rowManager.renderListener = new CallbackHandler(5, this);
        // A null item or an unknown type index only logs and adds no row, so each new row's index
        // (rows.size()) always equals its position. For example, items [text, null, spinner] give
        // the text row index 0 and the spinner row index 1.
        for (Measurement objItem : datasetParams) {
            RenderedDatasetController manager = this.rowManager;
            ArrayList<BaseRowView> rows = manager.rows;
            BaseRowView objRow;
            if (objItem != null) {
                // Each item type gets its own row class and layout
                switch (TypeMapper.toIndex(ViewUtils.typeOf(objItem.typeCode))) {
                    // Types 1 to 3 all use TextParamRow, and no layoutRes is assigned here, unlike
                    // most other types.
                    case 1:
                        objRow = new TextParamRow(rows.size());
                        break;
                    case 2:
                        objRow = new TextParamRow(rows.size());
                        break;
                    case 3:
                        objRow = new TextParamRow(rows.size());
                        break;
                    case 4:
                        // Types 4 and 13 share DualTextRow, given different layouts.
                        objRow = new DualTextRow(rows.size());
                        objRow.layoutRes = 2131493385;
                        break;
                    case 5: {
                        SpinnerRow spinnerRow = new SpinnerRow(rows.size());
                        objRow = spinnerRow;
                        spinnerRow.spinner = null;
                        objRow.layoutRes = 2131493389;
                        break;
                    }
                    case 6: {
                        OptionListRow optionRow = new OptionListRow(rows.size());
                        objRow = optionRow;
                        objRow.layoutRes = 2131493391;
                        break;
                    }
                    case 7: {
                        // The checkbox-mode score row uses the same layout resource as the option
                        // list in case 6.
                        ScoreRow scoreRow = new ScoreRow(rows.size(), ScoreRow.MODE_CHECKBOX);
                        objRow = scoreRow;
                        scoreRow.input = null;
                        objRow.layoutRes = 2131493391;
                        break;
                    }
                    case 8: {
                        DeviceTextRow deviceRow = new DeviceTextRow(rows.size());
                        objRow = deviceRow;
                        deviceRow.textField = null;
                        objRow.layoutRes = 2131493387;
                        break;
                    }
                    // The read-only row also gets no layoutRes in this method.
                    case 9:
                        objRow = new ReadOnlyRow(rows.size());
                        break;
                    case 10: {
                        MediaRow mediaRow = new MediaRow(rows.size());
                        objRow = mediaRow;
                        mediaRow.mediaState = new MultiHandler(3);
                        objRow.layoutRes = 2131493392;
                        break;
                    }
                    case 11: {
                        MediaRowView recordingRow = new MediaRowView(rows.size());
                        objRow = recordingRow;
                        // The recorder that a press and hold on the row starts, as the paged form's.
                        recordingRow.mediaPlayerCallback = new app.common.CallbackHandler();
                        objRow.layoutRes = 2131493393;
                        break;
                    }
                    case 12: {
                        DateTimeRow dateTimeRow = new DateTimeRow(rows.size());
                        objRow = dateTimeRow;
                        dateTimeRow.pickedTime = 0L;
                        dateTimeRow.pickedYear = -1;
                        dateTimeRow.pickedMonth = -1;
                        dateTimeRow.pickedDay = -1;
                        dateTimeRow.pickedHour = -1;
                        dateTimeRow.pickedMinute = -1;
                        objRow.layoutRes = 2131493397;
                        break;
                    }
                    case 13:
                        objRow = new DualTextRow(rows.size());
                        objRow.layoutRes = 2131493396;
                        break;
                    case 14:
                        // ScoreRow2 is the class that forceCalculateScore looks for, and
                        // displayScoreResult casts the header row to it.
                        objRow = new ScoreRow2(rows.size());
                        objRow.layoutRes = 2131493394;
                        break;
                    // Any other index leaves objRow null, so the item is skipped with a warning.
                    default:
                        objRow = null;
                        break;
                }
            } else {
                Logger2.warn("g", "generateRowFromItemType: WARN: objItem is null!");
                objRow = null;
            }
            // Both null checks fire together, so one skipped item writes two warnings.
            if (objRow == null) {
                Logger2.warn("g", "generateRowFromItemType: WARN: objRet is null!");
            }
            if (objRow == null) {
                Logger2.warn("g", "addItem: WARN: Type not found!");
            } else {
                // Reached only when objItem is non-null, since every null item leaves objRow null.
                // The controller is bound before the item.
                objRow.bindItem(manager);
                objRow.bindParameter(objItem);
                rows
                        .add(objRow);
            }
        }
        // Set only after all rows exist, so it is in place before the posted step runs.
        rowManager
                .dispatcher = new app.vitals.row.CallbackDispatcher(5, this);
        new Handler(Looper.getMainLooper()).post(new app.ui.util.DispatchRunnable(6, this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The base view is created first, and the fields read below (activity, selectedPatient,
        // dataset, datasetParams) are used without a null check.
        super.onCreateView(inflater, container, savedInstanceState);

        // The Resource module is looked up here only to log whether its upload queue has entries;
        // initViews repeats this lookup to block saving.
        ResourceModule resource = (ResourceModule) ((DGMService) activity.serviceHelper.service).moduleRegistry.getModule("Resource");

        Logger2.debug("v", "onCreateView: hasUploadsRunning=" + (resource != null && !resource.uploadQueue.isEmpty()));
        View theView = inflater.inflate(R.layout.fragment_vs_dataset, container,
                false);

        // A click on this view opens the save path through SaveClickListener.
        theView.findViewById(R.id.tflayout)
                .setOnClickListener(new SaveClickListener(this, 2));

        // The inherited progressView is cleared, and progressView2 below is the progress view this
        // fragment uses.
        Logger2.warn("h", "setProgressView: WARN: view is null!");
        progressView = null;

        progressView2 = theView.findViewById(R.id.pbMeasurements);

        TextView objText = theView.findViewById(R.id.show_current_time);
        objText.setOnClickListener(new RetryClickListener(this, 0));

        ImageView objImgButton = theView
                .findViewById(R.id.update_clock_time_img);
        objImgButton.setOnClickListener(new RetryClickListener(this, 1));

        datePicker = new com.google.android.material.datepicker.PatientHeader(theView);
        // With the service bound, the header is filled from the selected patient's item; otherwise
        // it is filled from the activity's patient format and a DomainItemContainer wrapping the
        // same item.
        if (activity.serviceHelper.serviceBound) {
            datePicker.showItem(selectedPatient.item,
                    this.activity.serviceHelper.serviceBound);
        } else {
            datePicker.showPatient(getContext(), this.activity.patientFormat, new DomainItemContainer(selectedPatient.item));
        }

        TextView dsName = theView.findViewById(R.id.tvDatasetName);
        dsName.setText(dataset.name);

        bindProgressBar(theView);
        // rootView is stored before renderDataset, which looks up the row container inside it.
        rootView = theView;

        // When items are already present, they render at once with editMode false, even if
        // pendingConfirm is true. Otherwise the activity is asked for standard items
        // (pendingConfirm false) or actual dataset details (pendingConfirm true), and the matching
        // callback renders later.
        if (!datasetParams.isEmpty()) {
            this.renderDataset(false);
            updateOcrMenuVisibility();
            return theView;
        }
        if (this.activity != null)
            if (!this.pendingConfirm)
                this.activity.getStdDatasetItemsAsync(this.dataset);
            else
                this.activity.getActualDatasetDetailsAsync(this.patient);

        return theView;
    }

    @Override
    public void initViews() {
        Logger2.info("v", "requestDatasetSave");
        ResourceModule resource = (ResourceModule) ((DGMService) activity.serviceHelper.service).moduleRegistry.getModule("Resource");
        if (resource != null && !resource.uploadQueue.isEmpty()) {
            activity.connectionHelper.showMessage(getString(R.string.dg_all_files_synced), null);
            return;
        }
        for (Measurement item : datasetParams) {
            if (!item.enabled) {
                Logger2.verbose("v", "requestDatasetSave: item not accurate found: " + item);
                activity.connectionHelper.showDialog(getString(R.string.dg_all_device_accurate), new DispatchListener(5, this));
                return;
            }
        }
        if (rowManager == null) return;
        rowManager.stopAudioPlayback();
        rowManager.refreshAll();
        saveDatasetAsync();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_scan_datamatrix) {
            // The module registry result is cast straight to OCRModule, so a missing module shows
            // the OCR error toast and stops.
            OCRModule module = ((OCRModule) this.activity.serviceHelper.service
                    .moduleRegistry.getModule("OCR"));
            if (module == null) {
                ToastUtils.showToast(
                        activity,
                        getString(R.string.dg_vs_ocr_error));
                return true;
            }
            boolean launched = false;
            // dataset.startTime is parsed as an int and passed to the capture call. Any exception,
            // such as "abc" failing to parse or a null value, leaves launched false, and the same
            // error toast is shown; "12", for example, is passed as 12.
            try {
                int selectedPatient = Integer.parseInt(dataset.startTime);
                launched = module.startOcrCapture(this, selectedPatient);
            } catch (Exception ignore) {
            }
            if (!launched) {
                ToastUtils.showToast(
                        activity,
                        getString(R.string.dg_vs_ocr_error));
            }
            return true;
        } else if (id == R.id.action_view_ocr_img) {
            // A stored OCR result with a non-empty summary opens that image from ocrImagePath.
            // Otherwise the first media item of the first type-10 parameter that has media is
            // opened from the images cache folder, and later parameters are ignored because of the
            // break.
            if (ocrResult != null && !ocrSummary.isEmpty()) {
                MenuEntry objFileMetaData = new MenuEntry();
                objFileMetaData.filename = ocrSummary;
                objFileMetaData.rootPath = this.ocrImagePath;
                activity.showViewImage(selectedPatient, ocrSummary, "OCR",
                        objFileMetaData);
            } else {
                Logger2.verbose("v", "viewOCRImage");
                for (Measurement param : datasetParams) {
                    if (ViewUtils.typeOf(param.typeCode) != 10)
                        continue;
                    if (!param.hasMediaItems())
                        continue;
                    MediaItem media = param.mediaItems.get(0);

                    MenuEntry objFileMetaData = new MenuEntry();
                    objFileMetaData.label = media.durationCode;
                    objFileMetaData.filename = media.filename;
                    objFileMetaData.rootPath = new File(FileUtils.getCacheFolder(this.getContext(), getString(R.string.dg_images_sub_folder))).getAbsolutePath();
                    activity.showViewImage(selectedPatient,
                            objFileMetaData.filename, "OCR", objFileMetaData);
                    break;
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean bFlag;
        MenuItem item = menu.findItem(R.id.action_scanning);
        item.setVisible(true);
        item = menu.findItem(R.id.action_take_picture);
        item.setVisible(true);
        if (this.pendingConfirm) {
            item = menu.findItem(R.id.action_list_photo);
            item.setVisible(true);
        } else {
            item = menu.findItem(R.id.action_list_photo);
            item.setVisible(false);
        }
        bFlag = (!this.pendingConfirm)
                && ToastUtils.isSupported(this.dataset.description);
        if (bFlag && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            ToastUtils.showToast(activity, getString(R.string.dg_vs_ocr_support));
            bFlag = false;
        }

        item = menu.findItem(R.id.action_scan_datamatrix);
        item.setVisible(bFlag);

        // The OCR image item starts visible only for a non-empty ocrSummary, and
        // updateOcrMenuVisibility can then turn it on but never hides it.
        ocrMenuItem = menu.findItem(R.id.action_view_ocr_img);
        ocrMenuItem.setVisible(!ocrSummary.isEmpty());
        updateOcrMenuVisibility();
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Turns the OCR image item on when any type-10 row holds a value that is not null, not empty
     * and not "0"; for example, "3" shows it and "0" does not. It stops at the first such row, and
     * returns early while rows or the menu item are missing. It reads row.parameter without a
     * check, since renderDataset binds an item to every row it adds.
     */
    public void updateOcrMenuVisibility() {
        if (rowManager == null || rowManager.rows == null) return;

        if (ocrMenuItem == null) return;

        for (BaseRowView row : rowManager.rows) {
            Measurement item = row.parameter;
            if (ViewUtils.typeOf(item.typeCode) == 10) {
                if (item.value != null && !item.value.isEmpty() && !item.value.equals("0")) {
                    ocrMenuItem.setVisible(true);
                    return;
                }
            }
        }
    }

    @Override
    public void resetDataset() {
        Logger2.verbose("v", "saveDataset");
        this.initViews();
        AnalyticsCounter event = new AnalyticsCounter(DataSource.DS_SAVE_FROM_MENU);
        event.addTag(Tag.TYPE, "SINGLE");
        EventRecorder.recordEvent(event);
    }

    @Override
    public void onPictureTaken(Bitmap jpegByteArray) {
        super.onPictureTaken(jpegByteArray);
        Logger2.verbose("v", "onPictureTaken: bitmap=" + jpegByteArray);
        rowManager
                .onPictureTaken(jpegByteArray);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.verbose("v", String.format(Locale.getDefault(),
                "onActivityResult: requestCode=%d, resultCode=%d, data=%s", requestCode, resultCode, data));
        if (requestCode == 49374) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                OCRModule module = ((OCRModule) this.activity.serviceHelper.service.moduleRegistry.getModule("OCR"));
                if (module != null) {
                    // Any earlier result is replaced here, even by a null one.
                    ocrResult = OCRModule.parseOcrResult(data);
                    Logger2.verbose("v", "onActivityResult: OCRResult=" + ocrResult);
                    if (ocrResult != null) {
                        File file = new File(module.preferences.getStringPref("OUTPUT_CACHE_DIR"), "OCR.jpg");
                        if (file.exists()) {
                            ResourceModule resource = (ResourceModule) module.serviceHolder.getModule("Resource");
                            if (resource != null) {
                                ImageItem item = new ImageItem();
                                item.title = UUID.randomUUID().toString();
                                item.path = file.getAbsolutePath();
                                item.subtitle = "jpg";
                                item.listener = new SessionCallback(ocrImageListener);
                                resource.enqueueUpload(item);
                            } else {
                                Logger2.info("v", "No ocr image");
                            }
                        } else {
                            Logger2.info("v", "No ocr image");
                        }
                    }
                }
            } else {
                Logger2.info("v", "No ocr results");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Needs a non-null ocrResult; the only caller checks this first. The output starts with
     * ocrSummary and a newline, then adds "{id=…, label=…, value=…} " for each item whose
     * rangeNote, parsed as an Integer, keys a result with non-null parameterId and
     * confidenceLevel. For example, rangeNote "7" matches key 7. A non-numeric rangeNote throws
     * inside the try, so that item is logged and skipped while the loop goes on.
     */
    public String getActualOCRParamValues() {
        Logger2.verbose("v", "getActualOCRParamValues");
        StringBuilder strOutput = new StringBuilder();
        strOutput.append(this.ocrSummary).append("\n");
        final HashMap<Integer, ParameterResult> map = this.ocrResult.receivers;

        for (int i = 0; i < datasetParams.size(); i++) {
            Measurement objItem = (Measurement) this.datasetParams.get(i);
            try {
                boolean shouldAdd = false;
                if (map.containsKey(Integer.valueOf(objItem.rangeNote))) {
                    ParameterResult paramResult = map.get(Integer.valueOf(objItem.rangeNote));
                    if (paramResult != null && paramResult.parameterId != null && paramResult.confidenceLevel != null) {
                        shouldAdd = true;
                    }
                }
                if (shouldAdd) {
                    strOutput.append("{id=" + objItem.rangeNote + ", label=" + objItem.sdId + ", value=" + objItem.value + "} ");
                }
            } catch (Exception ex) {
                ViewUtils.logError("getActualOCRParamValues: exception=", ex.getMessage(), "v");
            }
        }
        return strOutput.toString();
    }

    @Override
    public void onVSGetParameterValue(String datasetItemID,
                                         String itemName, String itemUnit, String objValue, String objIndexValue, String startValue, String endValue,
                                         ServerError objError) {
        super.onVSGetParameterValue(datasetItemID, itemName, itemUnit, objValue, objIndexValue, startValue, endValue, objError);
        Logger2.verbose("v", "onVSGetParameterValue: error=" + objError
                + ", itemId=" + datasetItemID + ", value=" + objValue
                + ", index value=" + objIndexValue + ", unit=" + itemUnit);
        this.hideProgress();
        if (objError == null) {
            long sVal = Long.valueOf(startValue);
            long eVal = Long.valueOf(endValue);
            long rangeCalc = (eVal - sVal);
            if (objValue != null
                    && !objValue.isEmpty() && sVal != -1 && rangeCalc >= 0) {
                RenderedDatasetController manager = this.rowManager;
                Logger2.verbose("g", "onVSGetParameterValue: datasetItemID=" + datasetItemID + ", value=" + objValue
                        + ", index value = " + objIndexValue);
                BaseRowView targetRow = null;
                // The first row whose item id matches, ignoring case, receives the value; later
                // rows with the same id get nothing.
                for (BaseRowView row : manager.rows) {
                    if (row.parameter.id.equalsIgnoreCase(datasetItemID)) {
                        targetRow = row;
                        break;
                    }
                }
                // The first commit set the row's value here: the row takes it, then shows it.
                if (targetRow != null) {
                    if (targetRow.onParameterValue(datasetItemID, itemName, itemUnit,
                            objValue, objIndexValue, startValue, endValue))
                        targetRow.setValue(targetRow.lastValue);
                } else {
                    ViewUtils.logWarning("onVSGetParameterValue: WARN: row not found! id=", datasetItemID, "g");
                }
                // Runs on every accepted value, whether or not a row was found, but not on the
                // error or invalid-format paths.
                manager.checkRenderComplete();
            } else {
                ToastUtils.showToast(activity, getString(R.string.dg_vs_data_invalid_format));
            }
        } else {
            ToastUtils.showToast(activity, objError.formatMessage());
        }
        this.hideProgress();
    }

    @Override
    public boolean onVSGetScoreValue(String datasetItemID, String objValue, String objIndexValue, String startValue, String endValue,
                                     ServerError objError) {
        if (super.onVSGetScoreValue(datasetItemID, objValue, objIndexValue, startValue, endValue, objError)) {
            Logger2.debug("v", "onVSGetScoreValue: error=" + objError
                    + ", datasetItemID=" + datasetItemID + ", value=" + objValue
                    + ", inputvalue=" + objIndexValue);
            this.hideProgress();
            if (objError == null) {
                RenderedDatasetController manager = this.rowManager;
                Logger2.debug("g", "onVSGetScoreValue: error=" + objError
                        + ", datasetItemID=" + datasetItemID + ", value=" + objValue
                        + ", inputvalue=" + objIndexValue);
                long sVal = Long.valueOf(startValue);
                long rangeCalc = Long.valueOf(endValue) - sVal;
                if (objValue != null
                        && !objValue.isEmpty() && sVal != -1 && rangeCalc >= 0) {
                    // Unlike the parameter path, every row with this exact id, compared
                    // case-sensitively, is updated, because the loop has no break.
                    for (BaseRowView row : manager.rows) {
                        if (datasetItemID.equals(row.parameter.id)) {
                            row.updateFromScoreValue(datasetItemID, objValue,
                                    objIndexValue, startValue, endValue);
                        }
                    }
                } else {
                    ToastUtils.showToast(getContext(), manager.getHostString(R.string.dg_vs_data_invalid_format));
                }
                // Runs for both the valid and the invalid-format value, as long as there was no
                // server error.
                manager.checkRenderComplete();
            } else {
                ToastUtils.showToast(activity, objError.formatMessage());
            }
            this.hideProgress();
            return true;
        }

        ToastUtils.showToast(activity, getString(R.string.dg_vs_data_validation_error));
        this.hideProgress();
        return false;
    }

    @Override
    public void setItemValue(int itemType, String datasetItemId) {
        ViewUtils.logInfo("onRequestDataFromDevice: dataset item id: ", datasetItemId, "v");
        switch (itemType) {
            case 6:
            case 11:
                activity.vsModule.requestSubItemFromParameter(selectedPatient.item.patient.id,
                        selectedPatient.item.getBedId(), datasetItemId);
                break;
            default:
                activity.vsModule.requestParameterValue(selectedPatient.item.patient.id,
                        selectedPatient.item.getBedId(), datasetItemId);
                break;
        }
    }

    @Override
    public void onVSExistingScoreCalculated(Style objResult,
                                          ServerError objError) {
        // The base handler runs first, then the result goes through the same display path as a
        // newly calculated score.
        super.onVSExistingScoreCalculated(objResult, objError);
        Logger2.verbose("v", "onVSExistingScoreCalculated: error=" + objError
                + ", result=" + objResult);
        displayScoreResult(objResult, objError);

    }

    @Override
    public void refreshDatasets(){

    }

    @Override
    public void onVSScoreCalculated(Style objResult, ServerError objError) {
        super.onVSScoreCalculated(objResult, objError);
        Logger2.verbose("v", "onVSScoreCalculated: error=" + objError
                + ", result=" + objResult);
        displayScoreResult(objResult, objError);
    }

    public void forceCalculateScore() {
        // Posts one DispatchRunnable per ScoreRow2 row. Looper.myLooper() is null on a thread
        // without a looper, and the Handler constructor then throws, so this must be called from a
        // looper thread such as the main one.
        boolean isCalled = false;
        for (BaseRowView row : rowManager.rows) {
            if (row instanceof ScoreRow2) {
                new Handler(Looper.myLooper()).post(new DispatchRunnable(4, this, (ScoreRow2) row));
                isCalled = true;
            }
        }
        ViewUtils.logFlag("forceCalculateScore: ret=", "v", isCalled);
    }


    @Override
    public void onVSGetStdDatasetItems(String datasetId,
                                       ArrayList<Indicator> objArrItems, ServerError objError) {
        super.onVSGetStdDatasetItems(datasetId, objArrItems, objError);
        Logger2.verbose("v", String.format("onVSGetStdDatasetItems: error=%s, data=%s", objError, objArrItems));
        ScheduledItem dataset = this.dataset;
        Logger2.debug("v", "onVSGetStdDatasetItems: error=" + objError
                + ", dataset=" + dataset);
        if (objError != null) {
            ToastUtils.showToast(this.getActivity(), objError.formatMessage());
            if (this.getActivity() != null) {
                this.getActivity().onBackPressed();
            }
        } else {
            if (datasetParams.isEmpty()) {
                for (Indicator item : objArrItems) {
                    datasetParams.add(item.toMeasurement());
                }
                if (this.dataset.isScore()) {
                    datasetParams.add(Indicator.createScore()
                            .toMeasurement());
                }
            }
            this.renderDataset(false);
            updateOcrMenuVisibility();
            ClinicalModuleEvent event = new ClinicalModuleEvent(3);
            event.addTag(Tag.TYPE, "SINGLE");
            event.addTag(Tag.ID, datasetId);
            EventRecorder.startTrackingFor("DATASET", "DATASET_SAVE", event);
        }
    }

    @Override
    public void onVSActualDatasetDetails(ItemGroup objItem,
                                       ServerError objError) {

        super.onVSActualDatasetDetails(objItem, objError);
        Logger2.verbose("v", "onVSActualDatasetDetails");
        if (objError != null) {
            ToastUtils.showToast(this.getActivity(), objError.formatMessage());
            if (this.getActivity() != null) {
                this.getActivity().onBackPressed();
            }
            return;
        }
        if (datasetParams.isEmpty()) {
            for (Object item : objItem.entries) {
                EntryDraft entry = (EntryDraft) item;
                Measurement param = entry.toMeasurement();
                if (ViewUtils.typeOf(entry.paId) == 6) {
                    // Choice items take the id of the checked choice as value
                    param.value = "";
                    for (ChoiceItem subItem : param.dataItems) {
                        if (subItem.isCheckedFlag()) {
                            param.value = subItem.id;
                            break;
                        }
                    }
                } else if (ViewUtils.typeOf(entry.paId) == 11) {
                    // For type 11, the stored value is kept only as its part before "|" when there
                    // are exactly two parts. "12|abc" becomes "12", while "12" or "a|b|c" becomes
                    // "".
                    String str[] = param.value.split("\\|");
                    if (str.length == 2) {
                        param.value = str[0];
                    } else {
                        param.value = "";
                    }
                } else {
                    if (ViewUtils.typeOf(entry.paId) == 10) {
                        Logger2.debug("v", "onVSActualDatasetDetails: media");
                        if (entry.mediaItems.size() > 0 && ocrMenuItem != null) {
                            // ocrMenuItem is null until onPrepareOptionsMenu has run, so the item
                            // is only shown here once the menu exists.
                            ocrMenuItem.setVisible(true);
                        }
                    }
                }
                datasetParams.add(param);
            }
            // As for standard items, a score dataset gets one score item after all entries.
            if (dataset.isScore()) {
                datasetParams.add(Indicator.createScore()
                        .toMeasurement());
            }
        }
        this.renderDataset(true);
        updateOcrMenuVisibility();
        EventRecorder.startTrackingFor("DATASET",
                "DATASET_EDIT",
                new ClinicalModuleEvent(3)
                        .addTag(Tag.TYPE, "SINGLE")
                        .addTag(Tag.ID, (String) objItem.id));
    }

    @Override
    public void onVSDatasetAdded(String strAdID, ServerError objError) {
        Logger2.verbose("v", "onVSDatasetAdded: strAdID=" + strAdID + ", err=" + objError);
        if (objError == null) {
            try {
                String datasetName = getDisplayName();
                boolean isValueChanged = false;
                String ocrLog;
                if (this.ocrResult != null) {
                    ocrLog = this.ocrResult.toString();
                    String eventDetails = "datasetname: " + datasetName + ", patient code: " + this.selectedPatient.item.patient.codeText + ", ocr: " + ocrLog;
                    Logger2.debug("v", "onVSDatasetAdded: ocr=".concat(ocrLog));
                    DGMClinicalLogHelper.sendClinicalEvent(this.activity.vsModule, DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_OCR_RECEIVED, eventDetails);
                    ocrLog = this.getActualOCRParamValues();
                    Logger2.debug("v", "onVSDatasetAdded: actual=" + ocrLog);
                    DGMClinicalLogHelper.sendClinicalEvent(this.activity.vsModule, DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_OCR_SAVED, eventDetails);
                }
                // A row whose lastValue is null leaves isValueChanged as it was, so only a real
                // mismatch can break out of the loop.
                for (BaseRowView currentRow : this.rowManager.rows) {
                    if (currentRow.inputValue != null && !currentRow.inputValue.isEmpty()) {
                        if (currentRow.lastValue != null) {
                            isValueChanged = !currentRow.lastValue.equalsIgnoreCase(currentRow.inputValue);
                        }
                        if (isValueChanged) {
                            break;
                        }
                    }
                }
                Logger2.verbose("v", "isDefaultValueChanged: " + isValueChanged);
                if (isValueChanged) {
                    AnalyticsCounter event = new AnalyticsCounter(DataSource.DS_EDIT_DEVICE_PARAMS);
                    event.addTag(Tag.TYPE, "SINGLE");
                    EventRecorder.recordEvent(event);
                }
                String parameter = this.getDatasetParamValues();
                Logger2.debug("v", "onVSDatasetAdded: datasetname: " + datasetName + ", patient code: " + this.selectedPatient.item.patient.codeText + ", params: " + parameter);
            } catch (Exception ex) {
                ViewUtils.logError("onVSDatasetAdded: exception=", ex.getMessage(), "v");
            }
        }
        super.onVSDatasetAdded(strAdID, objError);
    }

    @Override
    public void onVSDatasetEdited(ServerError objError) {
        if (objError == null) {
            try {
                String datasetName = this.getDisplayName();
                String parameter = this.getDatasetParamValues();
                Logger2.debug("v", "onVSDatasetEdited: params=" + parameter);
                DGMClinicalLogHelper.sendClinicalEvent(this.activity.vsModule, DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VITALS_EDITED, "datasetname: " + datasetName + ", patient code: " + this.selectedPatient.item.patient.codeText + ", params: " + parameter);
            } catch (Exception ex) {
                ViewUtils.logError("onVSDatasetEdited: exception=", ex.getMessage(), "v");
            }
        }
        super.onVSDatasetEdited(objError);
    }

    @Override
    public void onVSDatasetError(ServerError objError) {
        if (objError == null) {
            try {
                String datasetName = this.getDisplayName();
                String parameter = "datasetname: " + datasetName + ", patient code: " + this.selectedPatient.item.patient.codeText;
                DGMClinicalLogHelper.sendClinicalEvent(this.activity.vsModule, DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VITALS_DELETED, parameter);
            } catch (Exception ex) {
                ViewUtils.logError("onVSDatasetDeleted: FATAL ERROR: ", ex.getMessage(), "v");
            }
        }
        super.onVSDatasetError(objError);
    }

    /**
     * Stops with a validation toast when any row is invalid. With pendingConfirm false, it sends
     * the full item list; with pendingConfirm true, it sends only the changed parameters. It
     * returns true only when a new dataset was sent, so the edit branch returns false even after
     * sending.
     */
    public boolean saveDatasetAsync() {
        ViewUtils.logFlag("saveDatasetAsync: editMode=", "v", this.pendingConfirm);
        ArrayList<Measurement> items = null;
        if (!this.rowManager.isAllValid()) {
            Logger2.warn("v", "saveDatasetAsync: getValidationStatus failed");
            ToastUtils.showToast(activity, getString(R.string.dg_vs_data_validation_error));
            this.hideProgress();
            return false;
        } else if (!this.pendingConfirm) {
            // Non-score datasets refresh rows and generate media before building items, while
            // score datasets build them directly.
            if (!this.dataset.isScore()) {
                this.rowManager.refreshAll();
                this.rowManager.generateMedia();
                items = this.rowManager.generateItemsForAddNoScore();
            } else {
                items = this.rowManager.generateItemsForSave();
            }

            Logger2.verbose("v", String.format(Locale.getDefault(), "saveDatasetAsync: items: %d --- %s", items == null ? 0 : items.size(), items));

            if (items != null && !items.isEmpty()) {
                this.showProgress();
                // Both the full list and its distinct subset are sent with the dataset id. The
                // DATASET tracking started after loading is stopped with a DATASET_SAVE count of
                // 1.
                ArrayList<Measurement> distinctItems = Indicator.filterDistinct(items);
                this.activity.vsModule.sendActualDatasets(items, distinctItems, this.dataset.id);
                HashMap<String, Integer> metricsData = new HashMap<String, Integer>();
                metricsData.put("DATASET_SAVE", 1);
                EventRecorder.stopTrackingFor("DATASET", metricsData);
                return true;
            } else {
                this.hideProgress();
                // The empty-result toast is picked in order: score with no selection, then a null
                // list, then missing required values, then no data at all.
                if (this.dataset.isScore()) {
                    ToastUtils.showToast(activity,
                            getString(R.string.dg_vs_score_no_selection));
                } else if (items == null) {
                    Logger2.info("v", "saveDatasetAsync: WARN: no items in dataset!");
                    ToastUtils.showToast(activity, getString(R.string.dg_vs_data_no_items));
                } else if (this.rowManager.hasMissingRequired()) {
                    ToastUtils.showToast(activity,
                            getString(R.string.dg_vs_data_required));
                } else {
                    ToastUtils.showToast(activity,
                            getString(R.string.dg_vs_no_data));
                }
                return false;
            }
        } else {
            RenderedDatasetController manager = this.rowManager;
            ArrayList<Measurement> modified = new ArrayList<>();
            for (BaseRowView row : manager.rows) {
                if (row.isChanged()) {
                    row.refresh();
                }
            }
            // hasChanges is read only after the changed rows have run refresh; moving it above
            // that loop would read the rows before their commit.
            boolean hasChanges = manager.hasChangedItems();
            // A changed row copies lastValue and lastIndex into its item. A non-empty value is
            // always sent, and an emptied one only when the controller is in edit mode. Unchanged
            // rows of type 15 are also sent whenever any item changed.
            for (BaseRowView row : manager.rows) {
                if (row.isChanged()) {
                    Measurement param = row.parameter;
                    param.value = row.lastValue;
                    param.description = row.lastIndex;
                    Logger2.verbose("g", String.format(Locale.getDefault(), "generateModifiedParamsList: changed: %s", row));
                    String rowValue = row.lastValue;
                    if (rowValue != null && !rowValue.isEmpty()) {
                        modified.add(row.parameter);
                        continue;
                    }
                    // Emptied values are only sent while editing an existing dataset
                    if (manager.editMode) {
                        modified.add(row.parameter);
                    }
                    continue;
                }
                if (ViewUtils.typeOf(row.parameter.typeCode) == 15 && hasChanges) {
                    modified.add(row.parameter);
                }
            }
            Logger2.verbose("g", String.format(Locale.getDefault(), "generateModifiedParamsList: size=%d, data=%s", modified.size(), modified));
            Logger2.verbose("v", String.format(Locale.getDefault(), "saveDatasetAsync: arrModifiedParams size=%d", modified.size()));

            // An empty list ends with a no-change toast and closeOk, which clears all changed
            // flags; nothing is sent in that case.
            if (modified.size() != 0) {
                if (this.pendingConfirm) {
                    this.activity.vsModule.sendEditedDatasets((String) this.patient.id, modified);
                    HashMap<String, Integer> metricsData = new HashMap<String, Integer>();
                    metricsData.put("DATASET_EDIT", 1);
                    EventRecorder.stopTrackingFor("DATASET", metricsData);
                }
            } else {
                this.hideProgress();
                if (!this.pendingConfirm) {
                    ToastUtils.showToast(activity, getString(R.string.dg_vs_no_data));
                    return false;
                }
                ToastUtils.showToast(activity, getString(R.string.dg_vs_no_change));
                this.closeOk();
                return false;
            }
            return false;
        }
    }
}
