/*
 * Keeps posted notifications in step with a set of source notifiers, with both maps keyed by
 * title. notifyChannelMap holds each source and its current NotificationItem, and
 * notificationChannelMap holds the copies that were actually posted. updateChannel posts a copy
 * when the source differs from what is posted, recoloring it and possibly silencing it when
 * another posted item outranks it. removeInter5 cancels one posted item and reposts the others
 * whose color or count drifted from their source. postNotification builds the platform
 * notification through notificationChannelFactory, whose notifier field must point back here
 * because the sound and vibration switches are read through it, and it may start tilt readings on
 * highlighter; release cancels everything and drops these links.
 */
package app.notification2;

import app.archive.Logger2;
import app.collections.KindComparator;
import app.device.DeviceUtils;
import app.dialog.ContextHolderBase;
import app.notification.SwipeNotificationManager;
import app.notification.SwipeNotificationState;
import app.notification5.AbstractNotifier;
import app.notification5.NotificationContent;
import app.notification5.NotificationItem;
import orientation.TiltSensorListener;
import app.scan2.FloatRange2;
import app.ui.util2.FileUtils;

import alarm.AlarmClickListener;

import app.sensor.Angles;

import app.schedule.NotificationScheduler;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.dorsaza.app.digistatmobile.DGMApp;
import com.dorsaza.app.digistatmobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public final class AlertNotifier extends ContextHolderBase
{
	/**
	 * Source notifiers keyed by title. removeInter5 expects an entry here for every key of
	 * notificationChannelMap, and updateChannel casts entries to SwipeNotificationManager.
	 */
	public HashMap<String, AbstractNotifier> notifyChannelMap;
	/**
	 * Copies of items as last posted, keyed by their title. Comparing them with the sources tells
	 * updateChannel and removeInter5 whether to repost.
	 */
	public HashMap<String, NotificationItem> notificationChannelMap;
	/**
	 * Supplies postNotification with the manager, sound player, vibration and channel lookups.
	 * While it is null, postNotification posts nothing but may still start the sensor.
	 */
	public NotificationChannelHelper notificationChannelFactory;

	/**
	 * Read by postNotification through factory.notifier rather than this, and only counted when
	 * alertsEnabled is also true.
	 */
	public boolean soundEnabled;
	public boolean vibrationEnabled;
	// master switch for both sound and vibration
	public boolean alertsEnabled;
	/**
	 * When true, builds on SDK 26 and later skip the accent color from getChannelColor.
	 */
	public boolean customColorDisabled;

	/**
	 * Orders the items removeInter5 reposts, so it decides which of them is posted last.
	 */
	public KindComparator comparator;

	/**
	 * Started by postNotification for items with useSensor set, and finished in release if it is
	 * still running.
	 */
	public TiltSensorListener highlighter;

	public AlertNotifier(final Object context) { super(context); }

	@Override
	public void release()
	{
		// Cancels each source's posted copy before the maps are cleared and the factory is
		// dropped, since removeInter5 needs both maps and the notification manager to do it.
		for(final AbstractNotifier notifier: notifyChannelMap.values())
		{
			removeInter5(notifier.title);
		}

		notifyChannelMap.clear();
		notificationChannelMap.clear();

		final NotificationChannelHelper factory = notificationChannelFactory;
		if(factory!=null)
		{
			// Breaking the back-references stops later use of the manager and the notifier
			// switches. notificationChannelFactory is also nulled below, so postNotification skips
			// posting afterwards.
			factory.notificationManager = null;
			factory.notifier = null;
			if(FileUtils.isSdkAtLeast(factory.getContext(), 26))
			{
				if(factory.soundPlayer!=null)
				{
					factory.soundPlayer.release();
					factory.soundPlayer = null;
				}

				if(factory.vibrationHelper!=null)
				{
					factory.vibrationHelper = null;
				}
			}

			if(factory.ttsEngine!=null)
			{
				factory.ttsEngine.shutdownTts();
				factory.ttsEngine = null;
			}
		}
		notificationChannelFactory = null;

		// An ongoing measurement is finished before the listener loses its service and sensor
		// manager.
		if(highlighter!=null)
		{
			highlighter.service = null;
			if(highlighter.running)
			{
				highlighter.finishMeasurement();
			}

			if(highlighter.sensorManager!=null)
			{
				highlighter.sensorManager = null;
			}
			highlighter = null;
		}

		super.release();
	}

	/**
	 * Returns in ci.value the highest content priority among posted copies, skipping copies
	 * without content and the one titled excludingChannel (case-insensitively; an empty string
	 * excludes nothing). The scan starts at 0 and stops at 500, the top value used here. For
	 * example, posted priorities 200 and 400 with nothing excluded give 400, and no posted copies
	 * give 0.
	 */
	public AlarmClickListener getHighestPriority(final String excludingChannel)
	{
		final AlarmClickListener ci = new AlarmClickListener();
		ci.value = 0;

		for(NotificationItem chanel: notificationChannelMap.values())
		{
			if((!excludingChannel.isEmpty())&&(chanel.title.equalsIgnoreCase(excludingChannel)))
			{
				continue;
			}

			final NotificationContent channelInfo = chanel.content;
			if(channelInfo==null)
			{
				continue;
			}

			final int channelImportance = channelInfo.priority;
			if(channelImportance>ci.value)
			{
				final Uri sound = channelInfo.sound;
				final int color = channelInfo.color;
				ci.value = channelImportance;
				if(channelImportance==500)
				{
					break;
				}
			}
		}

		return ci;
	}

	/**
	 * Reconciles the posted copy for channelId with its source. An absent source item cancels the
	 * posted copy, and a changed one is posted as a fresh copy. Afterwards the source, which must
	 * be a SwipeNotificationManager, is disabled and all its notification states are marked
	 * inactive. Unknown ids return at once.
	 */
	public void updateChannel(final String channelId)
	{
		if(!notifyChannelMap.containsKey(channelId))
		{
			return ;
		}

		final AbstractNotifier notification = notifyChannelMap.get(channelId);
		final NotificationItem channel = notification.notification;
		if(channel==null)
		{
			if(notificationChannelMap.containsKey(channelId))
			{
				removeInter5(channelId);
			}
		}
		else
		{
			// Reposts only when nothing is posted under this id or the posted copy no longer
			// equals the source item.
			if((!notificationChannelMap.containsKey(channelId))||(notificationChannelMap.get(channelId)==null)||(!notificationChannelMap.get(channelId).equals(channel)))
			{
				// Excludes this id so the comparison is against the other posted items only; a
				// result of 0 means none of them has a priority.
				final AlarmClickListener currentHighImpNot = getHighestPriority(channelId);
				if(currentHighImpNot.value==0)
				{
					final NotificationItem postChannel = channel.copy();
					// A copy is posted and stored, so later edits to the source item show up as a
					// difference in the equals check above.
					postNotification(postChannel);
					notificationChannelMap.put(postChannel.title, postChannel);
				}
				else
				{
					final NotificationContent newChannelInfo = channel.content;
					if(newChannelInfo.priority>currentHighImpNot.value)
					{
						final NotificationItem postChannel = channel.copy();
						postNotification(postChannel);
						notificationChannelMap.put(postChannel.title, postChannel);
					}
					else if(newChannelInfo.priority==currentHighImpNot.value)
					{
						final NotificationItem postChannel = channel.copy();
						postNotification(postChannel);
						notificationChannelMap.put(postChannel.title, postChannel);
					}
					else
					{
						// Outranked item: its color takes the level of the highest posted item.
						// Priority 100 or 200 gives blue, 300 gives yellow, 400 gives the literal
						// resource id, 500 gives red, and anything else gives 0, meaning no
						// lights. For example, posting a 200 item while a 500 item is shown colors
						// it red.
						final NotificationItem postChannel = channel.copy();
						final int highestPriority = currentHighImpNot.value;
						int newColor = R.color.notificaiton_color_blue;
						if((highestPriority!=100)&&(highestPriority!=200))
						{
							if(highestPriority==300)
							{
								newColor = R.color.notificaiton_color_yellow;
							}
							else if(highestPriority==400)
							{
								newColor = 2131099843;
							}
							else if(highestPriority==500)
							{
								newColor = R.color.notificaiton_color_red;
							}
							else
							{
								newColor = 0;
							}
						}
						// count carries the color resource id that postNotification resolves; 0
						// there means no color.
						postChannel.count = newColor;
						if(postChannel.content!=null)
						{
							postChannel.content.color = newColor;
						}

						// May strip sound and vibration so the lower item does not sound over a
						// higher one.
						notificationChannelEqualPriorityCancel(notificationChannelMap, postChannel);

						postNotification(postChannel);
						notificationChannelMap.put(postChannel.title, postChannel);
					}
				}
			}
		}

		// Runs on every path past the early return, including when nothing was reposted.
		final SwipeNotificationManager metadata = (SwipeNotificationManager)notifyChannelMap.get(channelId);
		metadata.enabled = false;

		for(Object notif: metadata.notifications.values())
		{
			((SwipeNotificationState)notif).active = false;
		}
	}

	/**
	 * Silences postChannel when some other posted copy with isDurationPassed true has a higher
	 * priority. Copies with the same title as postChannel are skipped; with a null or empty title,
	 * all copies count. Example: posting priority 200 while another passed copy has 400 clears
	 * soundUri, vibrate and content.sound, so the item posts silently.
	 */
	private void notificationChannelEqualPriorityCancel(HashMap<String, NotificationItem> notificationChannelMap, final NotificationItem postChannel)
	{
		boolean playing = false;
		for(NotificationItem chanel: notificationChannelMap.values())
		{
			if((postChannel.title!=null)&&(!postChannel.title.isEmpty()))
			{
				if((!postChannel.title.equals(chanel.title))&&(chanel.isDurationPassed()))
				{
					playing = true;
					break;
				}
			}
			else
			{
				if(chanel.isDurationPassed())
				{
					playing = true;
					break;
				}
			}
		}

		// Finds the highest priority among the passed other copies; 500 ends the scan early.
		if(playing)
		{
			int channelImportance = 0;
			final String nowChannel = postChannel.title;

			for(NotificationItem chanel: notificationChannelMap.values())
			{
				if((nowChannel!=null)&&(!nowChannel.isEmpty()))
				{
					if((!nowChannel.equals(chanel.title))&&(chanel.isDurationPassed()))
					{
						final NotificationContent channelInfo = chanel.content;
						if(channelInfo!=null)
						{
							if(channelInfo.priority>channelImportance)
							{
								channelImportance = channelInfo.priority;
							}
						}
					}
				}
				else
				{
					if(chanel.isDurationPassed())
					{
						final NotificationContent channelInfo = chanel.content;
						if(channelInfo!=null)
						{
							if(channelInfo.priority>channelImportance)
							{
								channelImportance = channelInfo.priority;
							}
						}
					}
				}

				if(channelImportance==500)
				{
					break;
				}
			}

			// Only a strictly higher priority silences the item; an equal one keeps its sound and
			// vibration.
			if(channelImportance>postChannel.content.priority)
			{
				postChannel.soundUri = null;
				postChannel.vibrate = false;
				postChannel.content.sound = null;
			}
		}
	}

	/**
	 * Cancels the posted copy titled activeChannel and refreshes the rest, doing nothing when that
	 * title is not posted. The copy is removed from the map first, so the loop below cannot repost
	 * it.
	 */
	public void removeInter5(final String activeChannel)
	{
		if(notificationChannelMap.containsKey(activeChannel))
		{
			final NotificationItem activeNotchannelnfo = notificationChannelMap.get(activeChannel);
			notificationChannelMap.remove(activeNotchannelnfo.title);

			final AlarmClickListener highestChannelni = getHighestPriority("");

			final String notName = activeNotchannelnfo.title;
			final NotificationChannelHelper factory = notificationChannelFactory;
			if(factory!=null)
			{
				// On SDK 26 and later, sound is played by the factory's player, so it is stopped
				// by title here. The notification is cancelled with the same tag and id 1000 that
				// postNotification uses.
				if(FileUtils.isSdkAtLeast(factory.getContext(), 26))
				{
					if(factory.soundPlayer!=null)
					{
						factory.soundPlayer.stopSound(notName);
					}
				}

				if(DeviceUtils.isMycoFamily())
				{
					NotificationScheduler.getInstance(factory.getContext()).cancelTag(notName);
				}

				if(factory.notificationManager!=null)
				{
					factory.notificationManager.cancel(notName, 1000);
				}
			}

			// Collects source items whose color or count differ from their posted copy, such as
			// copies recolored by updateChannel while a higher item was shown. This lets them get
			// their own color back once that item is gone.
			ArrayList<NotificationItem> textChannelList = new ArrayList<>();
			final Set<String> channels = notificationChannelMap.keySet();

			for(String channel: channels)
			{
				final NotificationItem channelni = notificationChannelMap.get(channel);

				if(!channel.equals(activeNotchannelnfo.title))
				{
					boolean essential = false;
					final NotificationItem chanel = notificationChannelMap.get(channel);
					// Needs a source entry for every posted title; a missing one throws
					// NullPointerException here.
					final NotificationItem chanelTest = notifyChannelMap.get(channel).notification;
					if((chanel.content!=null)&&(chanelTest.content!=null))
					{
						if(chanel.content.color!=chanelTest.content.color)
						{
							essential = true;
						}

						if(chanel.count!=chanelTest.count)
						{
							essential = true;
						}
					}

					if(essential)
					{
						textChannelList.add(chanelTest);
					}
				}
			}

			// Each collected copy takes back its source's color and count and is reposted. It
			// keeps its sound only when isDurationPassed is true; otherwise soundUri is cleared so
			// the refresh is silent.
			Collections.sort(textChannelList,comparator);
			for(NotificationItem chInfo: textChannelList)
			{
				final String chName = chInfo.title;
				final NotificationItem chanel = notificationChannelMap.get(chName);
				final NotificationItem chanelTest = notifyChannelMap.get(chName).notification;
				if((chanel.content!=null)&&(chanelTest.content!=null))
				{
					chanel.content.color = chanelTest.content.color;
					chanel.count = chanelTest.count;
				}

				if(notificationChannelMap.get(chInfo.title).isDurationPassed())
				{
					if(notificationChannelMap.get(chInfo.title).content!=null)
					{
						notificationChannelMap.get(chInfo.title).soundUri = notificationChannelMap.get(chInfo.title).content.sound;
					}
					System.currentTimeMillis();
					postNotification(notificationChannelMap.get(chInfo.title));
				}
				else
				{
					notificationChannelMap.get(chInfo.title).soundUri = null;
					postNotification(notificationChannelMap.get(chInfo.title));
				}
			}
		}
	}

	/**
	 * Posts channel with its title as tag and the fixed id 1000, so posting the same title again
	 * replaces the earlier notification. Sound needs soundEnabled and alertsEnabled. Vibration
	 * needs vibrationEnabled, alertsEnabled and the item's own flag, all read through
	 * factory.notifier. The large icon resource also selects the channel and accent color through
	 * getChannelName and getChannelColor.
	 */
	public void postNotification(final NotificationItem channel)
	{
		final NotificationChannelHelper factory = notificationChannelFactory;
		if(factory!=null)
		{
			final String module = channel.title;
			// Builds a deep link carrying the item title as the module query parameter, used as
			// the tap action that opens the home activity.
			final Uri uri = Uri.parse(DGMApp.getAppTitle(factory.getContext())+"://query?module="+module+"&command=autocheck");
			PendingIntent contentIntent;
			if(uri!=null)
			{
				final Intent intent = new Intent(factory.getContext(), DGMApp.getHomeActivityClass(factory.getContext()));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setData(uri);
				// Android 12 and later require an explicit mutability flag on a PendingIntent.
				if(Build.VERSION.SDK_INT>=31)
				{
					contentIntent = PendingIntent.getActivity(factory.getContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
				}
				else
				{
					contentIntent = PendingIntent.getActivity(factory.getContext(), 0, intent, 0);
				}
			}
			else
			{
				final Intent intent = new Intent(factory.getContext(), DGMApp.getHomeActivityClass(factory.getContext()));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if(Build.VERSION.SDK_INT>=31)
				{
					contentIntent = PendingIntent.getActivity(factory.getContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
				}
				else
				{
					contentIntent = PendingIntent.getActivity(factory.getContext(), 0, intent, 0);
				}
			}

			final PendingIntent deleteIntent = channel.contentIntent;
			Uri sound = null;
			final AlertNotifier soundOwner = factory.notifier;
			if(soundOwner.soundEnabled&&soundOwner.alertsEnabled&&(channel.content!=null))
			{
				final Uri channelSound = channel.content.sound;
				if(channelSound!=null)
				{
					sound = channelSound;
				}
			}

			final int color;
			// count is a color resource id. A value of 0 leaves the color unset, which also
			// removes the default lights below.
			if(channel.count!=0)
			{
				color = factory.getContext().getResources().getColor(channel.count);
			}
			else
			{
				color = 0;
			}

			final AlertNotifier vibrationOwner = factory.notifier;
			final boolean vibrate = (vibrationOwner.vibrationEnabled&&vibrationOwner.alertsEnabled) ? channel.vibrate : false;

			final NotificationContent content = channel.content;
			final int largeIcon;
			final int smallIcon;
			if(content!=null)
			{
				largeIcon = content.largeIconResId;
				smallIcon = content.smallIconResId;
			}
			else
			{
				// -1 marks a missing icon so the icon builder calls are skipped; getChannelName
				// then falls through to the disable channel.
				largeIcon = -1;
				smallIcon = -1;
			}

			final String contentTitle;
			final String contentText;
			if(content!=null)
			{
				contentTitle = content.contentTitle;
				contentText = content.contentText;
			}
			else
			{
				contentTitle = "";
				contentText = "";
			}

			// The expanded view uses channelId as its title and group as its text.
			final String bigTitle = channel.channelId;
			final String bigText = channel.group;
			final String tag = channel.title;
			int defaults = Notification.DEFAULT_LIGHTS;
			// On SDK 26 and later the channel, not the builder, controls sound and vibration. Both
			// are therefore played directly here, and only when notifications and the item's
			// channel are enabled.
			if(FileUtils.isSdkAtLeast(factory.getContext(), 26))
			{
				// Works like the next branch, but also tags the notification in
				// NotificationScheduler with a priority taken from its channel; removeInter5
				// cancels that tag.
				if(DeviceUtils.isMycoFamily())
				{
					final NotificationCompat.Builder builder = new NotificationCompat.Builder(factory.getContext(), factory.getChannelName(largeIcon));
					if(smallIcon!=-1)
					{
						builder.setSmallIcon(smallIcon);
					}

					if(largeIcon!=-1)
					{
						builder.setLargeIcon(BitmapFactory.decodeResource(factory.getContext().getResources(), largeIcon));
					}

					if(!factory.notifier.customColorDisabled)
					{
						builder.setColor(factory.getChannelColor(largeIcon));
					}

					builder.setContentTitle(contentTitle).setContentText(contentText)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText).setBigContentTitle(bigTitle));
					if(color==0)
					{
						defaults = 0;
					}
					builder.setDefaults(vibrate ? defaults|Notification.DEFAULT_VIBRATE : defaults);

					final boolean channelEnabled = FileUtils.areNotificationsEnabled(factory.getContext())&&FileUtils.isChannelEnabled(factory.getContext(), factory.getChannelName(largeIcon));
					if(vibrate&&channelEnabled)
					{
						factory.vibrationHelper.vibrate(new long[] {100, 100});
					}

					builder.setAutoCancel(true);
					if(contentIntent!=null)
					{
						builder.setContentIntent(contentIntent);
					}

					if(deleteIntent!=null)
					{
						builder.setDeleteIntent(deleteIntent);
					}

					if((sound!=null)&&channelEnabled&&FileUtils.canPlayChannelSound(factory.getContext(), factory.getChannelName(largeIcon)))
					{
						factory.soundPlayer.replaceSound(sound, tag);
					}

					final Notification notification = builder.build();
					final NotificationScheduler scheduler = NotificationScheduler.getInstance(factory.getContext());
					final String channelName = factory.getChannelName(largeIcon);
					// priority derived from the channel the notification was posted to
					final int priority;
					// Example: a large icon of ic_notification_information selects the high
					// channel and gives 300, while an empty or unknown channel name gives 100.
					if((channelName!=null)&&(!channelName.isEmpty()))
					{
						if(channelName.equalsIgnoreCase(factory.getContext().getString(R.string.notification_channel_important)))
						{
							priority = 500;
						}
						else if(channelName.equalsIgnoreCase(factory.getContext().getString(R.string.notification_channel_function)))
						{
							priority = 400;
						}
						else if(channelName.equalsIgnoreCase(factory.getContext().getString(R.string.notification_channel_high)))
						{
							priority = 300;
						}
						else if(channelName.equalsIgnoreCase(factory.getContext().getString(R.string.notification_channel_low)))
						{
							priority = 200;
						}
						else if(channelName.equalsIgnoreCase(factory.getContext().getString(R.string.notification_channel_new_function)))
						{
							priority = 400;
						}
						else if(channelName.equalsIgnoreCase(factory.getContext().getString(R.string.notification_channel_normal)))
						{
							priority = 300;
						}
						else
						{
							priority = 100;
						}
					}
					else
					{
						priority = 100;
					}
					scheduler.scheduleTag(tag, priority);
					factory.notificationManager.notify(tag, 1000, notification);
				}
				else
				{
					final NotificationCompat.Builder builder = new NotificationCompat.Builder(factory.getContext(), factory.getChannelName(largeIcon));
					if(smallIcon!=-1)
					{
						builder.setSmallIcon(smallIcon);
					}

					if(largeIcon!=-1)
					{
						builder.setLargeIcon(BitmapFactory.decodeResource(factory.getContext().getResources(), largeIcon));
					}

					if(!factory.notifier.customColorDisabled)
					{
						builder.setColor(factory.getChannelColor(largeIcon));
					}

					builder.setContentTitle(contentTitle).setContentText(contentText)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText).setBigContentTitle(bigTitle));
					if(color==0)
					{
						defaults = 0;
					}
					builder.setDefaults(vibrate ? defaults|Notification.DEFAULT_VIBRATE : defaults);

					final boolean channelEnabled = FileUtils.areNotificationsEnabled(factory.getContext())&&FileUtils.isChannelEnabled(factory.getContext(), factory.getChannelName(largeIcon));
					if(vibrate&&channelEnabled)
					{
						factory.vibrationHelper.vibrate(new long[] {100, 100});
					}

					builder.setAutoCancel(true);
					if(contentIntent!=null)
					{
						builder.setContentIntent(contentIntent);
					}

					if(deleteIntent!=null)
					{
						builder.setDeleteIntent(deleteIntent);
					}

					if((sound!=null)&&channelEnabled&&FileUtils.canPlayChannelSound(factory.getContext(), factory.getChannelName(largeIcon)))
					{
						factory.soundPlayer.replaceSound(sound, tag);
					}

					final Notification notification = builder.build();
					factory.notificationManager.notify(tag, 1000, notification);
				}
			}
			else
			{
				// Below SDK 26 the builder carries sound, vibration and lights itself. The lights
				// blink in the item color, 100 ms on and 100 ms off, with maximum priority and
				// public visibility.
				final NotificationCompat.Builder builder = new NotificationCompat.Builder(factory.getContext());
				if(smallIcon!=-1)
				{
					builder.setSmallIcon(smallIcon);
				}

				if(largeIcon!=-1)
				{
					builder.setLargeIcon(BitmapFactory.decodeResource(factory.getContext().getResources(), largeIcon));
				}

				builder.setContentTitle(contentTitle).setContentText(contentText)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText).setBigContentTitle(bigTitle));
				if(color==0)
				{
					defaults = 0;
				}
				builder.setDefaults(vibrate ? defaults|Notification.DEFAULT_VIBRATE : defaults);
				if(vibrate)
				{
					builder.setDefaults(Notification.DEFAULT_VIBRATE);
				}

				if(color!=0)
				{
					builder.setLights(color, 100, 100);
				}

				builder.setAutoCancel(true);
				builder.setPriority(NotificationCompat.PRIORITY_MAX);
				builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
				if(contentIntent!=null)
				{
					builder.setContentIntent(contentIntent);
				}

				if(deleteIntent!=null)
				{
					builder.setDeleteIntent(deleteIntent);
				}

				if(sound!=null)
				{
					builder.setSound(sound);
				}

				final Notification notification = builder.build();
				if(color!=0)
				{
					notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				}
				factory.notificationManager.notify(tag, 1000, notification);
			}
		}

		// Runs even when no factory is set, starting one accelerometer measurement on highlighter
		// for items with useSensor.
		final TiltSensorListener sensor = highlighter;
		if((sensor!=null)&&(channel.useSensor))
		{
			if(((SensorManager)sensor.getContext().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!=null)
			{
				// A second start while a measurement is running is refused rather than restarting
				// it.
				if(sensor.running)
				{
					Logger2.warn("a", "startSensorReading: WARN: already reading");
					return ;
				}

				// Resets the smoothed vector, angles and sample counters so the new measurement
				// does not mix with an earlier one.
				final FloatRange2 acceleration = new FloatRange2(0);
				acceleration.minValue = 0.0F;
				acceleration.maxValue = 0.0F;
				acceleration.value = 0.0F;
				sensor.smoothedVector = acceleration;
				sensor.smoothedAngles = new Angles(0.0F, 0.0F);
				sensor.tilt = 0.0F;
				sensor.roll = 0.0F;
				sensor.sampleCount = 0;
				sensor.accurateSamples = 0;

				final SensorManager sensorManager = sensor.sensorManager;
				// If registration fails, running stays false and no wake lock is taken.
				if(!sensorManager.registerListener(sensor, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER, false), SensorManager.SENSOR_DELAY_FASTEST))
				{
					Logger2.warn("a", "startSensorReading: WARN: unable to register listener on the sensor");
					return ;
				}

				sensor.running = true;
				final PowerManager.WakeLock wakeLock = sensor.wakeLock;
				// A partial wake lock keeps the CPU on so readings continue with the screen off. A
				// lock that is still held is reused.
				if((wakeLock==null)||(!wakeLock.isHeld()))
				{
					sensor.wakeLock = ((PowerManager)sensor.getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LibOri:Sensor");
					sensor.wakeLock.acquire();
					Logger2.info("a", "Start: "+String.valueOf(System.currentTimeMillis()));
				}
			}
			else
			{
				Logger2.warn("a", "startSensorReading: WARN: not supported");
			}
		}
	}
}
