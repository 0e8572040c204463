package app.notification3;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.access.BarcodeCallbackHandler;
import app.access.PatientFilter;
import app.archive.Logger2;
import app.notification5.NotificationContent;
import app.notification5.NotificationItem;

import com.dorsaza.app.digistatmobile.DGMApp;
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule;
import com.dorsaza.app.digistatmobile.notification.swipe.DGMNotificationSwipeReceiver;
import com.dorsaza.app.digistatmobile.service.DGMService;

import core.BaseDomainItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps at most one notification per patient key for one module and shows them all as a single
 * module notification, whose id is 1337 plus baseId.
 */
public final class SwipeNotifier extends BaseModule {
	public String action;
	public int baseId = 0;
	public int rangeEnd;
	public int rangeStart;
	public Uri uri;
	public DGMNotificationSwipeReceiver receiver;
	public HashMap<String, NotificationItem> notifications;
	public NotificationItem currentNotification;
	
	/**
	 * Default constructor to initialize internal data structures.
	 */
	public SwipeNotifier() {
		// Only the map is created here; owner and module stay null until init runs, and every
		// other method casts them.
		this.notifications = new HashMap<>();
	}
	
	/** Initializes the notification system.
	 * @param application - Instance of {@link DGMService}.
	 * @param module - Instance of {@link DGMBaseDomainModule}.
	 * @param baseId - Starting Id for notifications.
	 */
	public void init(DGMService application, DGMBaseDomainModule module, int baseId) {
		this.owner = application;
		this.module = module;
		// The action is unique per module title, e.g. title Lab gives DGM_SWIPE_NOTIF_Lab, so each
		// receiver gets only its own module's swipes.
		this.action = "DGM_SWIPE_NOTIF_" + module.title;
		this.baseId = baseId;
		
		// Must run after action is set, because the receiver is registered for that action. A
		// second init keeps the first receiver and its old action.
		this.createReceiver();
	}
	
	/**
	 * Releases all resources.
	 */
	public void release() {
		if (this.receiver != null) {
			// Stops tracking before the reference is dropped, so a later init can create a fresh
			// receiver.
			this.receiver.stopTracking();
			this.receiver = null;
		}
		
		this.clearNotifications();
		this.notifications.clear();
	}
	
	/** Adds or replaces a notification.
	 * @param item - Instance of derived {@link BaseDomainItem}.
	 * @param text - NotificationItem subtitle.
	 * @param priority - NotificationItem priority level.
	 * @return TRUE if added, otherwise FALSE.
	 */
	public boolean addNotification(BaseDomainItem item, String text, int priority) {
		boolean result = false;
		// Filtered items and priority of zero or less return false and leave the map untouched.
		// Priority is only checked and never stored.
		if (this.isAllowed(item)) {
			if (priority > 0) {
				String key = "";
				// Get unique key
				key = item.getPatientCode();
				// Null here means notifications are suppressed; nothing is stored and the method
				// returns false.
				NotificationItem nitem = this.buildNotification(item.item.getBedId().hashCode(), text);
				if (nitem != null) {
					// A second item with the same key replaces the first, and the newest item
					// always becomes currentNotification.
					this.notifications.put(key, nitem);
					this.currentNotification = nitem;
					result = true;
				}
			}
		}

		return result;
	}
	
	/** Adds a new notification and updates the notification UI.
	 * @param item - Instance of derived {@link BaseDomainItem}.
	 * @param text - NotificationItem subtitle.
	 * @param priority - NotificationItem priority level.
	 */
	public void addAndNotify(BaseDomainItem item, String text, int priority) {
		// Same rules as addNotification, but it also posts right away with the item image.
		if (this.isAllowed(item)) {
			if (priority > 0) {
				String key = "";
				// Get unique key
				key = item.getPatientCode();
				NotificationItem nitem = this.buildNotification(item.item.getBedId().hashCode(), text);
				if (nitem != null) {
					this.notifications.put(key, nitem);
					this.currentNotification = nitem;
					this.postNotificationWithUrl(nitem, this.buildAutocheckUri());
				}
			}
		}
	}
	
