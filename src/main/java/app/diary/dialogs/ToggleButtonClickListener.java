/*
 * Handles clicks on a chip. Id 0 flips the chip's pressed state and repaints it, or only logs when
 * updateButtonState is off, then notifies the chip's click listener. Any other id forwards the
 * click to the chip's card.
 */
package app.diary.dialogs;

import android.view.View;

import com.dorsaza.commonlib.IGenericClickListener;

public final class ToggleButtonClickListener implements View.OnClickListener {
    public final int actionId;
    public final ChipView chip;

    public ToggleButtonClickListener(ChipView chipView, int i) {
        this.actionId = i;
        this.chip = chipView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ChipView chipView = this.chip;
        switch (this.actionId) {
            case 0:
                if (chipView.updateButtonState) {
                    boolean pressed = !chipView.pressed;
                    chipView.pressed = pressed;
                    androidx.savedstate.SavedStateHelpers.logInfo("onClick: pressed=%s", 1, chipView.TAG, new Object[]{Boolean.valueOf(pressed)});
                    // refreshAppearance reads the field after the assignment, so the chip is
                    // repainted with the new state.
                    chipView.refreshAppearance(chipView.pressed);
                } else {
                    androidx.savedstate.SavedStateHelpers.logInfo("onClick: (no updateButtonState) pressed=%s", 1, chipView.TAG, new Object[]{Boolean.valueOf(chipView.pressed)});
                }
                // The listener is told only when the chip has a boundObject and a clickListener.
                // The pressed toggle above happens either way.
                if (chipView.boundObject != null) {
                    IGenericClickListener clickListener = chipView.clickListener;
                    if (clickListener != null) {
                        clickListener.onClick(chipView);
                        return;
                    }
                    return;
                }
                return;
            default:
                // performClick on the card re-runs whatever listener the card has.
                chipView.card.performClick();
                return;
        }
    }
}
