/*
 * Records a patient's reminder count moving from a previous to a new count, with the bed id
 * possibly null.
 */
package app.model4;

import java.util.Arrays;

public final class BedReminderChange {
   public int patientId;
   public Integer bedId;
   public int prevCount;
   public int newCount;
   public int reminderCount;

   @Override
   public final String toString() {
      // A null bedId prints as the text null.
      return String.format("PatientId: %s, BedId: %s, PrevCount: %s, NewCount: %s, ReminderCount: %s", Arrays.copyOf(new Object[]{this.patientId, this.bedId, this.prevCount, this.newCount, this.reminderCount}, 5));
   }
}
