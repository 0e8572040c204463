package app.ui.rows;

import com.dorsaza.app.digistatmobile.R;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.archive.Logger2;
import app.clicks.ClickDispatcher;
import app.style.Style;
import app.vitalsigns.dataset.VitalSignsBaseFragment;

/**
 * Row for score2 provider.
 */
public final class ScoreRow2 extends BaseRowView {
    /**
     * The row's type constant.
     */
    public static final int SCORE_TYPE = 0;

    public View scoreButton;

    public View scoreRow;

    public ScoreRow2(int resId) {
        super(resId);
    }

    @Override
    public final void bind(VitalSignsBaseFragment fragment, View view) {

        // The base class inflates rowView. tvScore is used unchecked, so the layout must contain
        // it.
        super.bind(fragment, view);

        scoreRow = rowView.findViewById(R.id.score_row_container);
        scoreButton = rowView.findViewById(R.id.tvScore);
        scoreButton.setOnClickListener(new ClickDispatcher(9, ScoreRow2.this));

        // default
        resetScore();
    }

    /**
     * Score rows hold no user-entered value to store.
     */
    @Override
    public final void refresh() {
        // nothing todo
    }

    /**
     * Shows the "calculating" text with an empty description, so the description is hidden.
     * Because of that, the colour is never applied.
     */
    public final void resetScore() {
        // get text
        String text = scoreButton.getContext().getString(R.string.measurement_msg_CalculatingScore);

        // create style for score
        Style defaultScore = new Style(false);
        defaultScore.color = "#00000000";
        defaultScore.value = text;
        defaultScore.desc = "";

        // set default text
        updateScore(defaultScore);
    }

    /**
     * Shows "--" as the score with no description, keeping the text already shown in the detail
     * line.
     */
    public final void renderEmptyState() {
        Style emptyScore = new Style();
        emptyScore.value = "--";
        updateScore(emptyScore);
    }

    /**
     * The value is always passed through the from_score format, so "--" appears inside that text.
     */
    public final void updateScore(Style awsField) {

        // format for force translation
        String txtScore = String.format(scoreButton.getContext().getString(R.string.from_score), awsField.value);
        Logger2.verbose("x", "updateScoreValue: " + txtScore);

        // get the description TextView
        TextView tvDescription = rowView.findViewById(R.id.tvScoreDescription);

        // must have
        if ((awsField.desc != null) && (!awsField.desc.isEmpty())) {

            // set the text
            tvDescription.setText(awsField.desc);
            // show box and add text
            tvDescription.setVisibility(View.VISIBLE);
            // text color
            if (awsField.color != null && (!awsField.color.isEmpty())) {
                // set color text
                tvDescription.setTextColor(Color.parseColor(awsField.color));
            }
        } else {
            // layout change
            tvDescription.setVisibility(View.GONE);
        }

        // show the value
        showValues(null /* unit */, txtScore /* value */);

        // no score yet?
        if (awsField.value.equals("--")) {
            // has data already?
            if (unitText != null && unitText.getText().length() != 0) {
                // change layout mode
                unitText.setVisibility(View.VISIBLE);
            }
        } else if (unitText.getText().length() != 0) {
            // change layout mode
            unitText.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the detail line. A null lowerString leaves the elapsed text untouched, while an empty
     * one hides it.
     */
    @Override
    public final void showValues(String upperString, String lowerString) {

        // show the container
        detailContainer.setVisibility(View.VISIBLE);

        if (this.unitText != null) {

            if ((upperString == null) || upperString.isEmpty()) {
                unitText.setVisibility(View.GONE);
            } else {
                unitText.setText(upperString);
                unitText.setVisibility(View.VISIBLE);
            }
        }

        if (elapsedText != null && lowerString != null) {

            if (!lowerString.isEmpty()) {
                // shown value
                elapsedText.setText(lowerString);
                // change layout mode
                elapsedText.setVisibility(View.VISIBLE);
            } else {
                // change layout mode
                elapsedText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void highlightDefault() {

        // For this row, the empty state highlights the replace-action container.
        highlightRow(R.id.replace_action_container);
    }
}
