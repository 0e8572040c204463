package app.content.model;

/**
 * Single choice option of an EntryDraft
 */
public final class ItemOption {
    /**
     * Each option is copied into one ChoiceItem by EntryDraft.toMeasurement.
     */
    public String id;
    public String label;
    public String value;
    public String color;
    public String scoreText;
} // class ItemOption
