/*
 * Keeps one summary notification over a set of beds, each held as a SwipeNotificationState in the
 * notifications map. itemToNotificationState() turns a bed into a state with icons and color
 * chosen by severity and with flags taken from the bed ID's hash. updateTitle() and
 * updateSummary() fold the map into title2 and summary, and findPrimaryNotification() picks the
 * entry whose icons and color the summary borrows. The post methods copy all of this into the
 * inherited notification and call builder.updateChannel(title). Before any post method runs, the
 * map must hold an entry whose smallIcon is 300, 400 or 500, or the primary lookup returns null.
 */
package app.notification;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.notification5.AbstractNotifier;
import app.notification5.NotificationContent;
import app.notification5.NotificationItem;
import app.vitals.datasets.DelegatingCallback;
import audio.SoundHelper;
import compat.SdkCompat;
import device.Bed;
import notifications.NotificationGroupData;
import swipecallbacks.SwipeCallback;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.dorsaza.app.digistatmobile.DGMApp;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;
import com.dorsaza.app.digistatmobile.notification.swipe.DGMNotificationSwipeReceiver;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.HashMap;

public final class SwipeNotificationManager extends AbstractNotifier {

    /**
     * When true, every post method marks the notification ongoing.
     */
    public boolean autoCheck;
    /** The intent that opens the alarm module from the autocheck notification, while one is pending. */
    public PendingIntent autoCheckIntent;
    /**
     * Dismissal removes entries by their content id, and clears everything once the map is empty.
     */
    public HashMap<String, SwipeNotificationState> notifications;
    public String title2;         // small-title / notification title
    public String summary;        // summary text
    public DelegatingCallback notificationBuilder;
    public DGMNotificationSwipeReceiver swipeReceiver;
    /**
     * Chooses between the two icon sets in itemToNotificationState and is copied into each state's
     * swipeEnabled.
     */
    public boolean swipeMode;
    public boolean showNotification;

    public SCMModule scmModule;

    public int priority;
    /**
     * When true, the post methods set autoCancel on the notification.
     */
    public boolean highPriority;

    public String moduleKey;
    public NotificationGroupData currentGroup;
    public Object listener;
    /** The bed whose in-app notification is shown, or null when none is. */
    public Bed currentItem;
    /** The layout that holds the in-app notification view. */
    public ViewGroup container;
    public View notificationView;
    public SwipeCallback swipeCallback;
    public boolean vibrate;
    public int soundRepetition;
    public boolean lowPrioritySound;
    public String lastTitle;
    public String lastText;
    public boolean muted;
    public boolean wakeScreen;

    public static final int DEFAULT_LEVEL = 0;

    // Levels: 500 = critical, 400 = warning, 300 = info
    public final void updateSummary() {
        int critCount = 0, warCount = 0, infoCount = 0;
        String critItem = "", warItem = "", infoItem = "";

        // A single entry short-circuits to that entry's own contentText and skips the grouping
        // below.
        if (notifications.size() == 1) {
            summary = notifications.values().toArray(new SwipeNotificationState[1])[0]
                    .notificationData.contentText;
            return;
        }

        // Descriptions are grouped by smallIcon into comma-joined lists, and entries with other
        // codes are left out. For example, two level-500 entries described A and B give critItem
        // "A,B": the first increment sees 0, so no leading comma is added.
        for (SwipeNotificationState state : notifications.values()) {
            NotificationContent notificationData = state.notificationData;
            switch (notificationData.smallIcon) {
                case 500:
                    critItem = (critCount++ != 0 ? critItem + "," : critItem)
                            + notificationData.description;
                    break;
                case 300:
                    infoItem = (infoCount++ != 0 ? infoItem + "," : infoItem)
                            + notificationData.description;
                    break;
                case 400:
                    warItem = (warCount++ != 0 ? warItem + "," : warItem)
                            + notificationData.description;
                    break;
            }
        }

        // Each non-empty group becomes its list, a space and a per-level string resource. Groups
        // are joined with the system line separator in the order critical, warning, info. An empty
        // map leaves the summary as an empty string.
        String tmpMsg = "";
        if (!critItem.isEmpty())
            tmpMsg = ViewUtils.concatToBuilder("", critItem, " ")
                    .append(getContext().getString(R.string.offline_generic)).toString();
        if (!warItem.isEmpty()) {
            if (!tmpMsg.isEmpty())
                tmpMsg = new StringBuilder(tmpMsg)
                        .append(System.getProperty("line.separator")).toString();
            tmpMsg += warItem + " " + getContext().getString(R.string.verain);
        }
        if (!infoItem.isEmpty()) {
            if (!tmpMsg.isEmpty())
                tmpMsg = new StringBuilder(tmpMsg)
                        .append(System.getProperty("line.separator")).toString();
            tmpMsg += infoItem + " " + getContext().getString(R.string.unpaired);
        }
        summary = tmpMsg;
    }

