/*
 * Builds a connectivity status message from two online flags and the event recorder's connection
 * state.
 */
package app.diagnostics;

import app.analytics.recorder.EventRecorder;
import app.analytics.recorder.Recorder;
import app.log.MessageInfo;

import android.content.Context;

public final class ConnectivityCheck extends HealthCheck {
   public boolean isOnline;
   public boolean wasOnline;

   @Override
   public final MessageInfo getStatus() {
      MessageInfo info = new MessageInfo();
      info.label = this.getContext().getString(2131952581);
      // Checked first: a change from offline to online gets priority 1 and its own text, whatever
      // the recorder reports.
      if (!this.wasOnline && this.isOnline) {
         info.priority = 1;
         info.description = this.getContext().getString(2131952582);
         return info;
      } else if (((Recorder)EventRecorder.instance.get()).isConnected()) {
         info.priority = 0;
         info.description = this.getContext().getString(2131952584);
         return info;
      } else if (this.isOnline) {
         info.priority = 1;
         info.description = this.getContext().getString(2131952583);
         return info;
      } else {
         info.priority = 2;
         info.description = this.getContext().getString(2131952583);
         return info;
      }
   }

   public ConnectivityCheck(Context context) {
      super(context);
   }
}
