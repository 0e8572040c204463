/*
 * Abstract base that holds a notification item, its AlertNotifier builder, a title and an enabled
 * flag, passing the context on to ContextHolderBase.
 */
package app.notification5;

import app.dialog.ContextHolderBase;
import app.notification2.AlertNotifier;

import android.content.Context;

public abstract class AbstractNotifier extends ContextHolderBase {

    public NotificationItem notification;
    public AlertNotifier builder;
    public String title;
    public boolean enabled;

    public AbstractNotifier(Context context) {
        super(context);
    }
}
