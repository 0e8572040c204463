/*
 * Shows the recorded history of one scheduled dataset for the selected patient. onCreateView
 * builds three horizontal RecyclerViews over shared lists, plus two vertical containers for row
 * labels and values. It hides the editing controls when the user lacks edit permission or the
 * dataset is read-only, and requests the history through getActualDatasetListAsync. onVSHistory
 * rebuilds every list and view from the returned Intervals. The loading flag is set before each
 * request and cleared when onVSHistory runs, so add, edit and delete notifications for this
 * dataset start a reload only when no request is pending.
 */
package app.vitalsigns.dataset;

import app.analytics.AnalyticsCounter;
import app.analytics.recorder.EventRecorder;
import app.archive.Logger2;
import app.clicks.DispatchingCallback;
import app.collections.ViewUtils;
import app.content.model.DisplayText;
import app.content.model.ItemGroup;
import app.content.model.ItemPair;
import app.content.model.ScheduledItem;
import app.dataset.Intervals;
import app.dataset.details.CallbackHolder;
import app.error.ServerError;
import app.list2.DetailRowAdapter;
import app.list2.ImageAdapter;
import app.list2.TimestampAdapter;
import app.motion.MotionUtils;
import app.vitals.row.CallbackHandler;
import model.datasource.DataSource;
import core.DomainItemContainer;
import util.ToastUtils;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper;

import java.util.ArrayList;
import java.util.Locale;

public class VitalsHistoryFragment extends DomainRefreshFragment {
    public static final int DEFAULT_INDEX = 0;
    /**
     * True from each getActualDatasetListAsync request until onVSHistory runs, whether that reply
     * succeeds or fails; it keeps requests from overlapping.
     */
    public boolean loading = false;
    /**
     * Must be set before the view is created, because isReadOnly, the clinical log call and the
     * initial request all read it.
     */
    public ScheduledItem dataset;
    /**
     * Last successful reply. It stays null until the first reply, which keeps the progress bar
     * showing in onCreateView.
     */
    public Intervals history = null;

    public RecyclerView recyclerOne = null;
    public LinearLayoutManager layoutOne = null;
    public TimestampAdapter adapterOne = null;

    public RecyclerView recyclerTwo = null;
    public ImageAdapter adapterTwo = null;
    public LinearLayoutManager layoutTwo = null;

    public RecyclerView recyclerThree = null;
    public DetailRowAdapter adapterThree = null;
    public LinearLayoutManager layoutThree = null;
    /**
     * labels holds every duration entry. recentLabels and recentItems hold at most ten of them in
     * reversed order and back the three recyclers, and rowItems holds one DisplayText per interval
     * row. All four are created in onCreateView and afterwards only cleared and refilled, so the
     * adapters keep the same instances.
     */
    public ArrayList<ItemGroup> labels;
    public ArrayList<ItemGroup> recentLabels;
    public ArrayList<ItemPair> recentItems;
    public ArrayList<DisplayText> rowItems;
    public LinearLayout labelsContainer = null;
    public LinearLayout valuesContainer = null;
    public ProgressBar progressBar;
    public CardView cardView;
    public ImageView warningIcon = null;
    /**
     * When false, interval rows whose value is "10" show a blank instead of their separator text;
     * the same flag sets adapterThree.preferFirstLanguage.
     */
    public boolean showRestricted = false;

    /**
     * This single listener instance is attached to all three recyclers.
     */
    public final DatasetScrollListener scrollListener = new DatasetScrollListener(this);

    public boolean isLoaded = false;
    /**
     * Set when the permission check fails and never cleared in this class, so a denial lasts for
     * the fragment's lifetime.
     */
    public boolean accessDenied = false;

