package app.cdss.driver;

import androidx.annotation.NonNull;

import app.cdss.model.ParameterTypes;

/**
 * A device parameter as the CDSS server reports it: its code, label, current value and unit.
 */
public final class CdssParam {

    public String paramId = "";
    public String paramName = "";
    public String label = "";
    public String description = "";
    public String value = "";
    public String unitName = "";
    public String unitId = "";
    public Integer type;
    public ParameterTypes category = ParameterTypes.UNKNOWN;
    public CdssParamInputType inputType = CdssParamInputType.STRING;

    @NonNull
    @Override
    public String toString() {
        return String.format("{paramId=%s, label=%s, value=%s, unit=%s, unitId=%s, category=%s}",
                this.paramId, this.label, this.value, this.unitName, this.unitId, this.category);
    }
}
