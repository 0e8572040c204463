/*
 * Score choice page with a live "time since" line. render inflates one row per choice and marks
 * the initial selection in rowFlags, and refresh writes the flagged choice back as the value.
 * updateFromScoreValue accepts an incoming score through the base class, finds the matching
 * choice, and shows its label with a relative time span in countdownText. It also starts an
 * ActivityTimer whose RelativeTimeUpdater keeps that span current. countdownText is created by
 * updateFromScoreValue and only placed on screen by a later render.
 */
package app.form;

import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.archive.Logger2;
import app.content.model.ChoiceItem;
import app.ui.util2.ActivityTimer;
import app.collections.ViewUtils;
import app.vitalsigns.dataset.VSDatasetFragment;

import java.util.ArrayList;
import java.util.Iterator;

public final class ScorePage extends BasePage {
    /**
     * Replaced on each accepted score update; the previous timer is stopped first.
     */
    public ActivityTimer countdownTimer;
    public ArrayList rowViews;
    /**
     * 1 for a selected row, 0 otherwise, indexed like rowViews and this.parameter.dataItems.
     */
    public ArrayList rowFlags;
    /**
     * Created lazily in updateFromScoreValue; render adds it above the choice rows when it exists.
     */
    public TextView countdownText;
    public ArrayList options;
    public int selectedPosition;
    public String selectedText;

    public ScorePage(int i) {
        super(i);
    }

    /**
     * setLastValue overwrites, so if several rows are flagged the last one's id is kept.
     */
    @Override
    public void refresh() {
        // Nothing is written while the page is inactive or before render has created rowFlags.
        if (!this.active || this.rowFlags == null) {
            return;
        }
        for (int i = 0; i < rowFlags.size(); i++) {
            if (((Integer) rowFlags.get(i)).intValue() == 1) {
                setLastValue(((ChoiceItem) this.parameter.dataItems.get(i)).id);
                ((ChoiceItem) this.parameter.dataItems.get(i)).setChecked(true);
            } else {
                ((ChoiceItem) this.parameter.dataItems.get(i)).setChecked(false);
            }
        }
    }

    @Override
    public final boolean updateFromScoreValue(String id, String value, String inputValue, String timestamp, String currentTime) {
        StringBuilder message = new StringBuilder("updateFromScoreValue: id=").append(id).append(", value=").append(value).append(", inputvalue=");
        message.append(inputValue);
        message.append(", paramtimestamp=");
        message.append(timestamp);
        Logger2.verbose("D", message.toString());
        // The base class decides whether the update is accepted. On false, nothing here changes:
        // no text, no timer and no lastValue.
        if (!super.updateFromScoreValue(id, value, inputValue, timestamp, currentTime)) {
            return false;
        }
        // The loop never breaks, so if several ids match case-insensitively, the last one in
        // dataItems is used.
        Iterator it = this.parameter.dataItems.iterator();
        ChoiceItem choiceItem = null;
        while (it.hasNext()) {
            ChoiceItem candidate = (ChoiceItem) it.next();
            if (candidate.id.equalsIgnoreCase(value)) {
                choiceItem = candidate;
            }
        }
        if (choiceItem != null) {
            if (this.countdownText == null) {
                this.countdownText = new TextView(getHost().getHostContext());
            }
            this.countdownText.setPadding(8, 8, 8, 8);
            this.countdownText.setVisibility(0);
            // Both timestamps arrive as seconds in strings. "120" becomes 120,000 ms, and a
            // non-numeric string makes Long.valueOf throw.
            long startMillis = Long.valueOf(timestamp).longValue() * 1000;
            long currentMillis = Long.valueOf(currentTime).longValue() * 1000;
            // Same format as RelativeTimeUpdater: one-second resolution, abbreviated relative
            // form, so the first text matches the later ticks.
            String relative = DateUtils.getRelativeTimeSpanString(startMillis, currentMillis, 1000, 524288).toString();
            String concat = androidx.savedstate.SavedStateHelpers.concatFour(choiceItem.label, " (", relative, ")");
            String string = getHost().getHostContext().getString(2131952699);
            TextView textView = this.countdownText;
            String format = String.format(string, new Object[]{concat});
            textView.setText(format);
            // Each accepted update stops the previous timer, then creates a new timer and listener
            // and replaces the stored reference.
            if (this.countdownTimer != null) {
                this.countdownTimer.stop();
            }
            // The timer gets the host activity, currentMillis and 60000; startPeriodic then hands
            // it a RelativeTimeUpdater that recomputes the span from startMillis on each update.
            this.countdownTimer = new ActivityTimer(getHost().getHostActivity(), currentMillis, 60000);
            ActivityTimer activityTimer = this.countdownTimer;
            RelativeTimeUpdater activityListener = new RelativeTimeUpdater(this, choiceItem, startMillis);
            activityTimer.startPeriodic(activityListener);
        }
        // The raw value is stored even when no choice matched, in which case no countdown text or
        // timer is touched.
        setLastValue(value);
        return true;
    }

    @Override
    public void render(VSDatasetFragment fragment, View view) {
        // Rebuilt on every render so that positions line up with the rows inflated below, which
        // refresh relies on.
        this.rowViews = new ArrayList();
        this.rowFlags = new ArrayList();
        LinearLayout linearLayout = (LinearLayout) view.findViewById(2131298149);
        // The countdown line, if any, is added first, so it appears above the choices.
        if (this.countdownText != null) {
            linearLayout.addView(this.countdownText);
        }
        for (int i = 0; i < this.parameter.dataItems.size(); i++) {
            View inflate = fragment.getActivity().getLayoutInflater().inflate(2131493400, linearLayout, false);
            RelativeLayout rowLayout = (RelativeLayout) inflate.findViewById(2131298253);
            ChoiceItem choiceItem = (ChoiceItem) this.parameter.dataItems.get(i);
            if (choiceItem.hasColor()) {
                try {
                    rowLayout.setBackgroundColor(Color.parseColor(choiceItem.color));
                } catch (Exception e) {
                    ViewUtils.logError("renderPage: Exception! ", e.getMessage(), "D");
                }
            }
            ((TextView) inflate.findViewById(2131298012)).setText(choiceItem.label);
            ((TextView) inflate.findViewById(2131296921)).setText(choiceItem.scoreText);
            linearLayout.addView(inflate);
            ImageView imageView = (ImageView) inflate.findViewById(2131297158);
            // Each row's listener carries its position i and mode 1.
            rowLayout.setOnClickListener(new ItemSelectListener(this, i, 1));
            // Empty lastValue selects nothing. Before restore, an id is matched case-insensitively
            // and lastValue and originalValue are normalised to the item's exact id: lastValue
            // "ABC" against id "abc" flags that row and stores "abc". After restore, each choice's
            // checked state decides.
            if (this.lastValue.isEmpty()) {
                this.rowFlags.add(Integer.valueOf(0));
            } else if (!this.restored) {
                if (this.lastValue.equalsIgnoreCase(choiceItem.id)) {
                    imageView.setImageResource(2131231653);
                    this.rowFlags.add(Integer.valueOf(1));
                    setLastValue(choiceItem.id);
                    setOriginalValue(choiceItem.id);
                } else {
                    this.rowFlags.add(Integer.valueOf(0));
                }
            } else if (choiceItem.isCheckedFlag()) {
                imageView.setImageResource(2131231653);
                this.rowFlags.add(Integer.valueOf(1));
            } else {
                this.rowFlags.add(Integer.valueOf(0));
            }
            // One image view per row, in the same order as rowFlags.
            this.rowViews.add(imageView);
        }
    }
}
