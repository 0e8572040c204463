package alarms;

/** Label text with a minute count */
public final class MinuteLabel {
    public int minutes;
    public String text = "";
    @Override
    public final String toString() {
        // Debug form. A fresh label prints {minutes: 0, text: }.
        return "{minutes: " + minutes + ", text: "  + text + "}";
    }
}
