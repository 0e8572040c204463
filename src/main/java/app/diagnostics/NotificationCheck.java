/*
 * Checks either whether a notification channel can alert the user (checkType 0) or whether a
 * permission is granted (any other type). The channelId field holds the channel ID in the first
 * case and the permission name in the second. Each result is a MessageInfo whose priority rises
 * from 0 as the state gets worse, and null means the check was skipped.
 */
package app.diagnostics;

import app.prefs.AppPreferences;
import app.log.MessageInfo;
import app.ui.util2.FileUtils;
import app.util2.PermissionUtils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

public final class NotificationCheck extends HealthCheck {
   public final String channelId;
   public final int checkType;

   public NotificationCheck(Context context, String channelId, int checkType) {
      super(context);
      this.checkType = checkType;
      this.channelId = channelId;
   }

   @Override
   public final MessageInfo getStatus() {
      MessageInfo info = null;
      String channelId = this.channelId;
      switch(this.checkType) {
      case 0:
         // Also skipped when alarm notifications are turned off in the preferences.
         if (!channelId.isEmpty() && !AppPreferences.getInstance(this.getContext()).isAlarmNotificationsDisabled()) {
            info = new MessageInfo();
            info.label = this.getContext().getString(2131952610);
            Context context = this.getContext();
            boolean enabled;
            // Notification channels exist only from API 26 and for apps targeting 26 or later.
            // Otherwise the app-wide notification switch decides.
            if (Build.VERSION.SDK_INT >= 26 && FileUtils.isTargetSdkAtLeast(context, 26)) {
               // Only a channel with high importance (4) or above counts as enabled
               if (!TextUtils.isEmpty(channelId)) {
                  NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
                  if (notificationManager != null) {
                     NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                     // A missing channel counts as disabled, just like a null manager or an empty
                     // ID.
                     enabled = channel != null && channel.getImportance() >= 4;
                  } else {
                     enabled = false;
                  }
               } else {
                  enabled = false;
               }
            } else {
               enabled = FileUtils.areNotificationsEnabled(context);
            }

            if (enabled) {
               info.priority = 0;
               info.description = String.format(this.getContext().getString(2131952608), channelId);
            } else if (FileUtils.isChannelBlocked(this.getContext(), channelId)) {
               info.priority = 2;
               info.description = String.format(this.getContext().getString(2131952609), channelId);
            } else {
               info.priority = 1;
               info.description = String.format(this.getContext().getString(2131952607), channelId);
            }
         }
         break;
      default:
         // Runtime permission checks apply only from API 23. Below that, or with an empty name, no
         // message is produced.
         if (!channelId.isEmpty() && Build.VERSION.SDK_INT >= 23) {
            info = new MessageInfo();
            info.label = this.getContext().getString(2131952615);
            if (PermissionUtils.hasPermission(this.getContext(), channelId)) {
               info.priority = 0;
               info.description = String.format(this.getContext().getString(2131952614), channelId);
            } else {
               info.priority = 1;
               info.description = String.format(this.getContext().getString(2131952613), channelId);
            }
         }
      }

      return info;
   }
}