    /**
     * Reloads when an add for this dataset group succeeds (ids compared case-insensitively) and no
     * request is already running; the progress bar replaces the card until onVSHistory.
     * patientCode is not compared.
     */
    @Override
    public final void onVSActualDatasetAdded(ServerError error, String patientCode, String datasetGroupId) {
        super.onVSActualDatasetAdded(error, patientCode, datasetGroupId);

        if (!loading && error == null) {
            if (dataset != null) {
                if (dataset.id.equalsIgnoreCase(datasetGroupId)) {
                    if (activity != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        cardView.setVisibility(View.GONE);
                        loading = true;
                        activity.getActualDatasetListAsync(dataset);
                    }
                }
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug("n", "onCreateView");
        // A history-access analytics event is recorded every time onCreateView runs.
        AnalyticsCounter analyticsCounter = new AnalyticsCounter(DataSource.DS_HISTORY_ACCESS);
        EventRecorder.recordEvent(analyticsCounter);

        View view = inflater.inflate(R.layout.fr_sc_dataset, container, false);
        warningIcon = view.findViewById(R.id.warning_icon);
        // onVSHistory decides this icon's visibility from the interval values.
        warningIcon.setOnClickListener(new DatasetClickListener(this, 0));

        cardView = view.findViewById(R.id.history_vs_constraint_layout);
        progressBar = view.findViewById(R.id.progressBarGeneral);
        labelsContainer = view.findViewById(R.id.itemLabelsContainer);
        valuesContainer = view.findViewById(R.id.itemValuesContainer);

        if (activity != null) {
            // The permission check only runs while access is not yet denied and the dataset is
            // editable, so a denial found earlier is kept without asking again.
            if (!accessDenied && !isReadOnly()) {
                if (!activity.hasPermission("DATASET_EDIT")) {
                    accessDenied = true;
                }
            }
        }

        View historyFAB = view.findViewById(R.id.fab);
        // This reads accessDenied after the permission check above has run.
        if (accessDenied || isReadOnly()) {
            historyFAB.setVisibility(View.GONE);
        } else {
            historyFAB.setOnClickListener(new DatasetClickListener(this, 1));
        }

        if (selectedPatient != null) {
            datePicker = new com.google.android.material.datepicker.PatientHeader(view);

            if (activity.serviceHelper.service.isAnonymized()) {
                datePicker.showItem(selectedPatient.item, activity.serviceHelper.service.isAnonymized());
            } else {
                datePicker.showPatient(getContext(), activity.patientFormat, new DomainItemContainer(selectedPatient.item));
            }
            // Logs a clinical viewing event that carries the patient's code text and the dataset's
            // sdId; it is sent only when a patient is selected.
            DGMClinicalLogHelper.sendClinicalEvent(activity.vsModule,
                    DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VIEWING_VITALS_DATASET_HISTORY,
                    "patient code: " + selectedPatient.item.patient.codeText + ", dataset id: " + dataset.sdId);
        }

        ImageView addFlowsheetButton = view.findViewById(R.id.btnAddFlowsheet);
        // Follows the same rule as the FAB: denied access or a read-only dataset hides the add
        // button, and otherwise it gets click action 2.
        if (accessDenied || isReadOnly()) {
            addFlowsheetButton.setVisibility(View.GONE);
        } else {
            addFlowsheetButton.setOnClickListener(new DatasetClickListener(this, 2));
            addFlowsheetButton.setVisibility(View.VISIBLE);
        }

        TextView titleTextView = view.findViewById(R.id.dataset_title_text_view);
        if (accessDenied || isReadOnly()) {
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setOnClickListener(new DatasetClickListener(this, 3));
            titleTextView.setVisibility(View.VISIBLE);
        }

        if (dataset != null) {
            TextView titleText = view.findViewById(R.id.dataset_rule_text_view);
            titleText.setText(dataset.name);
        }

        ArrayList<ItemPair> items = new ArrayList<>();
        labels = new ArrayList<>();
        recentLabels = new ArrayList<>();
        recentItems = new ArrayList<>();
        rowItems = new ArrayList<>();

        LinearLayout tl1Header = view.findViewById(R.id.history_header_row2_row_linear_layout);
        View tl2Header = view.findViewById(R.id.history_header_row3_row_linear_layout);

        recyclerOne = view.findViewById(R.id.history_row1_recycler);
        recyclerTwo = view.findViewById(R.id.history_row2_recycler);
        recyclerThree = view.findViewById(R.id.history_row3_recycler);

        adapterTwo = new ImageAdapter();
        // adapterTwo and adapterOne share the same recentLabels list, so refilling it in
        // onVSHistory feeds both rows, and each then only needs notifyDataSetChanged.
        adapterTwo.items = recentLabels;
        adapterTwo.enabledIcon = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.comment_add, null);
        adapterTwo.disabledIcon = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.comment, null);
        adapterTwo.enabled = accessDenied;
        adapterTwo.listener = new DispatchingCallback(3, this);

        layoutTwo = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerTwo.setLayoutManager(layoutTwo);
        ViewUtils.setupRecyclerView(recyclerTwo);
        recyclerTwo.setAdapter(adapterTwo);
        // All three recyclers start at position 0 here; once data arrives, onVSHistory scrolls
        // them to the last entry.
        layoutTwo.scrollToPosition(0);
        recyclerTwo.scrollToPosition(0);
        recyclerTwo.addOnScrollListener(scrollListener);

        adapterOne = new TimestampAdapter();
        adapterOne.items = recentLabels;
        adapterOne.context = getContext();

        layoutOne = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerOne.setLayoutManager(layoutOne);
        ViewUtils.setupRecyclerView(recyclerOne);
        recyclerOne.setAdapter(adapterOne);
        layoutOne.scrollToPosition(0);
        recyclerOne.scrollToPosition(0);
        recyclerOne.addOnScrollListener(scrollListener);

        adapterThree = new DetailRowAdapter();
        adapterThree.items = recentItems;
        adapterThree.preferFirstLanguage = showRestricted;
        adapterThree.eventListener = new CallbackHolder(4, this);

        layoutThree = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerThree.setLayoutManager(layoutThree);
        ViewUtils.setupRecyclerView(recyclerThree);
        recyclerThree.setAdapter(adapterThree);
        recyclerThree.scrollToPosition(0);
        layoutThree.scrollToPosition(0);
        recyclerThree.addOnScrollListener(scrollListener);

        // rowKeys is the same rowItems list that onVSHistory fills with one DisplayText per
        // interval.
        adapterThree.rowKeys = rowItems;
        adapterThree.context = getContext();

        // Before any reply, the card is hidden behind the progress bar; if history is already set
        // from an earlier reply, the card stays visible while the new request runs.
        if (history == null) {
            progressBar.setVisibility(View.VISIBLE);
            cardView.setVisibility(View.GONE);
        }

        if (activity != null) {
            // No new request is sent while one is pending; onVSHistory reads the fragment's
            // current view fields, so that reply fills the views created here.
            if (!loading) {
                loading = true;
                activity.getActualDatasetListAsync(dataset);
            }
        }


        return view;
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_generate_report).setVisible(false);
        menu.findItem(R.id.menu_refresh).setVisible(false);
        menu.findItem(R.id.menu_enable_disable_vs_rules).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the same reload rule as the add and edit handlers, but a pending request makes it log
     * and return early instead of being skipped silently.
     */
    @Override
    public final void onVSActualDatasetDeleted(String patientCode, String datasetGroupId, String datasetName, ServerError error) {
        super.onVSActualDatasetDeleted(patientCode, datasetGroupId, datasetName, error);
        if (loading) {
            Logger2.debug("n", "onVSActualDatasetDeleted: waiting..");
            return;
        }

        if (error == null) {
            if (dataset != null) {
                if (dataset.id.equalsIgnoreCase(datasetGroupId)) {
                    if (activity != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        cardView.setVisibility(View.GONE);
                        loading = true;
                        activity.getActualDatasetListAsync(dataset);
                    }
                }
            }
        }
    }


