/*
 * Keeps a bed's alarm-delay banner in step with the selected bed. When the alarm filter is
 * enabled, has silence intervals, and the bed has a pending alarm, the banner shows an alarm icon
 * and a countdown in minutes. Otherwise it hides the banner, or restores the idle icon with empty
 * text. updateAlarmBanner is the main entry point: it draws the countdown once, then starts a 5000
 * periodic timer and a one-shot timer for the alarm's delay, both given this fragment as their
 * UpdateListener. onUpdate then either refreshes the countdown or resets the banner. onResume
 * attaches the click and refresh handlers to the shared view holder, and onPause detaches them.
 */
package app.fennelia.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import alarm.AlarmEvent;
import app.archive.Logger2;
import app.clicks.ClickDispatcher;
import app.clicks.DispatchRunnable;
import app.dataset.details.CallbackHolder;
import app.error.ErrorInfo;
import app.media.NotifyTask;
import settings.QuareriaSettings;
import app.ui.RadioChoiceDialog;
import app.ui.util2.ActivityTimer;
import app.ui.util2.FileUtils;
import app.ui.util2.UpdateListener;
import com.dorsaza.app.digistatmobile.modules.alarmfilter.AlarmFilterModule;
import com.dorsaza.app.digistatmobile.modules.indications.INModule;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;
import device.Bed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class AlarmBannerFragment extends BaseSCMFragment implements UpdateListener
{
   /**
    * Serves as the zero passed to ActivityTimer for the countdown timer, which is then started
    * only through scheduleDelayed.
    */
   public static final int UNSET = 0;
   /**
    * Closed by showDeviceDetails, showItems and setReadOnly: each cancels it, dismisses it, then
    * clears the field so a later callback finds null and skips it.
    */
   public RadioChoiceDialog loadingDialog = null;
   /**
    * Periodic timer created in updateAlarmBanner; stopped by cancelTimers, which runs before each
    * replacement, on reset and on destroy.
    */
   public ActivityTimer pollTimer = null;
   /**
    * One-shot timer set to fire once the pending alarm's delay has passed, in milliseconds.
    */
   public ActivityTimer countdownTimer = null;
   public boolean started = false;
   
   /**
    * Both handlers are installed on the banner in onResume and removed in onPause, so they are
    * attached only while the fragment is resumed.
    */
   public final CallbackHolder refreshHandler = new CallbackHolder(15, this);
   public final ClickDispatcher clickHandler = new ClickDispatcher(12, this);
   
   
   public AlarmBannerFragment()
   {
      System.currentTimeMillis();
      new AtomicInteger(UNSET);
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
   {
      super.onCreateView(inflater, parent, savedInstanceState);
      
      View root = null;
      
      return root;
   }
   
   @Override
   public void onDestroy()
   {
      super.onDestroy();
      
      // Stops both timers so neither keeps calling back into this fragment after it is destroyed.
      cancelTimers();
   }
   
   @Override
   public void onPause()
   {
      // Undoes what onResume installs, in reverse: the click listener comes off the content view
      // and the refresh listener off the holder.
      View content = anonymizer.contentView;
      if (content != null)
      {
         content.setOnClickListener(null);
      }
      
      anonymizer.refreshListener = null;
      
      super.onPause();
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
      
      // Rebuilds the banner and divider from the current bed state each time the fragment comes
      // back to the foreground.
      updateAlarmBanner();
      updateBannerVisibility();
   
      // Indications are refreshed here only when the activity's anonymized flag is set.
      if (activity.anonymized)
      {
         refreshIndications();
      }
   
      View content = anonymizer.contentView;
      if (content != null)
      {
         content.setOnClickListener(clickHandler);
      }
      anonymizer.refreshListener = refreshHandler;
   }
   
   
   /*
	 * Callback methods
	 */
   
   @Override
   public void onUpdate()
   {
      // While the alarm is still pending, only the countdown text changes and the timers keep
      // running; once it is gone, resetBanner also cancels them.
      if (currentBed.hasPendingAlarm())
      {
         updateCountdown();
      }
      else
      {
         resetBanner();
      }
   }
   
   @Override
   public void addDevices(ErrorInfo error, ArrayList devices)
   {
      // Only a successful reply updates the divider; the device list itself is not read here.
      if (error == null)
      {
         Logger2.verbose("p", "onSCMPresencesUpdated");
         updateBannerVisibility();
      }
   }
   
   @Override
   public void updateList(ErrorInfo error, ArrayList list)
   {
      // Each event whose bed id matches the current bed (ignoring case) triggers a full
      // updateAlarmBanner. Several matching events redraw it and recreate the timers once per
      // match.
      Iterator<AlarmEvent> it = list.iterator();
      while (it.hasNext())
      {
         AlarmEvent alarm = it.next();
         
         if ((currentBed != null) && alarm.bedId.equalsIgnoreCase(currentBed.getBedId()))
         {
            updateAlarmBanner();
         }
      }
   }
   
   @Override
   public void showDeviceDetails(AlarmEvent alarm, ErrorInfo error)
   {
      // The event must carry a bed id equal to the current bed's, ignoring case, before the
      // loading dialog is closed and the banner redrawn.
      if (alarm != null && (currentBed != null) && alarm.bedId.equalsIgnoreCase(currentBed.getBedId()))
      {
         if (loadingDialog != null)
         {
            loadingDialog.cancel();
            loadingDialog.dismiss();
            loadingDialog = null;
         }
         
         // Update the banner
         updateAlarmBanner();
      }
   }
   
   @Override
   public void showErrorCode(int code, String patientId)
   {
      // Only a bed with a patient is considered, and the patient code must match the incoming id
      // ignoring case; the notification task is then posted to the UI thread.
      if ((currentBed != null) && currentBed.hasPatient())
      {
         // If we receive the event for this patient
         if (currentBed.getPatientCode().equalsIgnoreCase(patientId))
         {
            activity.runOnUiThread(new NotifyTask(code, 1, this));
         }
      }
   }
   
   @Override
   public void showItems(ArrayList list)
   {
      if (loadingDialog != null)
      {
         loadingDialog.cancel();
         loadingDialog.dismiss();
         loadingDialog = null;
      }
      
   }
   
   @Override
   public void setReadOnly(boolean new_value)
   {
      if (loadingDialog != null)
      {
         loadingDialog.cancel();
         loadingDialog.dismiss();
         loadingDialog = null;
      }
      
      updateAlarmBanner();
   }
   
   
   /*
   * Banner methods
   */
   
   public void refreshIndications()
   {
      Bed selectedBed = currentBed;
      // Presence of the indications module is checked in the service's module registry, while the
      // module passed on is read from the SCM module's service holder. The runnable is posted to
      // the UI thread.
      if ((selectedBed != null) && selectedBed.hasPatient() && (activity.serviceHelper.service.moduleRegistry.getModule("INDICATIONSMOBILE") != null))
      {
         final INModule indicationsModule = (INModule) activity.scmModule.serviceHolder.getModule("INDICATIONSMOBILE");
         AlarmBannerFragment.this.activity.runOnUiThread(new DispatchRunnable(17, this, indicationsModule));
      }
   }
   
   
   public void updateAlarmBanner()
   {
      // Every later step reads the bed, the activity and the SCM module, so any of them missing
      // leaves the banner untouched.
      if ((currentBed == null) || (activity == null) || (activity.scmModule == null))
      {
         return;
      }
      
      SCMModule module = activity.scmModule;
      // Two separate cases hide the banner and stop the timers: the filter is disabled, or the
      // filter module is absent or has no silence intervals.
      if (!module.isAlarmFilterEnabled())
      {
         // Show no banner for this patient
         
         cancelTimers();
         
         View content = anonymizer.contentView;
         if (content != null)
         {
            content.setVisibility(View.GONE);
         }
         
         return;
      }
      
      AlarmFilterModule alarmFilterModule = (AlarmFilterModule) activity.scmModule.serviceHolder.getModule("AlarmFilter");
      if ((alarmFilterModule == null) || (alarmFilterModule.silenceIntervals.size() <= 0))
      {
         // Show no banner for this patient
         
         cancelTimers();
         
         View content = anonymizer.contentView;
         if (content != null)
         {
            content.setVisibility(View.GONE);
         }
         
         return;
      }
      
      // The banner is made visible before the alarm check, so a bed with no pending alarm still
      // shows a visible, reset banner.
      View content = anonymizer.contentView;
      if (content != null)
      {
         content.setVisibility(View.VISIBLE);
      }
      
      // Check if its active first
      Bed selectedBed = currentBed;
      // pendingAlarm is tested for null first because the rest of the method reads its
      // delayMinutes.
      if ((selectedBed.pendingAlarm == null) || (false == selectedBed.hasPendingAlarm()))
      {
         cancelTimers();
         resetBanner();
         return;
      }
      
      if (anonymizer.contentView != null)
      {
         ImageView icon = anonymizer.iconView;
         
         // Use the alarm icon and apply alarm color
         icon.setImageResource(2131231403);
         
         
         // The theme flag selects one of two colour resources for the alarm icon tint.
         if (QuareriaSettings.getInstance(icon.getContext()).duhTheme)
         {
            // Set icon colorFilter on alarms
            icon.setColorFilter(ContextCompat.getColor((anonymizer.titleView).getContext(), 2131099921));
         }
         else
         {
            icon.setColorFilter(ContextCompat.getColor((anonymizer.titleView).getContext(), 2131099936));
         }
      }
      
      
      // Calculate the alarm left time
      
      updateCountdown();
      
      // Set a timer for updates
      
      cancelTimers();
      
      // The old pair was stopped just above, so the fields can be overwritten without leaving a
      // previous timer running.
      pollTimer = new ActivityTimer(activity, 5000);
      pollTimer.startPeriodic(this);
      
      // The delay in minutes becomes milliseconds for scheduleDelayed, e.g. 3 minutes gives 3 *
      // 60000 = 180000. The product is computed in int.
      int minutes = selectedBed.pendingAlarm.delayMinutes;
      countdownTimer = new ActivityTimer(activity, UNSET);
      countdownTimer.scheduleDelayed(minutes * 60000, this);
   }
   
   public void updateCountdown()
   {
      // Needs currentBed and its pendingAlarm to be non-null; onUpdate and updateAlarmBanner reach
      // it only when a pending alarm exists.
      AlarmEvent alarm = currentBed.pendingAlarm;
      
      // The deadline is startTime plus the delay in seconds, and the remaining time is rounded up
      // to whole minutes. For example, startTime 1000 with delay 5 gives 1300; at time 1150, 150 s
      // is left, 150 / 60 = 2.5, which rounds up to 3 and shows "-3m". At 100 s past the deadline,
      // ceil(-1.67) = -1 gives "--1m".
      long seconds = alarm.startTime + (alarm.delayMinutes * 60L);
      double timeLeft = seconds - FileUtils.currentTime();
      double minutesLeft = Math.ceil(timeLeft / 60);
      String countdownText = "-" + ((int) minutesLeft) + "m";
      
      if (anonymizer.contentView != null)
      {
         anonymizer.titleView.setText(countdownText);
      }
   }
   
   public void updateBannerVisibility()
   {
      // Only the divider is toggled here; the banner content's visibility is handled in
      // updateAlarmBanner.
      if (currentBed == null)
      {
         return;
      }
      
      Bed selectedBed = currentBed;
      if (selectedBed.hasPendingAlarm())
      {
         View divider = anonymizer.divider;
         if (divider != null)
         {
            divider.setVisibility(View.VISIBLE);
         }
      }
      else
      {
         View divider = anonymizer.divider;
         if (divider != null)
         {
            divider.setVisibility(View.GONE);
         }
      }
   }
   
   public void cancelTimers()
   {
      // The fields still point at the stopped timers afterwards; updateAlarmBanner replaces them
      // with new ones.
      if (pollTimer != null)
      {
         pollTimer.stop();
      }
      
      if (countdownTimer != null)
      {
         countdownTimer.stop();
      }
   }
   
   public void resetBanner()
   {
      // Restores the idle icon and its theme tint and clears the countdown text; the content
      // view's visibility is left as it was.
      cancelTimers();
      
      // Clear the banner info - Used on end of alarm
      View content = anonymizer.contentView;
      if (content != null)
      {
         ImageView icon = anonymizer.iconView;
         icon.setImageResource(2131231400);
   
         if (QuareriaSettings.getInstance(content.getContext()).duhTheme)
         {
            // Set icon colorFilter
            icon.setColorFilter(ContextCompat.getColor((anonymizer.titleView).getContext(), 2131099872));
         }
         else
         {
            icon.setColorFilter(ContextCompat.getColor((anonymizer.titleView).getContext(), 2131099871));
         }
      }
      
      if (anonymizer.contentView != null)
      {
         anonymizer.titleView.setText("");
      }
   }
}
