/*
 * Runs one connection-status update on a BaseActivity, chosen by the action code given at
 * construction. Each branch acts only when the activity has a bar view. Action 0 logs and shows
 * the connecting banner unless the activity is already connected. Action 1 logs and closes the
 * banner, action 2 closes it without logging, and any other code opens a second banner with
 * different text and icon.
 */
package app.backpress;

import app.archive.Logger2;
import com.dorsaza.app.digistatmobile.BaseActivity;

public final class ConnectionStatusTask implements Runnable {
   public final BaseActivity activity;
   public final int action;

   public ConnectionStatusTask(BaseActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void run() {
      BaseActivity activity = this.activity;
      int action = this.action;
      String tag = "BaseActivity";
      if (action != 0) {
         if (action != 1) {
            if (action != 2) {
               if (activity.hasBarView()) {
                  activity.barView.openConnectionStatusView(activity.getString(2131952360), 2131231588);
               }
            } else if (activity.hasBarView()) {
               activity.barView.closeConnectionStatusView();
            }
         } else {
            action = BaseActivity.DEFAULT_MODE;
            Logger2.verbose(tag, "show onconnected status");
            if (activity.hasBarView()) {
               activity.barView.closeConnectionStatusView();
            }
         }
      } else {
         action = BaseActivity.DEFAULT_MODE;
         Logger2.verbose(tag, "show onconnecting status");
         // The connected flag suppresses the connecting banner, so an action-0 run that arrives
         // after connection leaves the bar untouched.
         if (!activity.connected && activity.hasBarView()) {
            activity.barView.openConnectionStatusView(activity.getString(2131952358), 2131231589);
         }
      }

   }
}
