/*
 * Mutable record of one notification to show, with timing for an audio clip and an optional
 * NotificationContent that takes over the title and text when present. equals and hashCode agree
 * on title, text, content and contentIntent, so items that differ only in other fields compare
 * equal. copy duplicates a subset of fields and deep-copies the content through
 * NotificationContent.copy.
 */
package app.notification5;

import app.archive.Logger2;

import android.app.PendingIntent;
import android.net.Uri;

import java.util.Locale;

public final class NotificationItem {

    public String subText;
    public int priorityLevel;
    public long startTime;
    public int count;
    public int flags;
    public String title;
    public PendingIntent contentIntent;
    public boolean autoCancel;
    public String text;
    public String group;
    public String channelId;
    public int itemId;
    public int audioDuration;
    public boolean ongoing;
    public Uri imageUri;
    public NotificationContent content;
    public PendingIntent deleteIntent;
    public Uri soundUri;
    public boolean vibrate;
    public boolean useSensor;

    /**
     * Returns the content's title when content is set, otherwise the text field; the title field
     * is not consulted.
     */
    public final String getTitle() {
        NotificationContent content = this.content;
        if (content != null) {
            return content.contentTitle;
        }
        return this.text;
    }

    @Override // java.lang.Object
    public String toString() {
        // With content, the id slot shows content.flags along with the content's title and text;
        // without it, it shows itemId, text and subText.
        if (this.content != null) {
            Locale locale = Locale.getDefault();
            Object valueOf = this.content.flags;
            NotificationContent notificationContent = this.content;
            return String.format(locale, "{id: %d, title: %s, text: %s}", valueOf, notificationContent.contentTitle, notificationContent.contentText);
        }
        return String.format(Locale.getDefault(), "{id: %d, title: %s, text: %s}", Integer.valueOf(this.itemId), this.text, this.subText);
    }

    /**
     * Returns true while the audio is still within its duration, with startTime and audioDuration
     * both taken as milliseconds; a startTime 1000 ms ago and an audioDuration of 5000 give passed
     * 1000 < 5000, so true. Each call logs the values verbosely.
     */
    public final boolean isDurationPassed() {
        Logger2.verbose("c", "Audio duration: " + String.valueOf(this.audioDuration));
        long passed = System.currentTimeMillis() - this.startTime;
        Logger2.verbose("c", "Start : " + String.valueOf(this.startTime));
        Logger2.verbose("c", "Passed : " + String.valueOf(passed));
        Logger2.verbose("c", "Result : " + String.valueOf(passed < this.audioDuration));
        return passed < this.audioDuration;
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this != other) {
            if (other != null && NotificationItem.class == other.getClass()) {
                String str = this.title;
                if (str != null ? str.equals(((NotificationItem) other).title) : ((NotificationItem) other).title == null) {
                    String str2 = this.text;
                    if (str2 != null ? str2.equals(((NotificationItem) other).text) : ((NotificationItem) other).text == null) {
                        PendingIntent pendingIntent = this.contentIntent;
                        if (pendingIntent != null ? pendingIntent.equals(((NotificationItem) other).contentIntent) : ((NotificationItem) other).contentIntent == null) {
                            NotificationContent notificationContent = this.content;
                            // Content is compared with NotificationContent.equals, which ignores
                            // its resource ids.
                            if (notificationContent != null) {
                                return notificationContent.equals(((NotificationItem) other).content);
                            }
                            return ((NotificationItem) other).content == null;
                        }
                    }
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public int hashCode() {
        int i = ((((((this.title != null ? this.title.hashCode() : 0) * 31) + (this.text != null ? this.text.hashCode() : 0)) * 31) + (this.content != null ? this.content.hashCode() : 0)) * 31) + (this.contentIntent != null ? this.contentIntent.hashCode() : 0);
        return i;
    }

    public final NotificationItem copy() {
        NotificationItem self = new NotificationItem();
        self.title = this.title;
        self.text = this.text;
        // Content gets its own copy, so changes to the clone's content don't reach this item;
        // intents and Uris are shared.
        self.content = this.content == null ? null : this.content.copy();
        self.count = this.count;
        self.imageUri = this.imageUri;
        self.audioDuration = this.audioDuration;
        self.startTime = this.startTime;
        self.ongoing = this.ongoing;
        self.autoCancel = this.autoCancel;
        self.contentIntent = this.contentIntent;
        self.channelId = this.channelId;
        self.group = this.group;

        // subText, priorityLevel, flags, itemId, deleteIntent, soundUri, vibrate and useSensor are
        // not copied and stay at their defaults in the result.
        return self;
    }
}
