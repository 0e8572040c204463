/*
 * Flips a bed row's switch when the row or its right bar is clicked, leaving the switch's own
 * check listener to handle the change. The kind value only tells the two callers apart; both
 * branches invert the current state the same way.
 */
package app.diary.adapter;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

    public final class SwitchToggleClickListener implements View.OnClickListener {
        public final DiaryCheckableViewHolder holder;
        public final int kind;

        public SwitchToggleClickListener(DiaryCheckableViewHolder holder, int kind) {
            this.kind = kind;
            this.holder = holder;
        }

        @Override
        public final void onClick(View view) {
            switch (kind) {
                case 0:
                    this.holder.toggleSwitch.setChecked(!this.holder.toggleSwitch.isChecked());
                    break;
                default:
                    SwitchCompat switchCompat = this.holder.toggleSwitch;
                    switchCompat.setChecked(!switchCompat.isChecked());
                    break;
            }
        }
    }
