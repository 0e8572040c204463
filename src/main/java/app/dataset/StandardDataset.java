package app.dataset;

/**
 * A dataset the ward can enable for a patient, as the server lists it; its flags come as text.
 */
public final class StandardDataset {
    public String id;
    public String category;
    public String code;
    public String name;
    public String description;
    public String version;
    public String note;
    public String enabledText;
    public String visibleText;
    public String notifyText;
    public String mandatoryText;
    public String sharedText;
}