    /**
     * Same reload rule as onVSActualDatasetAdded, triggered by a successful edit of this dataset
     * group.
     */
    @Override
    public final void onVSActualDatasetEdited(String patientCode, String datasetGroupId, String rule, ServerError error) {
        super.onVSActualDatasetEdited(patientCode, datasetGroupId, rule, error);
        if (!loading && error == null) {
            if (dataset != null) {
                if (dataset.id.equalsIgnoreCase(datasetGroupId)) {
                    if (activity != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        cardView.setVisibility(View.GONE);
                        loading = true;
                        activity.getActualDatasetListAsync(dataset);
                    }
                }
            }
        }
    }

    /**
     * True only when the timing code is 2 and the dataset is a score; dataset must not be null.
     */
    public final boolean isReadOnly() {
        return dataset.timingCode() == 2 && dataset.isScore();
    }

    /**
     * After a successful notification for this dataset with a non-empty title, replaces the
     * toolbar action button with an OK button; unlike the settings screen, patientCode is not
     * checked here.
     */
    @Override
    public final void onVSEnableDatasetNotification(String patientCode, String datasetGroupName, String datasetGroupId, String errorTitle, String errorText, ServerError error) {
        super.onVSEnableDatasetNotification(patientCode, datasetGroupName, datasetGroupId, errorTitle, errorText, error);
        if (error == null) {
            if (dataset.id.equalsIgnoreCase(datasetGroupId)) {
                if (!ToastUtils.isEmpty(errorTitle)) {
                    if (activity != null) {
                        activity.connectionHelper.setActionButton(getString(R.string.ok), new CallbackHandler(4, this));
                    }
                }
            }
        }
    }

