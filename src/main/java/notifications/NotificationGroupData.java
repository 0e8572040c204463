package notifications;

import app.notification5.NotificationContent;

/**
 * The notification of a module that is in the foreground now, with the module it belongs to.
 */
public final class NotificationGroupData {
    public NotificationContent data;
    public String moduleKey;

    /**
     * True while a notification is held.
     */
    public final boolean isValid() {
        return this.data != null && this.data.id != null;
    }

    /**
     * The held notification's title and text, or "" when none is held.
     */
    public final String getSummary() {
        return this.data == null ? "" : this.data.contentTitle + " " + this.data.contentText;
    }
}