    /**
     * Exactly one entry lends its contentTitle. Zero or several entries fall back to the app_name
     * string.
     */
    public final void updateTitle() {
        title2 = notifications.size() == 1 ?
                notifications.values().toArray(new SwipeNotificationState[1])[0]
                        .notificationData.contentTitle :
                getContext().getString(R.string.app_name);
    }

    /**
     * The scheme is the app title. For example, channel "alarm" gives
     * <title>://query?module=alarm&command=autocheck, with channelId inserted unescaped.
     */
    public final Uri buildAutocheckUri(String channelId) {
        return Uri.parse(
                DGMApp.getAppTitle(getContext()) +
                        "://query?module=" + channelId + "&command=" + "autocheck");
    }

    /**
     * characteristicStr becomes the content sound, observTime the priority, apexValue the content
     * title and aStatus the content text. The bed's name becomes the state title.
     */
    public final SwipeNotificationState itemToNotificationState(Bed status,
                                                                Uri characteristicStr,
                                                                int observTime,
                                                                String apexValue,
                                                                String aStatus) {
        Context ctx = getContext();
        String stateTitle = status.item.getBedName();
        SwipeNotificationState result = new SwipeNotificationState(ctx);
        result.title = "";
        // Always empty, so the preview branch below is never taken
        HashMap pending = new HashMap<>();
        result.active = false;
        result.notificationData = null;
        result.title = stateTitle;
        result.swipeEnabled = swipeMode;
        result.status = status;
        if (pending.isEmpty()) {
            result.notificationData = null;
        } else {
            Bed bed = result.status;
            if (bed != null) {
                NotificationContent preview = new NotificationContent();
                bed.getPriorityCode();
                System.currentTimeMillis();
                if (result.swipeEnabled) {
                    bed.status.getLevel().ordinal();
                    bed.status.getLevel().ordinal();
                    if (SdkCompat.isAtLeast(result.getContext(), 26)) {
                        bed.status.getLevel().ordinal();
                    }
                } else {
                    bed.status.getLevel().ordinal();
                    bed.status.getLevel().ordinal();
                    if (SdkCompat.isAtLeast(result.getContext(), 26)) {
                        bed.status.getLevel().ordinal();
                    }
                }
                String previewId = bed.item.getBedId();
                previewId.hashCode();
                bed.getDetailsText();
                bed.status.getLevel().ordinal();
                result.notificationData = preview;
            } else {
                result.notificationData = null;
            }
        }

        // The returned content comes only from this block. smallIcon takes the bed's priority
        // code, which later drives grouping and primary selection.
        NotificationContent content = new NotificationContent();
        content.smallIcon = status.getPriorityCode();
        content.timestamp = System.currentTimeMillis();
        content.priority = observTime;
        content.contentTitle = apexValue;
        content.contentText = aStatus;

        // Icons by severity ordinal: 2, 3 and 4 each have their own drawables
        if (swipeMode) {
            int severity = status.status.getLevel().ordinal();
            // The nested ternaries map ordinals 2, 3 and 4 to one resource each and everything
            // else to 0. For example, ordinal 3 takes the middle value.
            content.largeIconResId = severity != 2 ? severity != 3 ? severity != 4 ? 0 : 2131231413 : 2131231466 : 2131231506;
            int severity1 = status.status.getLevel().ordinal();
            content.smallIconResId = severity1 != 2 ? severity1 != 3 ? severity1 != 4 ? 0 : 2131231416 : 2131231469 : 2131231509;
            // On API 26 and above smallIconResId is overwritten; ordinals other than 2, 3 and 4 give
            // 0.
            if (SdkCompat.isAtLeast(getContext(), 26)) {
                int severity2 = status.status.getLevel().ordinal();
                content.smallIconResId = severity2 != 2 ? severity2 != 3 ? severity2 != 4 ? 0 : 2131231418 : 2131231471 : 2131231511;
            }
        } else {
            int severity = status.status.getLevel().ordinal();
            content.largeIconResId = severity != 2 ? severity != 3 ? severity != 4 ? 0 : 2131231409 : 2131231462 : 2131231502;
            int severity1 = status.status.getLevel().ordinal();
            content.smallIconResId = severity1 != 2 ? severity1 != 3 ? severity1 != 4 ? 0 : 2131231415 : 2131231468 : 2131231508;
            if (SdkCompat.isAtLeast(getContext(), 26)) {
                int severity2 = status.status.getLevel().ordinal();
                content.smallIconResId = severity2 != 2 ? severity2 != 3 ? severity2 != 4 ? 0 : 2131231417 : 2131231470 : 2131231510;
            }
        }

        // id is the bed ID and flags is its hashCode; onNotificationDismissed matches entries by
        // these flags. A null bed ID throws NullPointerException here.
        String key = status.item.getBedId();
        content.id = key;
        content.flags = key.hashCode();
        content.description = status.getDetailsText();
        content.sound = characteristicStr;

        // Color follows the same ordinal mapping as the icons and stays 0 for ordinals other than
        // 2, 3 and 4.
        int color = 0;
        int severity = status.status.getLevel().ordinal();
        if (severity != 2) {
            if (severity != 3) {
                if (severity == 4) {
                    color = 2131099897;
                }
            } else {
                color = 2131099903;
            }
        } else {
            color = 2131099900;
        }
        content.color = color;

        // Only this path marks a state active, which allNotificationsShown reads.
        result.notificationData = content;
        result.active = true;
        return result;
    }

