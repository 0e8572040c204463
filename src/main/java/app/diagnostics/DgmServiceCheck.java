/*
 * Reports either the service's connection state (checkType 0) or its time-sync state (any other
 * type). The service is read through a weak reference. When that reference is unset or its target
 * has been collected, getStatus returns null and no message is produced.
 */
package app.diagnostics;

import app.log.MessageInfo;
import app.prefs.AppPreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsaza.app.digistatmobile.service.DGMService;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class DgmServiceCheck extends HealthCheck {
   public final int checkType;
   public WeakReference serviceRef;

   public DgmServiceCheck(Context context, int checkType) {
      super(context);
      this.checkType = checkType;
   }

   @Override
   public final MessageInfo getStatus() {
      MessageInfo info = null;
      switch(this.checkType) {
      case 0: {
         MessageInfo serviceInfo = new MessageInfo();
         serviceInfo.label = this.getContext().getString(2131952597);
         Reference ref = this.serviceRef;
         if (ref != null && ref.get() != null) {
            // A connected service gives priority 0, otherwise priority 1.
            if (((DGMService)this.serviceRef.get()).isConnected()) {
               serviceInfo.priority = 0;
               serviceInfo.description = this.getContext().getString(2131952356);
            } else {
               serviceInfo.priority = 1;
               serviceInfo.description = this.getContext().getString(2131952360);
            }

            info = serviceInfo;
         }
         break;
      }
      default: {
         Reference ref = this.serviceRef;
         if (ref != null && ref.get() != null) {
            info = new MessageInfo();
            info.label = this.getContext().getString(2131952616);
            // The threshold is in milliseconds, read from preferences with a default of 120000,
            // and shown in seconds: 120000 / 1000 = 120.
            long threshold = ((SharedPreferences)AppPreferences.getInstance((Context)ref.get()).holder).getLong("TimeSyncTresholdMs", 120000L);
            // Priority starts at 0 only while the service is terminating. The branches below may
            // keep it or raise it.
            if (((DGMService)ref.get()).isTerminating()) {
               info.priority = 0;
            } else {
               info.priority = 1;
            }

            // A last login time of -1 selects the no-login text and keeps the priority set above.
            if (((DGMService)ref.get()).getLastLoginTime() == -1L) {
               info.description = this.getContext().getString(2131952619);
            } else if (threshold < 1L) {
               info.priority = 2;
               info.description = String.format(this.getContext().getString(2131952618), "TimeSyncTresholdMs");
            } else {
               info.description = String.format(this.getContext().getString(2131952617), ((DGMService)ref.get()).getLastAlarmTimeMs(), threshold / 1000L);
            }
         }
      }
      }

      return info;
   }
}
