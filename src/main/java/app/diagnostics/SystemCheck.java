/*
 * Runs one of four device checks chosen by checkType: battery optimization exemption (0), battery
 * health (1), firmware version on two device families (2), and the app-wide notification switch
 * (any other value). Each check returns a MessageInfo whose priority is 0 for the accepted state
 * and higher otherwise, or null when the check does not apply to the device. The firmware check is
 * handled by getBuildVersion, which compares the dotted version in Build.DISPLAY with a minimum
 * for each family.
 */
package app.diagnostics;

import app.device.DeviceUtils;
import app.log.MessageInfo;
import app.ui.util2.FileUtils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

public final class SystemCheck extends HealthCheck {
   public final int checkType;

   public SystemCheck(Context context, int checkType) {
      super(context);
      this.checkType = checkType;
   }

   @Override
   public final MessageInfo getStatus() {
      MessageInfo info = null;
      switch(this.checkType) {
      case 0:
         // Battery optimization exemption exists only from API 23. Below that, or without a
         // PowerManager, no message is returned.
         if (Build.VERSION.SDK_INT >= 23) {
            PowerManager powerManager = (PowerManager)this.getContext().getSystemService("power");
            if (powerManager != null) {
               info = new MessageInfo();
               info.label = this.getContext().getString(2131952590);
               if (powerManager.isIgnoringBatteryOptimizations(this.getContext().getPackageName())) {
                  info.priority = 0;
                  info.description = this.getContext().getString(2131952592);
               } else {
                  info.priority = 1;
                  info.description = this.getContext().getString(2131952591);
               }
            }
         }
         break;
      case 1:
         info = new MessageInfo();
         // Registering a null receiver for this sticky broadcast only fetches the last battery
         // status intent.
         Intent batteryStatus = this.getContext().registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
         // Without a status intent the message has priority 1 but no label or description.
         if (batteryStatus == null) {
            info.priority = 1;
         } else {
            // A value of -1 marks a missing extra and falls through to the default text.
            int health = batteryStatus.getIntExtra("health", -1);
            info.label = this.getContext().getString(2131952589);
            // Priority stays 1 for every health value except 2.
            info.priority = 1;
            info.description = this.getContext().getString(2131952587);
            // Only a good battery health (2) is reported as fine
            switch(health) {
            case 1:
               info.description = this.getContext().getString(2131952595);
               break;
            case 2:
               info.priority = 0;
               info.description = this.getContext().getString(2131952588);
               break;
            case 3:
               info.description = this.getContext().getString(2131952593);
               break;
            case 4:
               info.description = this.getContext().getString(2131952586);
               break;
            case 5:
               info.description = this.getContext().getString(2131952594);
               break;
            case 6:
               info.description = this.getContext().getString(2131952596);
               break;
            case 7:
               info.description = this.getContext().getString(2131952585);
               break;
            default:
               info.description = this.getContext().getString(2131952587);
            }
         }
         break;
      case 2:
         // Devices outside both families get no firmware message.
         if (DeviceUtils.isSh1() || DeviceUtils.isSh2()) {
            info = this.getBuildVersion(new MessageInfo());
         }
         break;
      default:
         // Priority is 0 when the switch is on and 1 when it is off.
         info = new MessageInfo();
         info.label = this.getContext().getString(2131952610);
         if (FileUtils.areNotificationsEnabled(this.getContext())) {
            info.priority = 0;
            info.description = this.getContext().getString(2131952612);
         } else {
            info.priority = 1;
            info.description = this.getContext().getString(2131952611);
         }
      }

      return info;
   }

   // Compares the firmware version in Build.DISPLAY with the minimum for the device family
   private MessageInfo getBuildVersion(MessageInfo info) {
      // Starts from the same MessageInfo the caller created, and only label, priority and
      // description are set here.
      info.label = this.getContext().getString(2131952606);
      String display = Build.DISPLAY;
      String[] parts = null;
      // A null or empty display string leaves parts null and takes the unreadable-version branch
      // at the end.
      if (display != null && !display.isEmpty()) {
         parts = display.split("\\.");
      }

      // At least a major and a minor part are needed, so "10" alone is reported as unreadable.
      if (parts != null && parts.length >= 2) {
         try {
            // A non-numeric part such as "10a" throws NumberFormatException, which the outer catch
            // reports as unreadable.
            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);
            int patch;
            int minMajor;
            int minMinor;
            int minPatch;
            // On isSh2 devices the minimum is 1.0.1. The patch comes from the third part, and it
            // defaults to 1, which passes, when that part is absent or not a number.
            if (DeviceUtils.isSh2()) {
               if (parts.length > 2) {
                  try {
                     patch = Integer.parseInt(parts[2]);
                     minMajor = 1;
                  } catch (Exception e) {
                     minMajor = 1;
                     patch = 1;
                  }
               } else {
                  minMajor = 1;
                  patch = 1;
               }

               minMinor = 0;
               minPatch = 1;
            } else {
               // Otherwise the minimum is 10.3.0 and patch is fixed at 0, so only major and minor
               // matter: 10.3 passes and 10.2.9 fails.
               minMajor = 10;
               patch = 0;
               minMinor = 3;
               minPatch = 0;
            }

            // Compared part by part, highest first. For example, "1.0.0" on isSh2 has major 1
            // equal to 1, minor 0 equal to 0 and patch 0 below 1, so priority is 1.
            if (major > minMajor) {
               info.priority = 0;
               info.description = String.format(this.getContext().getString(2131952604), Build.DISPLAY);
            } else if (major == minMajor) {
               if (minor > minMinor) {
                  info.priority = 0;
                  info.description = String.format(this.getContext().getString(2131952604), Build.DISPLAY);
               } else if (minor == minMinor) {
                  if (patch >= minPatch) {
                     info.priority = 0;
                     info.description = String.format(this.getContext().getString(2131952604), Build.DISPLAY);
                  } else {
                     info.priority = 1;
                     info.description = String.format(this.getContext().getString(2131952603), Build.DISPLAY);
                  }
               } else {
                  info.priority = 1;
                  info.description = String.format(this.getContext().getString(2131952603), Build.DISPLAY);
               }
            } else {
               info.priority = 1;
               info.description = String.format(this.getContext().getString(2131952603), Build.DISPLAY);
            }
         } catch (Exception e) {
            info.priority = 1;
            info.description = String.format(this.getContext().getString(2131952605), Build.DISPLAY);
         }
      } else {
         info.priority = 1;
         info.description = String.format(this.getContext().getString(2131952605), display);
      }

      return info;
   }
}
