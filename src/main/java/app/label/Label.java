/*
 * A mutable label with index -1 and an empty text and tooltip until set; toString returns only the
 * text, so it yields null after setText(null).
 */
package app.label;

public final class Label {
    public int index;
    public String text;
    public String tooltip;

    public Label() {
        this.index = -1;
        this.text = "";
        this.tooltip = "";
    }

    public final void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    @Override
    public final String toString() {
        return text;
    }
}