	/**
	 * Updates the notification UI with updated message.
	 */
	public void refreshNotification() {
		// An empty map clears the UI instead of reposting a stale currentNotification.
		if (this.notifications.size() == 0) {
			this.clearNotifications();
		} else {
			this.postNotificationWithUrl(this.currentNotification, this.buildAutocheckUri());
		}
	}
	
	/**
	 * Updates the notification UI with updated message, without the item image.
	 */
	public void updateNotification() {
		if (this.notifications.size() == 0) {
			this.clearNotifications();
		} else {
			// Posts without the image; the summary is rebuilt from the current map.
			this.postNotification(this.currentNotification, this.buildAutocheckUri());
		}
	}
	
	/** Builds the notification content
	 * @param bedId - DGM Bed Id.
	 * @param text - Message to be displayed in notification content.
	 * @return Instance of {@link NotificationItem}.
	 */
	public NotificationItem buildNotification(int bedId, String text) {
		
		// While alarmNotifier.ledEnabled is set, no notification is built and every add returns
		// without a change.
		if (((DGMService)this.owner).alarmNotifier.ledEnabled) {
			String tag = "onNotifyEvent: Alarms disabled by SystemOption";
			Logger2.verbose("b", tag);
			return null;
		}
		NotificationItem nitem = new NotificationItem();
		nitem.itemId = bedId;
		nitem.content = new NotificationContent();
		nitem.content.priority = 0;
		nitem.imageUri = this.uri;
		nitem.content.importance = 5;
		nitem.text = ((DGMBaseDomainModule)this.module).identifier;
		nitem.subText = text;
		// priorityLevel and flags come from rangeStart and rangeEnd, not from the priority passed
		// to the add methods.
		nitem.priorityLevel = this.rangeStart;
		nitem.flags = this.rangeEnd;
		nitem.count = 2131099877;
		return nitem;
	}
	
	/** Build the summary text information to be displayed in expanded view of notification.
	 * @return Summary string.
	 */
	public String buildSummary() {
		// Adds one line per stored item, each ending in a newline, in HashMap order, which is not
		// the insertion order. An empty map gives "".
		String result = "";
		for (Map.Entry<String, NotificationItem> entry : this.notifications.entrySet()) {
			NotificationItem item = entry.getValue();
			result += item.subText + "\n";
		}
		
		return result;
	}
	
	/**
	 * @return Returns the SWIPE URI used to trigger re-check of module monitoring.
	 */
	public Uri buildAutocheckUri() {
		return Uri.parse(DGMApp.getAppTitle(((DGMService) this.owner)) + "://query?module=" + ((DGMBaseDomainModule)this.module).title + "&command=autocheck");
	}
	
