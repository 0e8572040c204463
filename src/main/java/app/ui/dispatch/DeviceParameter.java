package app.ui.dispatch;

/**
 * One parameter a device sent: its name, code, time, unit and value.
 */
public final class DeviceParameter {
    public final int kind;

    public String label;

    public String code;

    public String alias;

    public String unit;

    public String description;

    public DeviceParameter() {
        this(0);
    }

    public DeviceParameter(int kind) {
        this.kind = kind;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setCode(String code) {
        this.code = code;
    }

    public final void setAlias(String alias) {
        this.alias = alias;
    }

    public final void setUnit(String unit) {
        this.unit = unit;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return this.label + "=" + this.description + " " + this.unit;
    }
}
