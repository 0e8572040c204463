package app.ui.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Light colours of the alarm notification channels, one a priority: the same colours that pick a
 * module's channel in ChannelNotificationHelper.channelIdForColor.
 */
public final class ChannelSounds {
    private ChannelSounds() {
    }

    /** High priority alarms. */
    public static int alarmSound(Context context) {
        return ContextCompat.getColor(context, 2131099810);
    }

    /** Medium priority alarms. */
    public static int secondarySound(Context context) {
        return ContextCompat.getColor(context, 2131099843);
    }

    /** Low priority alarms. */
    public static int tertiarySound(Context context) {
        return ContextCompat.getColor(context, 2131099824);
    }

    /** Events and information. */
    public static int defaultSound(Context context) {
        return ContextCompat.getColor(context, 2131099877);
    }
}