	/**
	 * Removes a notification if present.
	 * @param item - Instance of derived {@link BaseDomainItem}.
	 * @return TRUE if removed, otherwise FALSE.
	 */
	public boolean removeNotification(BaseDomainItem item) {
		boolean result = false;
		String key = "";
		// Get unique key
		key = item.getPatientCode();
		// Changes only the map and, if the removed item was current, currentNotification; the UI
		// stays as it is until the next post or clear.
		if (this.notifications.containsKey(key)) {
			this.notifications.remove(key);
			if (!this.notifications.containsValue(this.currentNotification) && this.notifications.size() > 0) {
				this.currentNotification = this.notifications.values().iterator().next();
			}
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Removes a notification and rebuilds notification UI.
	 * @param item - Instance of derived {@link BaseDomainItem}.
	 */
	public void removeAndUpdate(BaseDomainItem item) {
		String key = "";
		// Get unique key
		key = item.getPatientCode();
		if (this.notifications.containsKey(key)) {
			this.notifications.remove(key);
			if (this.notifications.size() == 0) {
				this.clearNotifications();
			} else {
				// Reposts using the most recently added item, or a remaining item if that one was
				// removed; the summary lists only the items still in the map.
				NotificationItem nitem = this.currentNotification;
				if (!this.notifications.containsValue(nitem)) {
					nitem = this.notifications.values().iterator().next();
					this.currentNotification = nitem;
				}
				this.postNotification(nitem, this.buildAutocheckUri());
			}
		}
	}
	
	/**
	 * Clears the current notification from the UI.
	 */
	public void clearNotifications() {
		((DGMService)this.owner).alarmNotifier.clearModuleNotification(this.baseId, ((DGMBaseDomainModule)this.module).title);
		// Emptying the map sends later refresh and update calls into their clear branch.
		this.notifications.clear();
	}
	
	/** Creates the broadcast intent based on the provided notification information.
	 * @param item - Instance of {@link NotificationItem}.
	 * @return PendingIntent object used to send the swipe broadcast from the notification UI.
	 */
	public PendingIntent createPendingIntent(NotificationItem item) {
		// The explicit package limits delivery of the broadcast to this app.
		Intent notifyIntent = new Intent(this.action);
		notifyIntent.setPackage(((DGMService)this.owner).getPackageName());
		notifyIntent.setAction(this.action);
		notifyIntent.putExtra(".id", item.itemId);
		notifyIntent.putExtra(".title", item.text);
		notifyIntent.putExtra(".text", item.subText);
		
		PendingIntent pi = null;
		// From Android 12 on, a PendingIntent must state its mutability, or creation fails.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Request code 0 and the per-module action make every call here resolve to one
			// PendingIntent for the module.
			pi = PendingIntent.getBroadcast((DGMService)this.owner, 0, notifyIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pi = PendingIntent.getBroadcast((DGMService)this.owner, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		return pi;
	}
	
	/** Updates the notification UI with the specified notification details.
	 * @param item - Instance of {@link NotificationItem}.
	 * @param uri - URI used to trigger a re-assessment of monitoring based on swipe.
	 */
	public void postNotification(NotificationItem item, Uri uri) {
		((DGMService)this.owner).alarmNotifier.createModuleNotification(uri, this.createPendingIntent(item), null, item.count, ((DGMBaseDomainModule)this.module).title, item.priorityLevel, item.flags, ((DGMBaseDomainModule)this.module).identifier, this.buildSummary(), (1337 + this.baseId));
	}
	
	/** Updates the notification UI with specified notification details and image.
	 * @param item - Instance of {@link NotificationItem}.
	 * @param uri - URI used to trigger a re-assessment of monitoring based on swipe.
	 */
    public void postNotificationWithUrl(NotificationItem item, Uri uri) {
        ((DGMService) this.owner).alarmNotifier.createModuleNotification(uri, this.createPendingIntent(item), item.imageUri, item.count, ((DGMBaseDomainModule) this.module).title, item.priorityLevel, item.flags, ((DGMBaseDomainModule) this.module).identifier, this.buildSummary(), (1337 + this.baseId));
	}
	
	/**
	 * With the my-patients option off, every item passes. With it on, beds assigned to this user
	 * always pass, and any other item depends on the filter mode.
	 */
	public boolean isAllowed(BaseDomainItem item) {
		boolean result = true;
		if (((DGMService)this.owner).getMyPatientOptionStatus().isEnabled()) {
			if (!(item.hasBed() && item.item.bed.isAssignedToMe())) {
				// Branch on the ordinal of the current patient filter mode
				switch (((PatientFilter) ((DGMService) this.owner).getMyPatientsMode().getTarget()).ordinal()) {
					case 2:
						result = item.hasBed() && item.item.bed.isUnassigned();
						break;
					case 3:
						result = item.hasBed() && item.item.bed.isDisconnected();
						break;
					case 4:
						result = item.hasBed() && item.item.bed.isUnassigned();
						if (!result) {
							result = item.hasBed() && item.item.bed.isDisconnected();
						}
						break;
					default:
						result = false;
						break;
				}
			}
		}

		return result;
	}
	
	public void createReceiver() {
		if (this.receiver == null) {
			// The receiver calls back into this notifier through the handler.
			receiver = new DGMNotificationSwipeReceiver(((DGMService) this.owner), action, new BarcodeCallbackHandler(13, this));
			receiver.startTracking();
		}
	}
	
	// This module provides no implementation of the base method.
	@Override
	public String getTag() {
		// Any call fails with an Error, not an Exception, so a catch (Exception) block will not
		// catch it.
		throw new AbstractMethodError();
	}
}