    /**
     * loading is cleared before anything else, so either outcome allows the next reload. On
     * success, the previous rows, lists and divider views are discarded and rebuilt from the
     * reply.
     */
    @Override
    public final void onVSHistory(Intervals actualDatasetGroup, ServerError error) {
        // Logs -1 as the row count when the reply is null.
        Logger2.verbose("n", String.format(Locale.getDefault(), "onVSHistory: rows: %d", actualDatasetGroup != null ? actualDatasetGroup.intervals.size() : -1));
        loading = false;

        if (error == null) {
            // Score datasets get an extra footer row added to the reply's own interval list, so it
            // becomes the last label row. Its empty separator sends it through the blank-value
            // branch below.
            if (dataset.isScore()) {
                DisplayText footerValue = new DisplayText();
                footerValue.prefix = getString(R.string.msg_ds_hist_score_footer_lbl);
                footerValue.separator = "";
                footerValue.suffix = getString(R.string.msg_ds_hist_score_footer_val);
                actualDatasetGroup.intervals.add(footerValue);
            }

            labelsContainer.removeAllViews();
            valuesContainer.removeAllViews();

            history = actualDatasetGroup;

            labels.clear();
            recentLabels.clear();
            recentItems.clear();
            rowItems.clear();

            // One rowItems entry per interval, the footer row included.
            for (int i = 0; i < history.intervals.size(); i++) {
                rowItems.add(history.getInterval(i));
            }

            for (int i = 0; i < history.durations.size(); i++) {
                // Each duration element is cast to ItemPair, and its entry is kept as a column
                // label.
                labels.add(((ItemPair) history.durations.get(i)).entry);
            }

            // Only the 10 most recent entries are shown, oldest first
            int to = labels.size();
            // Example: with 12 durations, to becomes 10. Indices 0 to 9 are each inserted at the
            // front, so recentLabels ends as [9, 8, …, 0] and entries 10 and 11 are dropped.
            // recentItems is built the same way, so the two lists stay index-aligned.
            if (to > 10) {
                to = 10;
            }

            for (int i = 0; i < to; i++) {
                recentLabels.add(0, labels.get(i));
                recentItems.add(0, (ItemPair) history.durations.get(i));
            }

            // Row height comes from the vs_history_font_size dimension via dpToPixels. One
            // LayoutParams instance is shared by every label and value TextView, so all rows get
            // the same height.
            final float scale = getActivity().getResources().getDimension(R.dimen.vs_history_font_size);
            int pixels = (int) MotionUtils.dpToPixels(getActivity(), scale);
            LinearLayout.LayoutParams t12Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels);

            // Each interval adds exactly one label view and one value view, which keeps the two
            // containers row-aligned.
            for (int i = 0; i < history.intervals.size(); i++) {
                TextView tV12a = new TextView(getActivity());
                tV12a.setLayoutParams(t12Params);
                tV12a.setText(history.getInterval(i).prefix);
                tV12a.setGravity(Gravity.CENTER_VERTICAL);
                tV12a.setTextColor(getActivity().getResources().getColor(R.color.vs_dataset_left_border_grey));
                tV12a.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                labelsContainer.addView(tV12a);

                TextView tV12b;
                if (history.getInterval(i).separator != null && !history.getInterval(i).separator.isEmpty()) {
                    tV12b = new TextView(getActivity());
                    tV12b.setLayoutParams(t12Params);
                    // When the value equals "10" (case-insensitive), the separator text is
                    // replaced by a single space unless showRestricted is set.
                    if (history.getInterval(i).value.equalsIgnoreCase("10")) {
                        if (showRestricted) {
                            tV12b.setText(history.getInterval(i).separator);
                        } else {
                            tV12b.setText(" ");
                        }
                    } else {
                        tV12b.setText(history.getInterval(i).separator);
                    }
                    tV12b.setGravity(Gravity.CENTER_VERTICAL);
                    tV12b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    tV12b.setTextColor(getActivity().getResources().getColor(R.color.vs_dataset_hint_grey));
                    valuesContainer.addView(tV12b);
                } else {
                    tV12b = new TextView(getActivity());
                    tV12b.setLayoutParams(t12Params);
                    tV12b.setText(" ");
                    tV12b.setGravity(Gravity.CENTER_VERTICAL);
                    tV12b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    tV12b.setTextColor(getActivity().getResources().getColor(R.color.vs_dataset_hint_grey));
                    valuesContainer.addView(tV12b);
                }

                // Dividers go only between rows: n intervals give n-1 divider lines in each
                // container, so 4 rows give 3.
                if (i != history.intervals.size() - 1) {

                    LayoutInflater li = LayoutInflater.from(labelsContainer.getContext());
                    li.inflate(R.layout.layout_line, labelsContainer, true);

                    LayoutInflater liC = LayoutInflater.from(valuesContainer.getContext());
                    liC.inflate(R.layout.layout_line, valuesContainer, true);
                }
            }


            // The adapters are refreshed only after the shared lists are refilled. Each recycler
            // then scrolls to the last index, which after the reversal holds the entry taken from
            // index 0 of durations.
            adapterTwo.notifyDataSetChanged();
            adapterOne.notifyDataSetChanged();
            adapterThree.notifyDataSetChanged();

            recyclerTwo.scrollToPosition(recentLabels.size() - 1);
            recyclerThree.scrollToPosition(recentLabels.size() - 1);
            recyclerOne.scrollToPosition(recentLabels.size() - 1);

            progressBar.setVisibility(View.GONE);
            cardView.setVisibility(View.VISIBLE);
            // The icon is hidden first and shown again if any interval value equals "10", the same
            // test that can blank a row's separator.
            warningIcon.setVisibility(View.GONE);

            for (int i = 0; i < history.intervals.size(); i++) {
                if (history.getInterval(i).value.equalsIgnoreCase("10")) {
                    warningIcon.setVisibility(View.VISIBLE);
                    break;
                }
            }
        } else {
            // On error, the lists and views from the previous reply are left in place; only the
            // progress bar is removed.
            progressBar.setVisibility(View.GONE);
            cardView.setVisibility(View.VISIBLE);
            ToastUtils.showMessage(activity, error.formatMessage());
        }

    }
}
