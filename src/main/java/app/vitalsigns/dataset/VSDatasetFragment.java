/*
 * Runs a paged entry form for one patient dataset. Each Measurement in datasetParams becomes one
 * page of a SequentialDatasetController, and the fragment moves between pages, asks
 * activity.vsModule for device or score values for the selected page, and sends the collected
 * values back through it. The controller is built in onCreateView when datasetParams is already
 * filled, or later in onVSGetStdDatasetItems (add mode) or onVSActualDatasetDetails (edit mode,
 * pendingConfirm true) once the items arrive. Server replies come in through the onVS callbacks,
 * which update the selected component and then re-render the page and its header. showProgress and
 * hideProgress swap the content and navigation buttons, and onValid/onInvalid enable or disable
 * next and save.
 */
package app.vitalsigns.dataset;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper;
import com.dorsaza.app.digistatmobile.modules.resource.ResourceModule;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.commonlib.analytics.model.Event;
import com.dorsaza.commonlib.analytics.schema.Tag;

import app.analytics.AnalyticsCounter;
import app.analytics.recorder.EventRecorder;
import analytics2.ClinicalModuleEvent;
import model.datasource.DataSource;
import app.archive.Logger2;
import app.collections.ViewUtils;
import app.util.ToastUtils;
import app.error.ServerError;
import app.style.Style;
import app.content.model.ItemGroup;
import app.content.model.EntryDraft;
import app.content.model.Measurement;
import app.content.model.ChoiceItem;
import app.content.model.Indicator;
import app.recording.DatasetComponent;
import app.recording.SequentialDatasetController;
import app.form.BasePage;
import ui.validation.BaseValidator;
import core.DomainItemContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class VSDatasetFragment extends DatasetBaseFragment {

    public static final int INITIAL_PAGE_INDEX = 0;

    public FloatingActionButton fabPrevious = null;
    public FloatingActionButton fabNext = null;

    public FloatingActionButton fabSave = null;
    /**
     * Stays null until the dataset items are loaded and a controller is built, which is why
     * canSave, dismiss and onPause check it first.
     */
    public SequentialDatasetController datasetPager = null;

    /**
     * Hidden by showProgress and shown again by hideProgress or the score callbacks, so it is only
     * visible when no request is pending.
     */
    public View loadingView = null;

    /**
     * Assigned at the very end of onCreateView; the load callbacks look up the page container
     * through it, so they rely on the view having been created.
     */
    public View rootView = null;
    public TextView titleText = null;
    public TextView pageCounter = null;
    public TextView descriptionText = null;
    public ScrollView scrollView;

    @Override
    public void closeOk() {
        Logger2.verbose("q", "closeOK");
        // Every item must be a BasePage, or the cast throws. All items are deactivated
        // before the base close runs.
        for (int i = 0; i < datasetPager.items.size(); i++) {
            ((BasePage) datasetPager.items.get(i)).active = false;
        }
        // The pages are marked inactive first, so the base close runs with no page still active.
        super.closeOk();
    }

    @Override
    public void initViews() {
        // Commits the selected page and refuses to go on while resource uploads are queued. It
        // then validates every page and sends the values: in add mode (pendingConfirm false) it
        // sends new indicators, and in edit mode only the measurements that changed.
        Logger2.verbose("q", "requestDatasetSave");
        // Committing the selected page first means its latest input counts in the validation and
        // item generation below.
        datasetPager.finishSelected();

        // A header page is not refreshed here; other pages refresh every item so that their values
        // are current.
        if (datasetPager.getSelected().isHeaderType() == false) {
            datasetPager.refreshAll();
        }

        // no save while resource uploads are still running
        DGMService dgmService = (DGMService) activity.serviceHelper.service;
        // getModule may give null when no "Resource" module is registered, so both the null check
        // and the queue check guard the early return.
        ResourceModule resourceModule = (ResourceModule) dgmService.moduleRegistry.getModule("Resource");
        // This returns before showProgress and hides any shown progress, so the controls are visible while uploads run.
        if (resourceModule != null && !resourceModule.uploadQueue.isEmpty()) {
            activity.connectionHelper.showAlert(getString(R.string.uploads_progress_save_error), null);
            hideProgress();
            return;
        }

        // Hides the content and the navigation buttons while the save is in progress.
        showProgress();

        ViewUtils.logFlag("saveDatasetAsync: editMode=", "q", pendingConfirm);

        // Without the activity or its vsModule nothing can be sent, so the method stops here.
        if (activity == null || activity.vsModule == null) {
            return;
        }

        // data validation - shared between add and edit modes
        if (datasetPager.isAllValid() == false) {
            Logger2.warn("q", "saveDatasetAsync: getValidationStatus failed");
            ToastUtils.showMessage(activity, getString(R.string.vs_validation_fail));
            refreshPageHeader();
            return;
        }

        if (! pendingConfirm) {

            ArrayList<Indicator> dsToAdd;

            // Non-score datasets refresh all pages and generate media before building the add
            // list; score datasets use generateItemsForSave directly.
            if (! dataset.isScore()) {
                datasetPager.refreshAll();
                datasetPager.generateMedia();
                dsToAdd = datasetPager.generateItemsForAddNoScore();
            } else {
                dsToAdd = datasetPager.generateItemsForSave();
            }

            Logger2.verbose("q", String.format(Locale.getDefault(),"saveDatasetAsync: items for score: %d", dsToAdd.size()));
            if (dsToAdd.isEmpty() == false) {

                showProgress();

                // Both the full list and its distinct subset are sent, together with the dataset
                // id.
                ArrayList<Indicator> distinctItems = Indicator.filterDistinct(dsToAdd);

                activity.vsModule.sendActualDatasets(dsToAdd, distinctItems, dataset.id);

                // Ends the "DATASET" tracking started in onVSGetStdDatasetItems and marks it as a
                // save.
                HashMap<String, Object> context = new HashMap<>();
                context.put("DATASET_SAVE", 1);
                EventRecorder.stopTrackingFor("DATASET", context);
            } else {

                // Nothing to add: the header is refreshed (restoring the controls), and one
                // message is chosen in order: the score-required message for score datasets, else
                // the missing-required message, else the no-values message.
                refreshPageHeader();

                // error messages
                if (dataset.isScore()) {

                    activity.getClass();
                    ToastUtils.showMessage(activity, getString(R.string.vs_dataset_score_always_required));

                } else if (datasetPager.hasMissingRequired()) {

                    // required fields are missing
                    ToastUtils.showMessage(activity, getString(R.string.vs_dataset_missing_required));
                } else {
                    // if nothing worked show this message
                    ToastUtils.showMessage(activity, getString(R.string.vs_dataset_no_values_to_be_saved));
                }
            }

        } else {

            // get modified parameters list: apply the changes of modified items, then collect them
            Logger2.verbose("f", "generateModifiedParamsList");
            ArrayList<Measurement> arrModifiedParams = new ArrayList<>();
            for (int i = 0; i < datasetPager.items.size(); i++) {
                if (((BasePage) datasetPager.items.get(i)).isChanged()) {
                    ((BasePage) datasetPager.items.get(i)).refresh();
                }
            }
            // Computed after the refresh loop, so the type 15 rule below sees the refreshed change
            // state.
            boolean hasModifiedItems = datasetPager.hasChangedItems();
            // Example: pages A (changed), B (unchanged, type 15) and C (unchanged, other type)
            // give [A, B]. If no page changed, hasModifiedItems is false and the list is empty.
            for (int i = 0; i < datasetPager.items.size(); i++) {
                BasePage comp = (BasePage) datasetPager.items.get(i);
                if (comp.isChanged()) {
                    // The page's parameter gets its lastValue as value and its lastIndex as
                    // description before it is added.
                    Measurement parameter = comp.parameter;
                    parameter.value = comp.lastValue;
                    parameter.description = comp.lastIndex;
                    arrModifiedParams.add(comp.parameter);
                } else if (ViewUtils.typeOf(comp.parameter.typeCode) == 15 && hasModifiedItems) {
                    // type 15 items are sent along as soon as anything was modified
                    arrModifiedParams.add(comp.parameter);
                }
            }
            Logger2.verbose("f", String.format(Locale.getDefault(), "generateModifiedParamsList: size=%d, data=%s", arrModifiedParams.size(), arrModifiedParams));

            Logger2.verbose("q", String.format(Locale.getDefault(),"saveDatasetAsync: arrModifiedParams size=%d", arrModifiedParams.size()));

            // This branch runs only in edit mode, so an empty list shows the nothing-to-edit
            // message and closeOk deactivates all pages and closes the form.
            if (arrModifiedParams.size() == 0) {

                hideProgress();

                if (! pendingConfirm) {
                    ToastUtils.showMessage(activity, getString(R.string.vs_dataset_no_values_to_be_saved));
                } else {
                    ToastUtils.showMessage(activity, getString(R.string.vs_dataset_no_values_to_be_edited));
                    closeOk(); // nothing to edit so call closeOk immediately
                }

            } else {
                if (pendingConfirm) {
                    // Sends only the modified measurements, keyed by the patient id, which is cast
                    // to String.
                    activity.vsModule.sendEditedDatasets((String) patient.id, arrModifiedParams);
                    HashMap<String, Object> context = new HashMap<>();
                    // Ends the "DATASET" tracking started in onVSActualDatasetDetails and marks it
                    // as an edit.
                    context.put("DATASET_EDIT", 1);
                    EventRecorder.stopTrackingFor("DATASET", context);
                }
            }

        }

    }

    @Override
    public void setItemValue(int typeCode, String itemId) {
        // Type codes 6 and 11 ask for a sub item of the parameter; every other code asks for the
        // parameter value. Both requests use the selected patient's id and bed id.
        ViewUtils.logInfo("onRequestDataFromDevice: dataset item id: ", itemId, "q");
        if (typeCode == 6 || typeCode == 11) {
            activity.vsModule.requestSubItemFromParameter(selectedPatient.item.patient.id, selectedPatient.item.getBedId(), itemId);
        } else {
            activity.vsModule.requestParameterValue(selectedPatient.item.patient.id, selectedPatient.item.getBedId(), itemId);
        }
    }

    @Override
    public void resetDataset() {
        // Hides the content and all three buttons, then runs the save path in initViews and
        // records a DS_SAVE_FROM_MENU counter tagged "MULTI".
        showProgress();
        loadingView.setVisibility(View.INVISIBLE);
        fabPrevious.hide();
        fabNext.hide();
        fabSave.hide();
        initViews();
        Event event = new AnalyticsCounter(DataSource.DS_SAVE_FROM_MENU)
                .addTag(Tag.TYPE, "MULTI");
        EventRecorder.recordEvent(event);
    }

    public void renderCurrentPage() {
        // Reads the measurement at the controller's selectedIndex. This relies on the controller's
        // items having been added in the same order as datasetParams, which every build loop here
        // does.
        Measurement item = datasetParams.get(datasetPager.selectedIndex);

        Logger2.verbose("q", "performPageRendering: " + item);

        // Only add mode fetches values. The requestable flag is checked first, so an item with
        // both flags set fetches a device value and not a score. Edit mode, and items with neither
        // flag, render directly.
        if ((! pendingConfirm) && (ToastUtils.parseBool(item.canBeRequestedText) || ToastUtils.parseBool(item.rangeText))) {
            if (ToastUtils.parseBool(item.canBeRequestedText)) {

                // can be requested - make a request or just render item?
                if (! datasetPager.getSelected().hasValue()) {
                    showProgress();

                    int typeCode = ViewUtils.typeOf(item.typeCode);
                    if (typeCode == 6 || typeCode == 11) {
                        activity.vsModule.requestSubItemFromParameter(selectedPatient.item.patient.id, selectedPatient.item.getBedId(), item.id);
                    } else {
                        activity.vsModule.requestParameterValue(selectedPatient.item.patient.id, selectedPatient.item.getBedId(), item.id);
                    }
                } else {
                    datasetPager.renderSelected(this);
                    refreshPageHeader();
                }
            } else if (ToastUtils.parseBool(item.rangeText)) {

                // Score items with no value ask for a score value; the page is rendered when
                // onVSGetScoreValue handles the reply.
                if (! datasetPager.getSelected().hasValue()) {
                    showProgress();
                    activity.vsModule.requestScoreValue(selectedPatient.item.patient.id, selectedPatient.item.getBedId(), item.id);
                } else {
                    datasetPager.renderSelected(this);
                    refreshPageHeader();
                }
            }
        } else {
            datasetPager.renderSelected(this);
            refreshPageHeader();
        }
    }

    @Override
    public void showProgress() {
        // Besides the base progress display, it hides the page content and all three navigation
        // buttons.
        super.showProgress();
        loadingView.setVisibility(View.INVISIBLE);
        fabPrevious.hide();
        fabNext.hide();
        fabSave.hide();
    }

    @Override
    public void hideProgress() {
        // All buttons are shown first, then next and save are swapped by position. Example: with 5
        // params and selectedIndex 4, next is hidden and save shown; at index 2, next is shown and
        // save hidden.
        super.hideProgress();
        loadingView.setVisibility(View.VISIBLE);
        fabPrevious.show();
        fabNext.show();
        fabSave.show();

        if (datasetPager.selectedIndex != datasetParams.size() - 1) {
            fabNext.show();
            fabSave.hide();
        } else {
            fabNext.hide();
            fabSave.show();
        }
    }

    @Override
    public void dismiss() {
        Logger2.verbose("q", "dismiss");
        // The selected page's input is committed after the base dismiss, and only if a controller
        // exists.
        super.dismiss();
        if (datasetPager != null) {
            datasetPager.finishSelected();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Commits the current page's input whenever the fragment pauses, provided the items were
        // loaded.
        if (datasetPager != null) {
            datasetPager.finishSelected();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        (menu.findItem(R.id.action_vitals_save)).setVisible(true);
        (menu.findItem(R.id.action_vitals_reset)).setVisible(true);
        // The add-by-QR action is visible only in edit mode; save and reset are always visible.
        if (pendingConfirm) {
            (menu.findItem(R.id.action_vitals_add_by_qr)).setVisible(true);
        }
        else {
            (menu.findItem(R.id.action_vitals_add_by_qr)).setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    public void prevPage() {

        // A disabled previous button blocks the move, so the enabled state set elsewhere also
        // guards programmatic calls such as the one after a score error.
        if (! fabPrevious.isEnabled()) {
            Logger2.warn("q", "prevPage: WARN: fabNext not enabled");
            return;
        }

        Logger2.verbose("q", "prevPage clicked");

        // The current page is committed and all pages refreshed before the index changes, so the
        // page being left keeps its input.
        datasetPager.finishSelected();

        datasetPager.refreshAll();

        // The page being left is reset before the index moves.
        datasetPager.getSelected().reset();
        datasetPager.selectedIndex -= 1;
        // Clamped at 0, so calling this on the first page re-renders page 0.
        if (datasetPager.selectedIndex < 0) {
            datasetPager.selectedIndex = 0;
        }

        // Landing on a header page sends the items built for the score: in add mode
        // sendDeletedDatasets with the dataset id, in edit mode sendAddedDatasets with the patient
        // id.
        if (datasetPager.getSelected().isHeaderType()) {
            ArrayList<Indicator> dsForScore = datasetPager.generateItemsForScore();

            if (dsForScore.isEmpty() == false) {
                showProgress();
                loadingView.setVisibility(View.INVISIBLE);
                if (pendingConfirm == false) {
                    activity.vsModule.sendDeletedDatasets(dataset.id, dsForScore);
                } else {
                    activity.vsModule.sendAddedDatasets((String) patient.id, dsForScore);
                }
            } else {
                // With no score items the header page shows the missing-required text as label and
                // the score failure text as value instead of a score.
                datasetPager.getSelectedComponent().label = getString(R.string.vs_dataset_missing_required);
                datasetPager.getSelectedComponent().value = getString(R.string.vs_dataset_score_failure);
                renderCurrentPage();
            }
        } else {
            renderCurrentPage();
        }

    }

    @Override
    public void refreshDatasets() {

        if (! fabNext.isEnabled()) {
            Logger2.warn("q", "nextPage: WARN: fabNext not enabled");
            return;
        }

        Logger2.verbose("q", "nextPage");

        datasetPager.finishSelected();

        datasetPager.refreshAll();

        datasetPager.getSelected().reset();
        datasetPager.selectedIndex += 1;
        boolean lastPage = false;
        // lastPage is set only when the index had to be clamped. Example: with 3 items, moving
        // from index 1 to 2 leaves it false; pressing next again at index 2 goes to 3, is clamped
        // back to 2, and hides the keyboard.
        if (datasetPager.selectedIndex > datasetPager.items.size() - 1) {
            datasetPager.selectedIndex = datasetPager.items.size() - 1;
            lastPage = true;
        }

        if (datasetPager.getSelected().isHeaderType()) {

            ArrayList<Indicator> dsForScore = datasetPager.generateItemsForScore();

            if (dsForScore.isEmpty() == false) {
                showProgress();
                loadingView.setVisibility(View.INVISIBLE);

                if (pendingConfirm == false) {
                    activity.vsModule.sendDeletedDatasets(dataset.id, dsForScore);
                } else {
                    activity.vsModule.sendAddedDatasets((String) patient.id, dsForScore);
                }
            } else {
                datasetPager.getSelectedComponent().label = getString(R.string.vs_dataset_missing_required);
                datasetPager.getSelectedComponent().value = getString(R.string.vs_dataset_score_failure);
                renderCurrentPage();
            }
        } else {
            renderCurrentPage();
        }

        if (lastPage) {
            activity.hideKeyboard();
        }
    }

    @Override
    public void onPictureTaken(Bitmap bitmap) {
        super.onPictureTaken(bitmap);

        Logger2.verbose("q", "onPictureTaken: bitmap=" + bitmap);
        // The bitmap is handed to the controller after the base fragment has handled it.
        datasetPager.onPictureTaken(bitmap);
    }

    public void refreshPageHeader() {

        // Hiding progress first brings back the content and buttons before they are adjusted for
        // the page.
        hideProgress();

        Logger2.verbose("q", "refreshPageHeader");

        // The counter is 1-based: selectedIndex 2 of 5 params shows "3/5".
        pageCounter.setText(String.format(Locale.getDefault(), "%d/%d", datasetPager.selectedIndex + 1, datasetParams.size()));
        Measurement item = datasetParams.get(datasetPager.selectedIndex);
        String title = null;
        dataset.name.equalsIgnoreCase("_TestCrashQA");

        // When the item's startTime flag parses true, the title wraps sdId in the title resource
        // format; otherwise the raw sdId is shown.
        if (ToastUtils.parseBool(item.startTime)) {
            title = String.format(getString(R.string.vs_dataset_item_title), item.sdId);
        } else {
            title = item.sdId;
        }
        titleText.setText(title);

        // Previous is hidden only on the first page.
        if (datasetPager.selectedIndex != 0) {
            fabPrevious.show();
        } else {
            fabPrevious.hide();
        }

        // Same rule as hideProgress: next on every page but the last, save only on the last.
        if (datasetPager.selectedIndex < datasetParams.size() - 1) {
            fabNext.show();
            fabSave.hide();
        } else {
            fabNext.hide();
            fabSave.show();
        }

        // An empty or null label is replaced by a single space.
        if (item.label != null && item.label.isEmpty() == false) {
            descriptionText.setText(item.label);
        } else {
            descriptionText.setText(" ");
        }

        // Special-type items hide the description when they have no label; all other items always
        // show it.
        if (item.isSpecialType()) {
            if (item.label != null && item.label.isEmpty() == false) {
                descriptionText.setVisibility(View.VISIBLE);
            } else {
                descriptionText.setVisibility(View.GONE);
            }
        } else {
            descriptionText.setVisibility(View.VISIBLE);
        }

        // Each newly shown page starts scrolled to the top.
        scrollView.scrollTo(0, 0);
    }

    @Override
    public void onVSGetStdDatasetItems(String strDatasetID, ArrayList<Indicator> items, ServerError err) {
        ViewUtils.logError(err, "onVSGetStdDatasetItems: error=", "q");

        if (err != null) {

            ToastUtils.showMessage(activity, err.formatMessage());
            cancelPressed();

        } else {

            // Filled only when empty, so a repeated reply does not duplicate pages. Score datasets
            // get one extra score page at the end.
            if (datasetParams.isEmpty()) {
                for (Indicator item : items) {
                    datasetParams.add(item.toMeasurement());
                }

                if (dataset.isScore()) {
                    datasetParams.add(Indicator.createScore().toMeasurement());
                }
            }

            // A fresh controller replaces any earlier one, and its page container is found through
            // rootView.
            datasetPager = new SequentialDatasetController();
            datasetPager.listener = this;
            datasetPager.container = rootView.findViewById(R.id.l3v_lin_vsdc_plugin_container);

            for (int i = 0; i < datasetParams.size(); i++) {
                datasetPager.addItem(datasetParams.get(i));
            }

            // With no pages the user is told and sent back, and tracking is never started.
            if (datasetParams.isEmpty() || datasetPager.items.isEmpty()) {
                ToastUtils.showMessage(activity, getString(R.string.vs_dataset_no_items));
                activity.onBackPressed(); // switch back to previous module
                Logger2.info("q", "onVSGetStdDatasetItems: WARN: no items in dataset!");
                return;
            }

            renderCurrentPage();

            Event event = new ClinicalModuleEvent(3)
                    .addTag(Tag.TYPE, "MULTI")
                    .addTag(Tag.ID, strDatasetID);
            // Starts the "DATASET" tracking that initViews ends with "DATASET_SAVE".
            EventRecorder.startTrackingFor("DATASET", "DATASET_SAVE", event);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        //Resource module
        DGMService dgmService = (DGMService) activity.serviceHelper.service;
        ResourceModule resourceModule = (ResourceModule) dgmService.moduleRegistry.getModule("Resource");
        // Only logged here; the upload check that blocks saving is made again in initViews.
        boolean moduleIsUploading = resourceModule != null && !resourceModule.uploadQueue.isEmpty();
        Logger2.debug("q", "onCreateView: hasUploadsRunning=" + moduleIsUploading);

        View view = inflater.inflate(R.layout.dataset_pager, container, false);

        //previous button
        fabPrevious = view.findViewById(R.id.datasetpager_menu_previous);
        fabPrevious.setOnClickListener(new PagerClickListener(this, 0));

        //next button
        fabNext = view.findViewById(R.id.datasetpager_menu_next);
        fabNext.setOnClickListener(new PagerClickListener(this, 1));

        //save button
        fabSave = view.findViewById(R.id.datasetpager_menu_save);
        fabSave.setOnClickListener(new SaveClickListener(this, 0));

        //cancel button
        View cancelButton = view.findViewById(R.id.datasetpager_menu_cancel);
        cancelButton.setOnClickListener(new SaveClickListener(this, 1));

        //progress view
        View progressBar = view.findViewById(R.id.progress_view);
        if (progressBar == null) {
            Logger2.warn("h", "setProgressView: WARN: view is null!");
        }
        // Stored even when the view is missing; the warning is the only sign of that.
        progressView = progressBar;

        //loading view
        loadingView = view.findViewById(R.id.datasetpager_loading_view);

        //data container
        scrollView = view.findViewById(R.id.data_container);

        //progress text
        TextView progressText = view.findViewById(R.id.progress_text);
        progressText.setOnClickListener(new PagerClickListener(this, 2));

        //patient container
        ImageView patientHeaderInfoIndicator = view.findViewById(R.id.pw_graph_patient_progress);
        patientHeaderInfoIndicator.setOnClickListener(new PagerClickListener(this, 3));

        datePicker = new com.google.android.material.datepicker.PatientHeader(view);
        // Anonymized service: the header shows the item in its anonymized form; otherwise it shows
        // the patient formatted with the activity's patient format.
        if (activity.serviceHelper.service.isAnonymized()) {
            datePicker.showItem(selectedPatient.item, activity.serviceHelper.service.isAnonymized());
        } else {
            datePicker.showPatient(getContext(), activity.patientFormat, new DomainItemContainer(selectedPatient.item));
        }

        //sequence name
        TextView sequenceName = view.findViewById(R.id.sequence_name);
        sequenceName.setText(dataset.name);

        //start progress
        showProgress();

        //page title
        titleText = view.findViewById(R.id.vsdc_page_title);

        //page description
        descriptionText = view.findViewById(R.id.vsdc_page_description);

        //page counter
        pageCounter = view.findViewById(R.id.vsdc_page_counter);

        // When the params are already known the pages are built at once. Otherwise the activity is
        // asked for the items: the standard dataset items in add mode, or the patient's actual
        // dataset details in edit mode.
        if (datasetParams.isEmpty() == false) {

            datasetPager = new SequentialDatasetController();
            datasetPager.listener = this;
            datasetPager.container = view.findViewById(R.id.l3v_lin_vsdc_plugin_container);

            for (int i = 0; i < datasetParams.size(); i++) {
                datasetPager.addItem(datasetParams.get(i));
            }

            // The page container is found through the local view here, since rootView is only
            // assigned further down.
            renderCurrentPage();
        } else {
            if (activity != null) {
                if (!pendingConfirm) {
                    activity.getStdDatasetItemsAsync(dataset);
                } else {
                    activity.getActualDatasetDetailsAsync(patient);
                }
            }
        }

        //bind progress bar
        bindProgressBar(view);

        // Kept for the load callbacks, which build their controller inside this view.
        rootView = view;

        return view;
    }

    @Override
    public void onVSScoreCalculated(Style score, ServerError err) {
        super.onVSScoreCalculated(score, err);

        ViewUtils.logError(err, "onVSScoreCalculated: error=", "q");
        if (err == null) {

            datasetPager.getSelectedComponent().value = score.value;
            datasetPager.getSelectedComponent().label = score.desc;
            datasetPager.getSelectedComponent().color = score.color;

            renderCurrentPage();

            hideProgress();
            loadingView.setVisibility(View.VISIBLE);

        } else {
            Logger2.debug("q", String.format(Locale.getDefault(), "onVSScoreCalculated: current page: %d", datasetPager.selectedIndex));

            ToastUtils.showMessage(activity, err.formatMessage());

            hideProgress();
            loadingView.setVisibility(View.VISIBLE);
            prevPage();
        }
    }

    @Override
    public void onVSActualDatasetDetails(ItemGroup dataset, ServerError err) {
        super.onVSActualDatasetDetails(dataset, err);

        if (err != null) {
            ToastUtils.showMessage(activity, err.formatMessage());
            cancelPressed();
            return;
        }

        if (datasetParams.isEmpty()) {
            for (Object entry : dataset.entries) {
                EntryDraft indEdit = (EntryDraft) entry;
                Measurement item = indEdit.toMeasurement();
                // Choice lists (paId "5") keep the id of the first checked sub item, or an empty
                // value if none is checked.
                if (indEdit.paId.equalsIgnoreCase("5")) {

                    // choice list: take the first checked item
                    item.value = "";
                    for (ChoiceItem subItem : item.dataItems) {
                        if (subItem.isCheckedFlag()) {
                            item.value = subItem.id;
                            break;
                        }
                    }
                } else if (indEdit.paId.equalsIgnoreCase("10")) {

                    // keep the first part of a two-part value, otherwise clear it
                    String arrVals [] = item.value.split("\\|");
                    // Example: "12|30" keeps "12"; "12" or "1|2|3" become empty, since only a
                    // split into exactly two parts is kept.
                    if (arrVals.length == 2) {
                        item.value = arrVals[0];
                    } else {
                        item.value = "";
                    }
                }

                datasetParams.add(item);
            }

            if (this.dataset.isScore()) { // special case: insert score

                datasetParams.add(Indicator.createScore().toMeasurement());
            }
        }

        datasetPager = new SequentialDatasetController();
        datasetPager.listener = this;
        // Unlike the add path, this controller is marked as editing.
        datasetPager.editMode = true;
        datasetPager.container = rootView.findViewById(R.id.l3v_lin_vsdc_plugin_container);

        for (int i = 0; i < datasetParams.size(); i++) {
            datasetPager.addItem(datasetParams.get(i));
        }

        renderCurrentPage();

        Event event = new ClinicalModuleEvent(3)
                .addTag(Tag.TYPE, "MULTI")
                .addTag(Tag.ID, (String) dataset.id);
        // Starts the "DATASET" tracking that initViews ends with "DATASET_EDIT".
        EventRecorder.startTrackingFor("DATASET", "DATASET_EDIT", event);
    }

    @Override
    public boolean canSave() {
        // No controller means nothing has been loaded, so there is nothing to save.
        return (datasetPager != null && datasetPager.hasUnsavedChanges());
    }

    @Override
    public void onVSExistingScoreCalculated(Style score, ServerError err) {
        // Same handling as onVSScoreCalculated: on success the score fills the selected component;
        // on error the message is shown and the form goes back one page.
        super.onVSExistingScoreCalculated(score, err);

        ViewUtils.logError(err, "onVSExistingScoreCalculated: error=", "q");
        if (err == null) {
            datasetPager.getSelectedComponent().value = score.value;
            datasetPager.getSelectedComponent().label = score.desc;
            datasetPager.getSelectedComponent().color = score.color;
            renderCurrentPage();

            hideProgress();
            loadingView.setVisibility(View.VISIBLE);

        } else {

            ToastUtils.showMessage(activity, err.formatMessage());

            hideProgress();
            loadingView.setVisibility(View.VISIBLE);
            prevPage();
        }
    }

    @Override
    public void onVSDatasetAdded(String strDateItemID, ServerError err) {
        Logger2.verbose("q", "onVSDatasetAdded: strAdID=" + strDateItemID + ", err=" + err);
        // On success, records one DS_EDIT_DEVICE_PARAMS counter if any page's non-empty input
        // differs from its lastValue, ignoring case. Example: input "72" with lastValue "75"
        // records it; a null lastValue never does.
        if (err == null) {
            try {
                String datasetname = getDisplayName();
                for (Object entry : datasetPager.items) {
                    DatasetComponent comp = (BasePage) entry;
                    boolean pathIsUpdated = false;
                    if (comp.inputValue != null && !comp.inputValue.isEmpty()) {
                        if (comp.lastValue != null) {
                            pathIsUpdated = !comp.lastValue.equalsIgnoreCase(comp.inputValue);
                        }
                    }

                    if (pathIsUpdated) {
                        Event event = new AnalyticsCounter(DataSource.DS_EDIT_DEVICE_PARAMS);
                        event.addTag(Tag.TYPE, "MULTI");
                        EventRecorder.recordEvent(event);
                        break;
                    }
                }
                String params = getDatasetParamValues();

                Logger2.debug("q", "onVSDatasetAdded: datasetname: " + datasetname
                        + ", patient code: " + selectedPatient.item.patient.codeText + ", params: " + params);
            } catch (Exception e) {
                ViewUtils.logError("onVSDatasetAdded: exception=", e.getMessage(), "q");
            }
        }
        super.onVSDatasetAdded(strDateItemID, err);
    }

    @Override
    public void onVSDatasetEdited(ServerError err) {
        if (err == null) {
            try {
                String datasetname = getDisplayName();
                String params = getDatasetParamValues();

                Logger2.debug("q", "onVSDatasetEdited: params=" + params);
                // Sends a vitals-edited clinical event with the dataset name, patient code and
                // parameter values; a failure is logged and the base callback still runs.
                DGMClinicalLogHelper.sendClinicalEvent(activity.vsModule, DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VITALS_EDITED,
                        "datasetname: " + datasetname + ", patient code: " + selectedPatient.item.patient.codeText + ", params: " + params);

            } catch (Exception e) {
                ViewUtils.logError("onVSDatasetEdited: exception=", e.getMessage(), "q");
            }
        }
        super.onVSDatasetEdited(err);
    }

    @Override
    public void onVSDatasetError(ServerError err) {
        // Only when no error was passed, a vitals-deleted clinical event with the dataset name and
        // patient code is sent before the base callback.
        if (err == null) {
            try {
                String datasetname = getDisplayName();

                DGMClinicalLogHelper.sendClinicalEvent(activity.vsModule, DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VITALS_DELETED,
                        "datasetname: " + datasetname + ", patient code: " + selectedPatient.item.patient.codeText);

            } catch (Exception e) {
                Logger2.error("q", e.getMessage());
            }
        }
        super.onVSDatasetError(err);
    }

    @Override
    public void onValid() {
        // Re-enables next and save with their normal tints; prevPage and refreshDatasets check
        // this enabled state.
        fabNext.setEnabled(true);
        fabNext.setBackgroundTintList(AppCompatResources.getColorStateList(activity.getApplicationContext(), R.color.fab_normal));
        fabSave.setEnabled(true);
        fabSave.setBackgroundTintList(AppCompatResources.getColorStateList(activity.getApplicationContext(), R.color.fab_save));

    }

    @Override
    public void onInvalid(BaseValidator validator) {
        // Only a required validator disables next and save; a failing optional one leaves them as
        // they are.
        if (validator.isRequired()) {
            fabNext.setEnabled(false);
            fabNext.setBackgroundTintList(AppCompatResources.getColorStateList(activity.getApplicationContext(), R.color.fab_disabled));
            fabSave.setEnabled(false);
            fabSave.setBackgroundTintList(AppCompatResources.getColorStateList(activity.getApplicationContext(), R.color.fab_disabled));
        }
    }

    @Override
    public void onVSGetParameterValue(String strDatasetId, String strParameterValue, String strParameterUnit, String strParamSubItemDesc, String strIndex, String strStartTime, String strEndTime, ServerError err) {
        super.onVSGetParameterValue(strDatasetId, strParameterValue, strParameterUnit, strParamSubItemDesc, strIndex, strStartTime, strEndTime, err);

        Logger2.verbose("q", "onVSGetParameterValue");
        // Progress ends before the reply is checked, and whatever the outcome, the selected page
        // is rendered and its header refreshed at the end.
        hideProgress();
        if (err == null) {
            long startTimeLong = Long.valueOf(strStartTime);
            long endTimeLong = Long.valueOf(strEndTime);
            long timeWindow = endTimeLong - startTimeLong;
            DatasetComponent component = datasetPager.getSelected();
            Logger2.verbose("d", "setRefreshListener");
            // The selected component gets this fragment as listener before any value is applied to
            // it.
            component.listener = this; // lets the selected component call back into this fragment

            // A value is accepted only with a non-empty sub-item description, a start time other
            // than -1, and end not before start. Example: start 1000 and end 1600 gives a window
            // of 600 and is accepted; start 1000 and end 900 gives -100 and shows the no-data
            // message.
            if (strParamSubItemDesc != null &&
                    strParamSubItemDesc.isEmpty() == false &&
                    startTimeLong != -1 &&
                    timeWindow >= 0) {

                // The value is applied only if it belongs to the page still selected, so a reply
                // for a page already left is dropped.
                if (datasetPager.getSelectedComponent().id.equalsIgnoreCase(strDatasetId)) {
                    datasetPager.getSelected().onParameterValue(strDatasetId, strParameterValue, strParameterUnit, strParamSubItemDesc, strIndex, strStartTime, strEndTime);
                }

            } else {
                ToastUtils.showMessage(activity, getString(R.string.vs_get_parameter_value_no_data));
            }
        } else {
            ToastUtils.showMessage(activity, err.formatMessage());
        }

        datasetPager.renderSelected(this);
        refreshPageHeader();
    }

    @Override
    public boolean onVSGetScoreValue(String paramID, String parameterValue, String parameterUnit, String startTime, String endTime, ServerError err) {
        // The reply is handled only when the base accepts it; otherwise the validation-fail
        // message is shown, the page is re-rendered, and false is returned.
        if (super.onVSGetScoreValue(paramID, parameterValue, parameterUnit, startTime, endTime, err)) {
            Logger2.verbose("q", "onVSGetScoreValue");

            hideProgress();

            if (err == null) {
                long startTimeLong = Long.valueOf(startTime);
                long endTimeLong = Long.valueOf(endTime);
                long timeWindow = endTimeLong - startTimeLong;
                DatasetComponent component = datasetPager.getSelected();
                Logger2.verbose("d", "setRefreshListener");
                component.listener = this; // lets the selected component call back into this fragment

                // Same acceptance rule as for parameter values, but checked on the value itself
                // instead of a sub-item description.
                if (parameterValue != null && parameterValue.isEmpty() == false && startTimeLong != -1 && timeWindow >= 0) {
                    if (datasetPager.getSelectedComponent().id.equalsIgnoreCase(paramID)) { // check if the right subitem has received the value
                        datasetPager.getSelected().updateFromScoreValue(paramID, parameterValue, parameterUnit, startTime, endTime);
                    }

                } else {
                    ToastUtils.showMessage(activity, getString(R.string.vs_get_parameter_value_no_data));

                    // type 11 items still take the received value
                    if (ViewUtils.typeOf(datasetPager.getSelectedComponent().typeCode) == 11) {
                        if (datasetPager.getSelectedComponent().id.equalsIgnoreCase(paramID)) { // check if the right subitem has received the value
                            datasetPager.getSelected().updateFromScoreValue(paramID, parameterValue, parameterUnit, startTime, endTime);
                        }
                    }
                }

            } else {
                ToastUtils.showMessage(activity, err.formatMessage());
            }

            datasetPager.renderSelected(this);
            refreshPageHeader();
            return true;
        }

        ToastUtils.showMessage(activity, getString(R.string.vs_validation_fail));
        datasetPager.renderSelected(this);
        refreshPageHeader();

        return false;
    }

}
