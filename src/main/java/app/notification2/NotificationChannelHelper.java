/*
 * Builds notification channels and groups through AndroidCompatHelper, returning null or doing
 * nothing where FileUtils reports channels as unsupported. It also maps a notification's large
 * icon resource to a channel name and an accent color, which AlertNotifier.postNotification uses
 * to choose the channel. Its public fields hold the collaborators AlertNotifier uses to post and
 * sound notifications, including a back-reference to that notifier, and AlertNotifier.release
 * clears them.
 */
package app.notification2;

import app.backpress.AndroidCompatHelper;
import app.dialog.ContextHolderBase;
import app.media.feedback.TtsEngine;
import app.media.feedback.VibrationHelper;
import app.sound.SoundPlayer;
import app.ui.util2.FileUtils;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.dorsaza.app.digistatmobile.R;

public final class NotificationChannelHelper extends ContextHolderBase
{
	/**
	 * postNotification calls notify on this without a null check, so it must be set before
	 * anything is posted.
	 */
	public NotificationManager notificationManager;
	public AlertNotifier notifier;
	public TtsEngine ttsEngine;
	public SoundPlayer soundPlayer;
	public VibrationHelper vibrationHelper;

	public NotificationChannelHelper(final Context context) { super(context); }

	/**
	 * Returns a channel with id channel and name title, placed in channelGroup. It returns null
	 * when channels are unsupported, so callers must check the result.
	 */
	public NotificationChannel createChannel(final String channelGroup, final String channel, final String title)
	{
		if(FileUtils.isChannelUnsupported(getContext()))
		{
			return null;
		}

		final NotificationChannel notificationChannel = AndroidCompatHelper.createChannel(channel, title);
		notificationChannel.setGroup(channelGroup);
		return notificationChannel;
	}

	public NotificationChannelGroup createChannelGroup(final String authority, final String label)
	{
		NotificationChannelGroup result = null;
		if(FileUtils.isChannelUnsupported(getContext()))
		{
			return null;
		}

		result = AndroidCompatHelper.createChannelGroup(authority, label);
		return result;
	}

	/**
	 * Six notification icons each select a channel name. Any other id, including -1 for a missing
	 * icon, maps to the disable channel. postNotification turns these names back into priorities
	 * from 100 to 500.
	 */
	public String getChannelName(final int imageId)
	{
		if(imageId==R.drawable.ic_notification_emergency)
		{
			return getContext().getString(R.string.notification_channel_important);
		}
		else if(imageId==R.drawable.ic_notification_infectious)
		{
			return getContext().getString(R.string.notification_channel_function);
		}
		else if(imageId==R.drawable.ic_notification_information)
		{
			return getContext().getString(R.string.notification_channel_high);
		}
		else if(imageId==R.drawable.ic_notification_info)
		{
			return getContext().getString(R.string.notification_channel_low);
		}
		else if(imageId==R.drawable.ic_notification_technique)
		{
			return getContext().getString(R.string.notification_channel_new_function);
		}
		else if(imageId==R.drawable.ic_notification_cluster)
		{
			return getContext().getString(R.string.notification_channel_normal);
		}
		else
		{
			return getContext().getString(R.string.notification_channel_disable);
		}
	}

	/**
	 * The emergency icon gives red, infectious gives green, information gives yellow, and every
	 * other id gives blue.
	 */
	public int getChannelColor(final int imageId)
	{
		if(imageId==R.drawable.ic_notification_emergency)
		{
			return getContext().getResources().getColor(R.color.notificaiton_color_red);
		}
		else if(imageId==R.drawable.ic_notification_infectious)
		{
			return getContext().getResources().getColor(R.color.notificaiton_color_green);
		}
		else if(imageId==R.drawable.ic_notification_information)
		{
			return getContext().getResources().getColor(R.color.notificaiton_color_yellow);
		}
		else
		{
			return getContext().getResources().getColor(R.color.notificaiton_color_blue);
		}
	}

	/**
	 * Must run before the channel is registered with NotificationManager, since Android then keeps
	 * its sound, vibration, lights and importance. Color 0 turns lights off, and vibal selects
	 * either a 100 ms pattern or none. badge controls the launcher badge, and importance is set
	 * high with public lock screen visibility.
	 */
	public void applyChannelSettings(final NotificationChannel channel, final String caption, final Uri sound, final int color, final boolean vibal, final boolean badge)
	{
		if(FileUtils.isChannelUnsupported(getContext()))
		{
			return ;
		}

		if((caption!=null)&&(!caption.isEmpty()))
		{
			channel.setDescription(caption);
		}

		if(color==0)
		{
			channel.setLightColor(color);
			AndroidCompatHelper.disableLights(channel);
		}
		else
		{
			channel.setLightColor(color);
			AndroidCompatHelper.enableLights(channel);
		}

		if(vibal)
		{
			channel.setVibrationPattern(new long[] {100, 100});
			AndroidCompatHelper.enableVibration(channel);
		}
		else
		{
			AndroidCompatHelper.clearVibrationPattern(channel);
			AndroidCompatHelper.disableVibration(channel);
		}

		AndroidCompatHelper.setSoundUri(channel, sound);

		channel.setShowBadge(badge);

		AndroidCompatHelper.setHighImportance(channel);
		AndroidCompatHelper.setLockscreenPublic(channel);
	}
}
