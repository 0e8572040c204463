/*
 * Listener that, on each update, rewrites a ScorePage's countdownText as the page's format string
 * filled with "label (relative span)". The span runs from the fixed startTimeMillis to the current
 * time of the page's countdownTimer, so the text ages as the timer advances.
 */
package app.form;

import android.text.format.DateUtils;
import android.widget.TextView;

import app.content.model.ChoiceItem;
import app.ui.util2.CountdownTimer;
import app.ui.util2.UpdateListener;

public final class RelativeTimeUpdater implements UpdateListener {
    public final ScorePage page;
    public final ChoiceItem item;
    public final long startTimeMillis;

    public RelativeTimeUpdater(ScorePage scorePage, ChoiceItem choiceItem, long startTimeMillis) {
        this.page = scorePage;
        this.item = choiceItem;
        this.startTimeMillis = startTimeMillis;
    }

    @Override
    public final void onUpdate() {
        ScorePage target = this.page;
        ChoiceItem thisItem = this.item;
        long startMillis = this.startTimeMillis;
        String label = thisItem.label;
        CountdownTimer someTimer = target.countdownTimer;
        // Current time is createdAt plus elapsed. For example, createdAt 1,000,000 ms with 60,000
        // ms elapsed gives 1,060,000 ms.
        long currentMillis = someTimer.createdAt + someTimer.elapsed.get();
        // Minimum resolution is one second, and flag 524288 is DateUtils.FORMAT_ABBREV_RELATIVE,
        // so the span uses the abbreviated form.
        String relative = DateUtils.getRelativeTimeSpanString(startMillis, currentMillis, 1000L, 524288).toString();
        String combined = androidx.savedstate.SavedStateHelpers.concatFour(label, " (", relative, ")");
        String formatString = target.getHost().getHostContext().getString(2131952699);
        TextView countdownText = target.countdownText;
        String formatted = String.format(formatString, combined);
        countdownText.setText(formatted);
    }
}
