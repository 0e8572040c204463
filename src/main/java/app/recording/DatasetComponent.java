/*
 * Holds the editing state of one dataset entry bound to a Measurement. It keeps the values it
 * started with (originalValue, originalIndex), the current ones (lastValue, lastIndex), and
 * change, validity and edit-mode flags. A DatasetController walks these components to build save
 * and score lists, so the has* checks below decide which entries count as filled. Subclasses
 * supply refresh. bindParameter must run before anything that reads parameter, such as
 * getInputType, isHeaderType or the controller's list builders.
 */
package app.recording;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.content.model.Measurement;
import app.unit.timer.UnitTimerController;
import app.vitalsigns.dataset.DatasetBaseFragment;

import chart2.ArrayUtils;

public abstract class DatasetComponent {
    public boolean changed;
    /**
     * The controllers compare this with list positions, so it should match the entry's place in
     * their list.
     */
    public final int index;
    public String inputValue;
    public String lastIndex;
    public String lastValue;
    public final TextChangeListener valueObserver;
    public DatasetController controller;
    public boolean editMode;
    public DatasetBaseFragment listener;
    public UnitTimerController deviceParamHandler = null;
    public Measurement parameter;
    public String originalIndex;
    public String originalValue;
    public boolean valid;
    public static final int DEFAULT_FLAG = 0;

    public DatasetComponent(int i) {
        this.valid = true;
        this.valueObserver = new TextChangeListener(0, this);
        this.inputValue = "";
        this.changed = false;
        this.controller = null;
        this.editMode = false;
        this.index = i;
    }

    /**
     * Outside edit mode the Measurement passed in is cleared in place, so a new entry starts with
     * empty original and last values. In edit mode its stored value and description become both
     * the original and the current pair.
     */
    public void bindParameter(Measurement measurement) {
        DatasetComponent datasetComponent;
        this.parameter = measurement;
        if (!this.editMode) {
            datasetComponent = this;
            measurement.value = "";
            measurement.description = "";
        } else {
            datasetComponent = this;
        }
        String str = datasetComponent.parameter.value;
        datasetComponent.originalValue = str;
        datasetComponent.lastValue = str;
        String str2 = datasetComponent.parameter.description;
        datasetComponent.originalIndex = str2;
        datasetComponent.lastIndex = str2;
    }

    public final void clearDeviceParam() {
        Logger2.debug("d", "clearDeviceParamHandler");
        UnitTimerController unitTimerController = this.deviceParamHandler;
        if (unitTimerController != null) {
            unitTimerController.clearTimer();
            this.deviceParamHandler = null;
        }
    }

    public void onDataChanged() {
    }

    // Android input types: 12290 signed decimal number, 4098 signed number, 1 plain text
    public final int getInputType() {
        // Example: a decremented code of 3 returns 4098, codes 8 and 10 fall through to 12290, and
        // 5 returns 1.
        int decrementChecked = ArrayUtils.decrementChecked(ViewUtils.typeOf(this.parameter.typeCode));
        if (decrementChecked != 1) {
            if (decrementChecked == 3) {
                return 4098;
            }
            if (decrementChecked != 8 && decrementChecked != 10) {
                return 1;
            }
        }
        return 12290;
    }

    public boolean isChanged() {
        return this.changed;
    }

    /**
     * A null and an empty lastIndex both count as no index; hasValue and hasOriginalValue follow
     * the same rule.
     */
    public final boolean hasIndex() {
        String str = this.lastIndex;
        return (str == null || str.isEmpty()) ? false : true;
    }

    public boolean hasValue() {
        String str = this.lastValue;
        return (str == null || str.isEmpty()) ? false : true;
    }

    public final boolean hasOriginalValue() {
        String str = this.originalValue;
        return (str == null || str.isEmpty()) ? false : true;
    }

    /**
     * False when no Measurement is bound yet. Type 15 marks header entries, which the controllers
     * skip when checking for changes.
     */
    public final boolean isHeaderType() {
        Measurement measurement = this.parameter;
        return measurement != null && ViewUtils.typeOf(measurement.typeCode) == 15;
    }

    /**
     * Only the fourth argument is kept; the others are only logged. Outside edit mode it becomes
     * both inputValue and originalValue and the method returns true. In edit mode nothing is
     * stored and it returns false.
     */
    public boolean onParameterValue(String str, String str2, String str3, String str4, String str5, String str6, String str7) {
        StringBuilder builder = new StringBuilder("onVSGetParameterValue: datasetItemID=").append(str).append(", value=").append(str4).append(", index value = ");
        builder.append(str5).append(", unit=").append(str3).append(", unitID=");
        builder.append(str2);
        Logger2.verbose("d", builder.toString());
        boolean z = this.editMode;
        boolean z2 = !z;
        if (!z) {
            this.inputValue = str4;
            setOriginalValue(str4);
            return z2;
        }
        Logger2.warn("d", "onVSGetParameterValue: edit mode detected");
        return z2;
    }

    public abstract void refresh();

    public void setChanged(boolean z) {
        ViewUtils.logBoolean("setChanged: ", "d", z);
        this.changed = z;
    }

    public final void setLastIndex(String str) {
        Logger2.verbose("d", ("setLastIndex: " + str + "  (previous: " + this.lastIndex + ")"));
        this.lastIndex = str;
    }

    public final void setLastValue(String str) {
        Logger2.verbose("d", ("setLastValue: " + str + "  (previous: " + this.lastValue + ")"));
        this.lastValue = str;
    }

    /**
     * Logs this component's toString, so a subclass's toString runs on every call.
     */
    public final void setOriginalValue(String str) {
        String str2 = this.originalValue;
        String description = toString();
        StringBuilder builder = new StringBuilder("setOriginalValue: ").append(str).append("  (previous: ").append(str2).append(") --- ");
        builder.append(description);
        Logger2.debug("d", builder.toString());
        this.originalValue = str;
    }

    /**
     * Stores nothing; apart from logging, its only effect is the result, true outside edit mode
     * and false in it.
     */
    public boolean updateFromScoreValue(String str, String str2, String str3, String str4, String str5) {
        Logger2.verbose("d", new StringBuilder("updateFromScoreValue: datasetItemID=").append(str).append(", value=").append(str2).append(", inputvalue=").append(str3).toString());
        boolean z = this.editMode;
        boolean z2 = !z;
        if (z) {
            Logger2.warn("d", "updateFromScoreValue: edit mode detected");
        }
        return z2;
    }
}
