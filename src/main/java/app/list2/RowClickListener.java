package app.list2;

import android.view.View;

import app.content.model.ReminderSetting;

/**
 * Click listener used to handle clicks on rows
 */
public final class RowClickListener implements View.OnClickListener {

    public final int type;
    public final SwitchRowAdapter adapter;
    public final ReminderSetting row;

    // auxiliary fields
    public final SwitchRowHolder holder;

    public RowClickListener(SwitchRowAdapter adapter, ReminderSetting row, SwitchRowHolder holder, int type) {
        this.type = type;
        this.adapter = adapter;
        this.row = row;
        this.holder = holder;
    }

    // both row areas toggle the switch state
    @Override
    public void onClick(View view) {
        // The requested value is the inverse of the switch's displayed state. The switch itself is
        // not changed here, and type does not affect the result.
        boolean value = !holder.toggle.isChecked();
        SwitchRowAdapter.handleSwitchClick(adapter, row, value);
    }
}
