/*
 * Per-patient totals of a count and a reminder count; toString prints all three values on one
 * labelled line.
 */
package app.model4;

import java.util.Arrays;

public final class PatientReminderSummary {
   public int patientId;
   public int count;
   public int reminderCount;

   @Override
   public final String toString() {
      return String.format("PatientId: %s, Count: %s, ReminderCount: %s", Arrays.copyOf(new Object[]{this.patientId, this.count, this.reminderCount}, 3));
   }
}
