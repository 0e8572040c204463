package dataset;

/**
 * One media file of a patient's dataset as the server lists it: id, name and where it is stored.
 */
public final class MediaRecord {
    public String id;
    public String name;
    public String location;
}
