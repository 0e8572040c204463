/*
 * The constructors set kind to 1 or to a given value. The no-argument form fills value and desc
 * with "" and color with #00000000, while the boolean and int forms leave all three strings null.
 * toString formats only kind 1 and falls back to Object's form otherwise.
 */
package app.style;

public final class Style {
    public final int kind;
    public String value;
    public String desc;
    public String color;

    public Style(int kind) {
        this.kind = kind;
    }

    public Style() {
        this.kind = 1;
        this.value = "";
        this.desc = "";
        this.color = "#00000000";
    }

    public Style(boolean v) {
        this.kind = 1;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                return "a {value=" + this.value + ", desc=" + this.desc + ", color=" + this.color + "}";
            default:
                return super.toString();
        }
    }
}
