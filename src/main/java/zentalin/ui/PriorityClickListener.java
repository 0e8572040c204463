/*
 * Handles clicks for one alarm formula row, with action choosing the control. Actions 0, 1 and 2
 * are the LOW, MEDIUM and HIGH level toggles; any other value is the pause switch. Each branch
 * first asks the adapter's activity whether editing is allowed. If so, a level branch checks only
 * its own toggle and passes the level to the adapter's uiListener, while the switch branch sets
 * the formula's paused flag. If editing is refused, or the activity is null, a message is shown
 * when a context exists and the clicked control is reset from the formula's stored state.
 */
package zentalin.ui;

import android.content.Context;
import android.view.View;

import app.alarm.rule.AlarmFormula;
import app.alarm.rule.FormulaActionHandler;
import app.archive.Logger2;
import app.cdss.model.Priority;

import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity;

import helpers.ToastUtils;

public final class PriorityClickListener implements View.OnClickListener {
    /**
     * Fixed at construction: 0 means LOW, 1 MEDIUM, 2 HIGH, and any other value the pause switch.
     */
    public final int action;
    public final AlarmFormula config;
    public final ItemHolder holder;
    public final FormulaAdapter owner;

    public PriorityClickListener(FormulaAdapter formulaAdapter, ItemHolder itemHolder, AlarmFormula alarmFormula, int i) {
        this.action = i;
        this.owner = formulaAdapter;
        this.holder = itemHolder;
        this.config = alarmFormula;
    }

    // Changes are applied only with edit permission; otherwise a message is shown and the toggle is reverted.
    @Override
    public final void onClick(View view) {
        // Only case 0 uses this value as its target level; the other cases declare their own.
        Priority priority = Priority.LOW;
        FormulaAdapter formulaAdapter = this.owner;
        AlarmFormula alarmFormula = this.config;
        ItemHolder itemHolder = this.holder;
        switch (this.action) {
            case 0:
                CCActivity cCActivity = formulaAdapter.activity;
                // A null activity is treated like missing permission, so the click is refused and
                // the toggle restored.
                if (cCActivity != null && cCActivity.canEdit(cCActivity.getEditMode())) {
                    FormulaViewHolder formulaViewHolder = (FormulaViewHolder) itemHolder;
                    // All three toggles are set explicitly, so only the chosen level shows as
                    // checked.
                    formulaViewHolder.lowToggle.setChecked(true);
                    formulaViewHolder.mediumToggle.setChecked(false);
                    formulaViewHolder.highToggle.setChecked(false);
                    FormulaActionHandler formulaActionHandler = formulaAdapter.uiListener;
                    if (formulaActionHandler != null) {
                        // The level is applied only when uiListener is set; without it, just the
                        // toggles change.
                        formulaActionHandler.applyAlarmLevel(alarmFormula, priority);
                        break;
                    }
                } else {
                    Context context = formulaAdapter.activity;
                    if (context != null) {
                        ToastUtils.showToast(context, context.getString(2131952728));
                    }
                    ((FormulaViewHolder) itemHolder).lowToggle.setChecked(alarmFormula.getAlarmLevel() == priority);
                    break;
                }
                break;
            case 1:
                Priority priority2 = Priority.MEDIUM;
                CCActivity cCActivity2 = formulaAdapter.activity;
                // Same permission rule as case 0, here targeting MEDIUM.
                if (cCActivity2 != null && cCActivity2.canEdit(cCActivity2.getEditMode())) {
                    FormulaViewHolder formulaViewHolder2 = (FormulaViewHolder) itemHolder;
                    formulaViewHolder2.lowToggle.setChecked(false);
                    formulaViewHolder2.mediumToggle.setChecked(true);
                    formulaViewHolder2.highToggle.setChecked(false);
                    FormulaActionHandler formulaActionHandler2 = formulaAdapter.uiListener;
                    if (formulaActionHandler2 != null) {
                        formulaActionHandler2.applyAlarmLevel(alarmFormula, priority2);
                        break;
                    }
                } else {
                    Context context2 = formulaAdapter.activity;
                    if (context2 != null) {
                        ToastUtils.showToast(context2, context2.getString(2131952728));
                    }
                    ((FormulaViewHolder) itemHolder).mediumToggle.setChecked(alarmFormula.getAlarmLevel() == priority2);
                    break;
                }
                break;
            case 2:
                Priority priority3 = Priority.HIGH;
                CCActivity cCActivity3 = formulaAdapter.activity;
                // Same permission rule as case 0, here targeting HIGH.
                if (cCActivity3 != null && cCActivity3.canEdit(cCActivity3.getEditMode())) {
                    FormulaViewHolder formulaViewHolder3 = (FormulaViewHolder) itemHolder;
                    formulaViewHolder3.lowToggle.setChecked(false);
                    formulaViewHolder3.mediumToggle.setChecked(false);
                    formulaViewHolder3.highToggle.setChecked(true);
                    FormulaActionHandler formulaActionHandler3 = formulaAdapter.uiListener;
                    if (formulaActionHandler3 != null) {
                        formulaActionHandler3.applyAlarmLevel(alarmFormula, priority3);
                        break;
                    }
                } else {
                    Context context3 = formulaAdapter.activity;
                    if (context3 != null) {
                        ToastUtils.showToast(context3, context3.getString(2131952728));
                    }
                    ((FormulaViewHolder) itemHolder).highToggle.setChecked(alarmFormula.getAlarmLevel() == priority3);
                    break;
                }
                break;
            default:
                String tag = formulaAdapter.tag;
                FormulaViewHolder formulaViewHolder4 = (FormulaViewHolder) itemHolder;
                // A CompoundButton toggles before onClick runs, so this logs the state after the
                // tap.
                Logger2.info(tag, "onClick: switchFormulaStatus: " + formulaViewHolder4.negateSwitch.isChecked());
                CCActivity cCActivity4 = formulaAdapter.activity;
                if (cCActivity4 != null && cCActivity4.canEdit(cCActivity4.getEditMode())) {
                    // paused is the inverse of the switch: a checked switch gives
                    // setPaused(false), an unchecked one setPaused(true).
                    alarmFormula.setPaused(!formulaViewHolder4.negateSwitch.isChecked());
                } else {
                    Context context5 = formulaAdapter.activity;
                    if (context5 != null) {
                        ToastUtils.showToast(context5, context5.getString(2131952728));
                    }
                    // Undoes the refused tap by setting the switch back to the inverse of the
                    // stored paused flag.
                    formulaViewHolder4.negateSwitch.setChecked(!alarmFormula.getPaused());
                }
                break;
        }
    }
}
