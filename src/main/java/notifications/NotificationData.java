package notifications;

/**
 * One alarm notification as a module shows it: its id, the key it is stored under and its alarm
 * level (higher is more urgent).
 */
public final class NotificationData {
    public String id;
    public String key;
    public int level;
    public String title;
    public String text;

    /**
     * A copy with the same values, which later changes to this one do not touch.
     */
    public final NotificationData duplicate() {
        NotificationData copy = new NotificationData();
        copy.id = this.id;
        copy.key = this.key;
        copy.level = this.level;
        copy.title = this.title;
        copy.text = this.text;
        return copy;
    }

    @Override
    public String toString() {
        return "{id: " + this.id + ", key: " + this.key + ", level: " + this.level + "}";
    }
}
