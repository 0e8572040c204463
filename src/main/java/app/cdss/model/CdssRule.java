/*
 * Holds one rule's id, name, description and four flags, with setters and a short toString.
 */
package app.cdss.model;

import java.util.Arrays;

public final class CdssRule {
    public int ruleId;
    public String name;
    public String description;
    public boolean enabled;
    public boolean checked;
    public boolean valid;
    public boolean visible;

    /**
     * A new rule has an empty name and description and starts enabled, checked, valid and visible,
     * while ruleId stays 0.
     */
    public CdssRule() {
        name = "";
        description = "";
        FormulaKind kind = FormulaKind.UNKNOWN;

        enabled = true;
        checked = true;
        valid = true;
        visible = true;
    }

    public final void setValid(boolean value) {
        this.valid = value;
    }

    public final void setVisible(boolean value) {
        this.visible = value;
    }

    public final void setChecked(boolean isEnabled) {
        this.checked = isEnabled;
    }

    public final void setEnabled(boolean boolValue) {
        this.enabled = boolValue;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setRuleId(int value) {
        this.ruleId = value;
    }

    /**
     * Only ruleId, name and enabled are printed, e.g. "ruleId: 3, name: R, enabled: true";
     * description and the other flags are left out.
     */
    @Override
    public String toString() {
        var objects = new Object[3];

        objects[0] = this.ruleId;
        objects[1] = this.name;
        objects[2] = this.enabled;
        String format = "ruleId: %d, name: %s, enabled: %s";
        return String.format(format, Arrays.copyOf(objects, objects.length));
    }
}
