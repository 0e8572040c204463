/*
 * Mutable value object for notification content, with value equality, a matching hash and a
 * field-by-field copy. equals and hashCode use the same fields and both leave out largeIconResId
 * and smallIconResId, so two contents that differ only in those ids compare equal and hash alike.
 * NotificationItem embeds one and delegates to its equals, hashCode and copy.
 */
package app.notification5;

import android.net.Uri;

import java.util.Locale;

public final class NotificationContent {

    public int color;
    public int flags;
    public long timestamp;
    public String description;
    public String id;
    public String contentTitle;
    public String contentText;
    public int priority;
    public Uri sound;
    public int smallIcon;
    public int largeIconResId;
    public int smallIconResId;
    public int visibility;
    public int importance;


    /**
     * Visibility and importance start at -1, while every other int field starts at 0.
     */
    public NotificationContent() {
        this.visibility = -1;
        this.importance = -1;
    }

    @Override // java.lang.Object
    public String toString() {
        Locale locale = Locale.getDefault();
        String id = this.id;
        // Only id, title and text appear, so two unequal contents can print alike.
        return "{id: " + id + ", title: " + this.contentTitle + ", text: " + this.contentText + "}";
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Same class only; each nullable field counts as equal when both are null or when its
        // equals agrees.
        return other != null && NotificationContent.class == other.getClass() && this.smallIcon == ((NotificationContent) other).smallIcon && this.priority == ((NotificationContent) other).priority && this.visibility == ((NotificationContent) other).visibility && this.importance == ((NotificationContent) other).importance && this.color == ((NotificationContent) other).color && this.flags == ((NotificationContent) other).flags && this.timestamp == ((NotificationContent) other).timestamp && (this.id != null ? this.id.equals(((NotificationContent) other).id) : ((NotificationContent) other).id == null) && (this.description != null ? this.description.equals(((NotificationContent) other).description) : ((NotificationContent) other).description == null) && (this.sound != null ? this.sound.equals(((NotificationContent) other).sound) : ((NotificationContent) other).sound == null) && (this.contentTitle != null ? this.contentTitle.equals(((NotificationContent) other).contentTitle) : ((NotificationContent) other).contentTitle == null) && (this.contentText != null ? this.contentText.equals(((NotificationContent) other).contentText) : ((NotificationContent) other).contentText == null);
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Each field is folded in with multiplier 31, nulls contributing 0, and the long timestamp
        // is reduced to an int by xoring its high and low halves; for example, 1 << 32 folds to 1.
        int i = ((((this.id != null ? this.id.hashCode() : 0) * 31) + this.smallIcon) * 31 + this.priority) * 31 * 31;
        i = (i + (this.description != null ? this.description.hashCode() : 0)) * 31;
        i = (((((((((i + (this.sound != null ? this.sound.hashCode() : 0)) * 31) + this.visibility) * 31) + this.importance) * 31) + this.color) * 31) + this.flags) * 31;
        i = ((i + ((int) (this.timestamp ^ (this.timestamp >>> 32)))) * 31 + (this.contentTitle != null ? this.contentTitle.hashCode() : 0)) * 31;
        return i + (this.contentText != null ? this.contentText.hashCode() : 0);
    }

    public final NotificationContent copy() {
        // Shallow copy: every field, including both resource ids, is copied, and the Uri is shared
        // by reference.
        NotificationContent self = new NotificationContent();
        self.id = this.id;
        self.smallIcon = this.smallIcon;
        self.largeIconResId = this.largeIconResId;
        self.smallIconResId = this.smallIconResId;
        self.priority = this.priority;
        self.description = this.description;
        self.sound = this.sound;
        self.visibility = this.visibility;
        self.importance = this.importance;
        self.color = this.color;
        self.flags = this.flags;
        self.timestamp = this.timestamp;
        self.contentTitle = this.contentTitle;
        self.contentText = this.contentText;
        return self;
    }
}
