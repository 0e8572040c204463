/*
 * Forwards each checked-state change of a row's switch to SwitchRowAdapter.handleSwitchClick, with
 * the adapter and row it was built for, so switch changes and row taps end in the same handler.
 */
package app.list2;

import android.widget.CompoundButton;

import app.content.model.ReminderSetting;

/**
 * Listener attached to each switch button
 */
public final class SwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final SwitchRowAdapter adapter;
    public final ReminderSetting row;

    public SwitchListener(SwitchRowAdapter adapter, ReminderSetting row) {
        this.adapter = adapter;
        this.row = row;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        SwitchRowAdapter.handleSwitchClick(adapter, row, b);
    }
}
