/*
 * Per-bed record used by SwipeNotificationManager: it holds the bed, its title, whether swipe mode
 * applied, whether it is active, and the notification content built for it.
 */
package app.notification;

import app.dialog.ContextHolderBase;
import app.notification5.NotificationContent;
import device.Bed;

import android.content.Context;

public final class SwipeNotificationState extends ContextHolderBase {
    public String title;
    public boolean active;
    public boolean swipeEnabled;
    public NotificationContent notificationData;
    public Bed status;

    public SwipeNotificationState(Context context) {
        super(context);
    }
}
