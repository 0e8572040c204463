/*
 * Click handler for a reminder card that either copies its checkbox state into the SettingsState
 * or switches the card between expanded and collapsed. Mode 0 handles the checkbox; 1 and every
 * other value toggle expansion and differ only in their log tag. The state's loaded flag records
 * whether the card is expanded, and it is flipped after the view changes so that the next click
 * reverses the change.
 */
package app.form.ui;

import android.view.View;

import androidx.savedstate.SavedStateHelpers;

import app.model4.SettingsState;

public final class ReminderClickListener implements View.OnClickListener {

  public final int mode;
  public final SettingsState reminder;
  public final VitalCardHolder holder;

  public ReminderClickListener(SettingsState reminder, VitalsAdapter adapter, VitalCardHolder holder, int mode) {
    this.mode = mode;
    this.reminder = reminder;
    this.holder = holder;
  }

  /**
   * The two-argument form always uses mode 0, the checkbox handler.
   */
  public ReminderClickListener(VitalCardHolder holder, SettingsState reminder) {
    this.mode = 0;
    this.holder = holder;
    this.reminder = reminder;
  }

  @Override
  public void onClick(View v) {
    VitalCardHolder holder = this.holder;
    SettingsState reminder = this.reminder;
    switch (this.mode) {
      case 0: {
        SavedStateHelpers.logInfo("onBindViewHolder::onClick:viewReminderCheck", 0, "B", new Object[0]);

        // The checkbox's current value is written as the original flag; the alert icon is then
        // shown only if the state reports changes, and otherwise hidden with GONE. Both branches
        // update the icon the same way.
        boolean checked = holder.checkBox.isChecked();
        if (checked) {
          reminder.setOriginalFlag(true);
          View alertIcon = holder.alertIcon;
          alertIcon.setVisibility(!reminder.getHasChanges() ? View.GONE : View.VISIBLE);
        } else {
          reminder.setOriginalFlag(false);
          View alertIcon = holder.alertIcon;
          alertIcon.setVisibility(!reminder.getHasChanges() ? View.GONE : View.VISIBLE);
        }
      }
      break;

      case 1: {
        SavedStateHelpers.logInfo("onBindViewHolder::onClick:imgExpand", 0, "B", new Object[0]);

        // Loaded true means expanded: a loaded card collapses and any other card expands. For
        // example, loaded false leads to expandCard, after which loaded becomes true.
        if (reminder.getLoaded()) {
          VitalsAdapter.collapseCard(holder);
        } else {
          VitalsAdapter.expandCard(holder);
        }
        reminder.setLoaded(!reminder.getLoaded());
      }
      break;

      default: {
        SavedStateHelpers.logInfo("onBindViewHolder::onClick:imgCollapse", 0, "B", new Object[0]);

        // The same toggle as mode 1, so either button reverses the other's last action.
        if (reminder.getLoaded()) {
          VitalsAdapter.collapseCard(holder);
        } else {
          VitalsAdapter.expandCard(holder);
        }

        reminder.setLoaded(!reminder.getLoaded());
      }
    }
  }
}
