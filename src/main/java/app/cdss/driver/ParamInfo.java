/*
 * Describes one device parameter with names, a string id, numeric unit and type codes and a
 * category. Equality and hashing use only paramId, unitId and type, so the names and category
 * never affect them.
 */
package app.cdss.driver;

import androidx.annotation.NonNull;

import app.cdss.model.ParameterTypes;

@SuppressWarnings({"ALL", "EmptyMethod"})
public final class ParamInfo {
    public final String TAG = ParamInfo.class.getSimpleName();

    public String name = "";
    public String paramName = "";
    public String paramId = "";
    public String unitName = "";
    public int unitId;
    public int type;
    public ParameterTypes category = ParameterTypes.UNKNOWN;

    public ParamInfo() {}

    // Parses unitId and type with Integer.parseInt, so a non-numeric string throws
    // NumberFormatException and no object is made.
    public ParamInfo(String name, String paramId, String unitId, String type) {
        this();
        this.name = name;
        this.paramId = paramId;
        this.unitId = Integer.parseInt(unitId);
        this.type = Integer.parseInt(type);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ParamInfo) {
            ParamInfo other = (ParamInfo) obj;
            return other.paramId.equals(this.paramId) && other.unitId == this.unitId && other.type == this.type;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Starts from a fixed seed, which is replaced by -2056800930 plus paramId when paramId
        // parses as an int, then folds in unitId and type with wrapping int arithmetic. Equal
        // objects share the same paramId text, so they always get the same hash.
        int _result = -1725683666;

        try {
            int _paramId = Integer.parseInt(this.paramId);
            _result = -2056800930 + _paramId;
        } catch (Exception e) {
            // biarkan nilainya default
        }

        _result = _result * -1521134295 + this.unitId;
        _result = _result * -1521134295 + this.type;

        return _result;
    }

    @Override
    @NonNull
    public String toString() {
        return String.format("%s {paramName: %s, paramId: %s, unitName: %s, unitId: %d, type: %d}",
                TAG, paramName, paramId, unitName, unitId, type);
    }
}
