package app.model.display;

import app.util.StringUtils2;

public final class CaptionedField extends DisplayField {

    public String caption;

    @Override
    public final String toDisplayText() {
        // Shows the caption where the base class shows the value, and keeps an empty label instead
        // of falling back to name.
        return String.format("%s %s %s", label, caption, unit);
    }

    /**
     * Check if the {@link #caption} of this {@link CaptionedField} differs from its value
     */
    public final boolean isChanged() {
        return !StringUtils2.areEqual(this.caption, this.value, true);
    }
}
