package core;

/**
 * A bed of the ward as a domain item holds it: its ids and names, where it stands, and its status.
 */
public final class BedData {
    public String id = "";
    public String name = "";
    public String code = "";
    public String label = "";
    public String roomName = "";
    public String roomId = "";
    public String wardId = "";
    public String wardName = "";
    public String floor = "";
    public String building = "";
    public String status = "";
    public String notes = "";
}
