/*
 * bind builds the row. It inflates layoutRes without attaching it, stores the label, value, unit,
 * detail and action views in fields, and wires RefreshClickListener buttons for refresh, reset and
 * action. Only after all that does it add the row to the container. The other methods redraw those
 * stored views from parameter, lastValue and the controller, and each view setter logs and skips
 * when its view was not found. A RenderedDatasetController must be attached through bindItem
 * before validateInput or resetValues run, because both reach the host context through getItem.
 */
package app.ui.rows;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.archive.Logger2;
import app.clicks.MultiTypeHandler;
import app.collections.ViewUtils;
import app.content.model.Measurement;
import app.dgm.util.DgmDispatcher;
import app.form.ComponentValidationListener;
import app.recording.DatasetComponent;
import app.recording.DatasetController;
import app.recording.RenderedDatasetController;
import app.util.ToastUtils;
import app.vitalsigns.dataset.DatasetBaseFragment;
import app.vitalsigns.dataset.VitalSignsBaseFragment;
import ui.validation.BaseValidator;

/**
 * Base row of the parameter entry form: inflates the row layout and
 * draws the parameter label, value and unit.
 */
public abstract class BaseRowView extends DatasetComponent {
    /**
     * Must be set to a non-zero layout id before bind, because VALUE_NONE (0) makes bind return
     * without rendering anything.
     */
    public int layoutRes = 0;
    /**
     * Set by bind after inflation. highlightRow and the formatted branch of updateLabel look up
     * views through it.
     */
    public View rowView = null;
    public TextView labelView = null;
    public TextView valueView = null;
    public TextView unitView = null;
    public View actionView = null;
    /**
     * unitText, elapsedText and detailContainer are filled only when the layout has the refresh
     * container; otherwise they stay null.
     */
    public TextView unitText = null;
    public TextView elapsedText = null;
    public View detailContainer = null;
    /**
     * Position used for striping. The default -1 gives -1 % 2 = -1 in Java, so a row with no index
     * is never highlighted.
     */
    public int rowIndex = -1;
    public boolean selected = false;
    public static final int VALUE_NONE = 0;

    public BaseRowView(int editMode) {
        super(editMode);
    }