    public final PendingIntent createPendingIntent(NotificationItem notificationItem) {
        PendingIntent result;
        // The action carries the inherited title, so each notifier has its own broadcast action.
        // With request code 0 and FLAG_UPDATE_CURRENT, a later call for the same action replaces
        // the extras of the earlier pending intent.
        Intent aIntent = new Intent("DGM_SWIPE_NOTIF_" + title);
        // builder.holder must be a DGMService, or the cast throws. It supplies the package that
        // limits delivery and the context for the broadcast.
        aIntent.setPackage(((DGMService) builder.holder).getPackageName());
        aIntent.setAction("DGM_SWIPE_NOTIF_" + title);
        aIntent.putExtra(".id", notificationItem.itemId);
        aIntent.putExtra(".title", notificationItem.content.contentTitle);
        aIntent.putExtra(".text", notificationItem.content.contentText);
        // From API 31 a mutability flag is required, so FLAG_IMMUTABLE is added only there.
        if (Build.VERSION.SDK_INT >= 31)
            result = PendingIntent.getBroadcast((DGMService) builder.holder,
                    0, aIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            result = PendingIntent.getBroadcast((DGMService) builder.holder,
                    0, aIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return result;
    }

    // A critical entry wins at once; otherwise the highest of the warning and info entries
    public final NotificationContent findPrimaryNotification() {
        NotificationContent result = null;

        for (SwipeNotificationState state : notifications.values()) {
            NotificationContent notificationData = state.notificationData;
            // Entries with other codes are ignored, so the result is null when the map is empty or
            // holds none of 300, 400 or 500. The comparison is strict, so among equal codes the
            // first one in HashMap iteration order is kept.
            switch (notificationData.smallIcon) {
                case 300:
                case 400:
                    if (result == null || result.smallIcon < notificationData.smallIcon)
                        result = notificationData;
                    break;
                case 500:
                    return notificationData;
            }
        }
        return result;
    }

    /**
     * Returns true when the inherited enabled flag is set or any entry is active. It returns false
     * only for a disabled notifier whose entries are all inactive, or when there are no entries.
     */
    public final boolean allNotificationsShown() {
        if (enabled)
            return true;
        for (SwipeNotificationState state : notifications.values()) {
            if (state.active)
                return true;
        }
        return false;
    }

    /**
     * The map is cleared even without a builder. The channel is removed and enabled reset only
     * when a builder exists.
     */
    public final void clearAllNotifications() {
        notifications.clear();
        if (builder != null) {
            builder.removeInter5(title);
            enabled = false;
        }
    }

    /**
     * Stops the sound for this notifier's channel only on API 26 and above, and only when a sound
     * player exists; otherwise it does nothing.
     */
    public final void stopAudio() {
        if (builder != null) {
            String channelId = title;
            if (SdkCompat.isAtLeast(builder.notificationChannelFactory.getContext(), 26)) {
                if (builder.notificationChannelFactory.soundPlayer != null)
                    builder.notificationChannelFactory.soundPlayer.stopSound(channelId);
            }
        }
    }

    public final void onNotificationDismissed(SwipeNotificationState notificationState) {
        // The current notification is discarded while its duration has not yet passed; one whose
        // duration has passed is kept.
        if (notification != null && !notification.isDurationPassed())
            notification = null;

        NotificationContent dismissedData = notificationState.notificationData;
        NotificationContent prevContent = null;
        // The last entry whose flags equal the dismissed content's flags wins. With no match the
        // method returns without changing anything.
        for (SwipeNotificationState state : notifications.values()) {
            NotificationContent tmpData = state.notificationData;
            if (tmpData.flags == dismissedData.flags) {
                prevContent = tmpData;
            }
        }
        if (prevContent == null)
            return;

        String prevItemId = prevContent.id;
        // enabled records whether an entry was still stored under that id and has now been
        // removed.
        if (notifications.containsKey(prevItemId)) {
            notifications.remove(prevItemId);
            enabled = true;
        } else
            enabled = false;

        allNotificationsShown();
        // Removing the last entry clears the map and the channel and drops the notification.
        if (notifications.isEmpty()) {
            clearAllNotifications();
            notification = null;
            return;
        }

        // If the current notification still shows the dismissed entry, it is rebuilt from the
        // remaining entries with a fixed raw resource as its sound. notification was set to null
        // just before, so a fresh item is always built.
        if (notification != null && notification.content.flags ==
                dismissedData.flags) {

            notification = null;

            updateTitle();
            updateSummary();

            if (notification == null) {
                notification = new NotificationItem();
                notification.title = title;
                notification.content = new NotificationContent();
            }

            // count and color both take the primary entry's color. Each findPrimaryNotification
            // call rescans the map.
            notification.count = findPrimaryNotification().color;
            notification.content.color = findPrimaryNotification().color;
            notification.content.largeIconResId = findPrimaryNotification().largeIconResId;
            notification.content.smallIconResId = findPrimaryNotification().smallIconResId;
            notification.content.contentTitle = title2;
            notification.content.contentText = summary;

            notification.channelId = title2;
            notification.group = summary;

            Logger2.debug("b",
                    "getEmptySound: uri=".concat("android.resource://com.dorsaza.app.digistatmobile/raw/empty_track"));
            notification.content.sound = Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/empty_track");
            notification.content.priority = 0;
            if (autoCheck)
                notification.ongoing = true;
            notification.contentIntent = createPendingIntent(notification);
            notification.autoCancel = false;
            if (highPriority)
                notification.autoCancel = true;
            builder.updateChannel(title);
            return;
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            postNotification();
        else
            postNotification();
    }

    public final void postNotification() {
        // Title and summary are refreshed first because they are copied into the notification
        // below.
        updateTitle();
        updateSummary();

        // An existing notification is reused and only its fields are overwritten, so unrelated
        // fields keep their values.
        if (notification == null) {
            notification = new NotificationItem();
            notification.title = title;
            notification.content = new NotificationContent();
        }

        // findPrimaryNotification must return non-null here, or each of these lines throws
        // NullPointerException.
        notification.count = findPrimaryNotification().color;
        notification.content.color = findPrimaryNotification().color;
        notification.content.largeIconResId = findPrimaryNotification().largeIconResId;
        notification.content.smallIconResId = findPrimaryNotification().smallIconResId;
        notification.content.contentTitle = title2;
        notification.content.contentText = summary;

        notification.channelId = title2;
        notification.group = summary;

        // Reposting through this path clears the sound and zeroes the priority.
        notification.content.sound = null;
        notification.content.priority = 0;
        if (autoCheck)
            notification.ongoing = true;
        notification.contentIntent = createPendingIntent(notification);
        notification.autoCancel = false;
        if (highPriority)
            notification.autoCancel = true;
        // The change reaches the builder only through updateChannel(title) at the end.
        builder.updateChannel(title);
    }

    public final void postNotificationWith(NotificationContent notificationContent) {
        updateTitle();
        updateSummary();

        // Unlike postNotification, this always replaces the notification with a new item built
        // around a copy of the given content.
        notification = new NotificationItem();
        notification.title = title;
        notification.content = notificationContent.copy();

        notification.count = findPrimaryNotification().color;
        notification.content.color = findPrimaryNotification().color;
        notification.content.largeIconResId = findPrimaryNotification().largeIconResId;
        notification.content.smallIconResId = findPrimaryNotification().smallIconResId;
        notification.content.contentTitle = title2;
        notification.content.contentText = summary;

        notification.channelId = title2;
        notification.group = summary;

        // The given sound is kept, and priority and audioDuration each take its media duration
        // from a separate SoundHelper call.
        notification.content.sound = notificationContent.sound;
        notification.content.priority = SoundHelper.getMediaDuration(getContext(), notificationContent.sound);

        notification.audioDuration = SoundHelper.getMediaDuration(getContext(), notificationContent.sound);
        // startTime marks when this sound-bearing post began.
        notification.startTime = System.currentTimeMillis();

        // ongoing is set explicitly, to true only when autoCheck is on.
        notification.ongoing = false;
        if (autoCheck)
            notification.ongoing = true;
        notification.contentIntent = createPendingIntent(notification);
        notification.autoCancel = false;
        if (highPriority)
            notification.autoCancel = true;
        builder.updateChannel(title);
    }

    /**
     * Only the context is passed on. Fields start at Java defaults, so notifications is null until
     * something assigns it.
     */
    public SwipeNotificationManager(Context context) {
        super(context);
    }
}
