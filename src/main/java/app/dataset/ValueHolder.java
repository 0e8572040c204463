/*
 * Holds value, desc and color strings, all starting empty, plus a fixed kind. toString formats
 * them only for kind 1, so the kind-0 holders EditHolder creates print in Object's form.
 */
package app.dataset;

public final class ValueHolder {
    public final int kind;
    public String value;
    public String desc;
    public String color;

    public ValueHolder(int kind) {
        this.kind = kind;
        this.value = "";
        this.desc = "";
        this.color = "";
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                return String.format("%s {value=%s, desc=%s, color=%s}", "M",
                        this.value, this.desc, this.color);
            default:
                return super.toString();
        }
    }
}
