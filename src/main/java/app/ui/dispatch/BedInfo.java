/*
 * Mutable bed description with code, label, description, unit and alias, each null until set.
 */
package app.ui.dispatch;

public final class BedInfo {
    public String code;
    public String label;
    public String description;
    public String unit;
    public String alias;

    public BedInfo() {
    }

    /**
     * kind is not read, so this builds the same empty object as the no-arg constructor.
     */
    public BedInfo(int kind) {
    }

    public final void setCode(String code) {
        this.code = code;
    }

    public final void setLabel(String label) {
        this.label = label;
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

    /**
     * alias is not printed, and unset fields show as null, e.g. "{null: null, code: null, unit:
     * null}".
     */
    @Override
    public String toString() {

        String nameValue = this.label;
        String descriptionValue = this.description;

        String codeValue = this.code;
        String unitValue = this.unit;

        return "{" + nameValue + ": " + descriptionValue
            + ", code: " + codeValue
            + ", unit: " + unitValue + "}";
    }
}