    /**
     * Wrapper for the validation methods
     */
    public final void validateInput(EditText input) {
        // Builds a validator bound to the input for this parameter, with deviceParamHandler as the
        // dispatcher's second value. It registers the controller's validation listener first and
        // then a listener for this row.
        Logger2.verbose("c", "prepareValidation");
        RenderedDatasetController controller = this.getItem();
        Context context = controller.getHostContext();
        try {
            DgmDispatcher mgr = new DgmDispatcher(context);
            mgr.second = deviceParamHandler;
            Measurement paramDef = this.parameter;
            BaseValidator validator = mgr.attachToTextView(paramDef, input);
            RenderedDatasetController domainItem = getItem();
            validator.addListener(domainItem.getValidationListener());
            ComponentValidationListener rowListener = new ComponentValidationListener(this, input, 1);
            validator.addListener(rowListener);
            try {
                // Pushes the current state to the listeners right away. A failure here is logged
                // as an update error, while a failure while building the validator is logged as an
                // init error. Both show the same toast.
                validator.notifyListeners();
            } catch (Exception e) {
                String msg = e.getMessage();
                msg = "validation update error: " + msg;
                Logger2.error("c", msg);
                String errMsg = context.getString(2131952692);
                ToastUtils.showToast(context, errMsg);
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            msg = "validation init error: " + msg;
            Logger2.error("c", msg);
            String errMsg = context.getString(2131952692);
            ToastUtils.showToast(context, errMsg);
        }
    }

    public void bind(VitalSignsBaseFragment fragment, View parent) {
        String logName = "c";
        Measurement eParam1 = parameter;
        String message = "renderRow: item=" + eParam1;
        Logger2.verbose(logName, message);

        int containerId = 2131298149;
        // If the container or the layout id is missing, nothing is inflated and the row fields
        // keep their earlier values.
        LinearLayout container = parent.findViewById(containerId);
        if (container == null) {
            message = "renderRow: WARN: container layout is null!";
            Logger2.warn(logName, message);
            return;
        }
        int layoutResId = layoutRes;
        if (layoutResId == VALUE_NONE) {
            message = "renderRow: WARN: invalid layout resourceId!";
            Logger2.warn(logName, message);
            return;
        }
        Activity activity = fragment.getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // attachToRoot is false, so the row can be fully set up before the single
        // container.addView at the end.
        View rowView1 = inflater.inflate(layoutResId, container, false);
        if (rowView1 == null) {
            message = "renderRow: WARN: error in layout! must check";
            Logger2.warn(logName, message);
            return;
        }
        // rowView must be assigned before highlightDefault, which finds its child through this
        // field. A subclass override of highlightDefault is the one called here.
        rowView = rowView1;
        MultiTypeHandler layoutCallback = new MultiTypeHandler(11, this);
        uiutils.ToastUtils.runOnView(null, layoutCallback, rowView1);

        highlightDefault();

        int refreshContainerId = 2131298262;
        // Only layouts with the refresh container get the detail, unit-change and elapsed views
        // and the refresh (action 0) and reset (action 1) click handlers.
        View refreshContainer = rowView1.findViewById(refreshContainerId);
        if (refreshContainer == null) {
            message = "renderRow: refresh buttons container not found in this layout";
            Logger2.verbose(logName, message);
        } else {
            int detailId = 2131298249;
            View detailRoot = rowView1.findViewById(detailId);
            detailContainer = detailRoot;

            //      Initialize unit change holder
            int unitId = 2131298252;
            TextView unitTv = rowView1.findViewById(unitId);
            unitText = unitTv;

            if (unitTv == null) {
                message = "renderRow: WARN: view UnitChange is null!";
                Logger2.warn(logName, message);
            }

            int timeId = 2131298248;
            TextView timeTv = rowView1.findViewById(timeId);
            elapsedText = timeTv;

            if (timeTv == null) {
                message = "renderRow: WARN: view Elapsed is null!";
                Logger2.warn(logName, message);
            }

            int refreshButtonId = 2131298250;
            View refreshButton = rowView1.findViewById(refreshButtonId);
            View.OnClickListener refreshListener = new RefreshClickListener(this, 0);
            refreshButton.setOnClickListener(refreshListener);

            int resetButtonId = 2131298251;
            View resetButton = rowView1.findViewById(resetButtonId);
            View.OnClickListener resetListener = new RefreshClickListener(this, 1);
            resetButton.setOnClickListener(resetListener);
        }
        Measurement recordParam = parameter;
        // The canBeRequestedText string is parsed as a flag. When it is true, the refresh
        // container is shown and the fragment, which must then be a DatasetBaseFragment, becomes
        // the listener that refresh clicks call. When it is false, the container is set to GONE.
        boolean isEnabled = ToastUtils.parseBool(recordParam.canBeRequestedText);
        if (isEnabled) {
            if (refreshContainer != null) {
                refreshContainer.setVisibility(View.VISIBLE);
                // Init device refresh listener
                DatasetBaseFragment datasetFragment = (DatasetBaseFragment) fragment;
                Logger2.verbose("d", "setRefreshListener");
                this.listener = datasetFragment;
            }
        } else {
            if (refreshContainer != null) {
                int visibility = View.GONE;
                refreshContainer.setVisibility(visibility);
            }
        }

        int unitId = 2131298011;
        TextView unitTv = rowView1.findViewById(unitId);
        unitView = unitTv;

        updateUnit();

        int labelId = 2131298010;
        TextView labelTv = rowView1.findViewById(labelId);
        labelView = labelTv;

        updateLabel();

        int currentId = 2131296863;
        TextView valueTv = rowView1.findViewById(currentId);
        valueView = valueTv;

        // A non-empty lastValue wins over the parameter's stored value: lastValue "72" shows 72,
        // while a null or empty lastValue shows parameter.value.
        String lastVal = lastValue;
        if (lastVal == null || lastVal.isEmpty()) {
            Measurement currentParam = parameter;
            String value = currentParam.value;
            setValue(value);
        } else {
            setValue(lastValue);
        }

        int actionId = 2131296310;
        View actionBtn = rowView1.findViewById(actionId);
        actionView = actionBtn;
        if (actionBtn != null) {
            // Action code 2 makes a click show a toast, and the button is visible only while
            // parameter.enabled is false.
            View.OnClickListener actionListener = new RefreshClickListener(this, 2);
            actionBtn.setOnClickListener(actionListener);
            Measurement actionParam = parameter;
            boolean shouldShow = actionParam.enabled;
            setActionVisible(!shouldShow);
        }
        container.addView(rowView1);
    }

    public void onUnbind() {
    }


    /**
     * Attaches the controller when it is a rendered dataset controller.
     */
    public final void bindItem(DatasetController domainItem) {
        // Any other controller type is ignored, which leaves the previous controller and editMode
        // in place.
        if (domainItem instanceof RenderedDatasetController) {
            this.controller = domainItem;
            this.editMode = domainItem.editMode;
        }
    }

    /**
     * Shows the action view, or makes it invisible.
     */
    public final void setActionVisible(boolean valid) {
        View actionView = this.actionView;
        if (actionView != null) {
            // 4 is View.INVISIBLE, so a hidden action view still takes up its space; true gives 0,
            // which is View.VISIBLE.
            int visible = 4;
            if (valid) {
                visible = 0;
            }
            actionView.setVisibility(visible);
        }
    }

    /**
     * Colors the background of the given child view on even rows.
     */
    public final void highlightRow(int parentId) {
        int modulus = rowIndex % 2;
        // Rows 0, 2 and 4 get the color, while odd rows and -1 keep their background. rowView must
        // already be set by bind.
        if (modulus == 0) {
            View roundrowView = this.rowView;
            View clickLayout = roundrowView.findViewById(parentId);
            if (clickLayout != null) {
                Context context = clickLayout.getContext();
                int color = 2131099830;
                Resources res = context.getResources();
                int colorInt = res.getColor(color);
                clickLayout.setBackgroundColor(colorInt);
            }
        }
    }

    /**
     * Shows the unit change and elapsed texts of a row.
     */
    public void showValues(String unit, String dateTime) {
        View detailContainer = this.detailContainer;
        int visible = View.VISIBLE;
        // The detail container is shown on every call and must not be null, so the row needs the
        // refresh container from bind.
        detailContainer.setVisibility(visible);
        TextView unitText = this.unitText;
        if (unitText != null) {
            // A null unit leaves unitText as it was, an empty one hides it, and any other text is
            // shown.
            if (unit != null) {
                if (unit.isEmpty()) {
                    int gone = View.GONE;
                    unitText.setVisibility(gone);
                } else {
                    unitText.setText(unit);
                    unitText.setVisibility(View.VISIBLE);
                }
            }
        }

        TextView elapsedText = this.elapsedText;
        if (elapsedText != null) {
            // dateTime must not be null, and an empty string hides the elapsed text.
            if (!dateTime.isEmpty()) {
                elapsedText.setText(dateTime);
                elapsedText.setVisibility(View.VISIBLE);
            } else {
                int gone = View.GONE;
                elapsedText.setVisibility(gone);
            }
        }
    }

    /**
     * Draws the parameter name, formatted with a resource string when the start time flag is set.
     */
    public final void updateLabel() {
        int stringId = 2131952735;
        String label;

        Measurement eParam = parameter;
        String startTime = eParam.startTime;
        // The startTime string is parsed as a flag. When it is true, the label is the resource
        // format filled with sdId; otherwise it is sdId alone. The resources are reached through
        // rowView only on the formatted branch.
        boolean needsFmt = ToastUtils.parseBool(startTime);
        if (needsFmt) {
            View label2 = this.rowView;
            android.content.Context context = label2.getContext();
            android.content.res.Resources res = context.getResources();
            String fmt = res.getString(stringId);
            Measurement eParam2 = parameter;
            String sdId = eParam2.sdId;
            label = String.format(fmt, sdId);
        } else {
            Measurement eParam3 = parameter;
            String sdId = eParam3.sdId;
            label = sdId;
        }
        TextView labelView = this.labelView;
        if (labelView != null) {
            labelView.setText(label);
        } else {
            Logger2.verbose("c", "drawParameterName: objViewParameterName: WARN: No view found");
        }
    }

    public final void updateUnit() {
        Measurement eParam = parameter;
        // The unit is read from parameter again on each call, so it shows the parameter's current
        // unit.
        String unit = eParam.unit;
        setUnit(unit);
    }

    public final void setUnit(String unit) {
        TextView unitView = this.unitView;
        if (unitView != null) {
            unitView.setText(unit);
        } else {
            Logger2.verbose("c", "objViewParameterUnit: WARN: No view found");
        }
    }

    public final void setValue(String value) {
        // The value is logged before it is drawn, and a missing value view only adds a log line.
        ViewUtils.logWithPrefix("drawParameterValue: ", value, "c");
        TextView valueView = this.valueView;
        if (valueView != null) {
            valueView.setText(value);
        } else {
            Logger2.verbose("c", "objViewParameterValue: WARN: No view found");
        }
    }

    public void highlightDefault() {
        int clId = 2131298257;
        // Stripes the row's default child, and MediaRowView overrides this with its own child id.
        this.highlightRow(clId);
    }

    public final RenderedDatasetController getItem() {
        RenderedDatasetController controller = null;
        DatasetController item = this.controller;
        // Returns null when no controller is set or it is not rendered, so callers that use the
        // result need a rendered controller bound first.
        if (item != null) {
            if (item instanceof RenderedDatasetController) {
                controller = (RenderedDatasetController) item;
            }
        }
        return controller;
    }

    public final void resetValues() {
        // Needs detailContainer, elapsedText and a rendered controller; unitText may be null. bind
        // sets the three views only when the refresh container exists. Both texts get the same string.
        View detailView = detailContainer;
        int gone = View.GONE;
        // The detail area is hidden first, and the controller is looked up again for each of the
        // two texts.
        detailView.setVisibility(gone);
        TextView unitText = this.unitText;
        RenderedDatasetController item = getItem();
        Context context = item.getHostContext();
        int unknownStringId = 2131952022;
        String unknownString = context.getString(unknownStringId);
        if (unitText != null) {
            unitText.setText(unknownString);
        }

        TextView elapsedText = this.elapsedText;
        RenderedDatasetController item2 = getItem();
        Context context2 = item2.getHostContext();
        String unknownString2 = context2.getString(unknownStringId);
        elapsedText.setText(unknownString2);
    }
}
