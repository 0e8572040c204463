package app.content.model;

/**
 * Option entry of an Indicator
 */
public final class OptionEntry {

    /**
     * Indicator.toMeasurement copies each entry into a ChoiceItem, with type becoming its color.
     */
    public String id;
    public String name;
    public String value;
    public String type;

    public OptionEntry() {
    }
}
