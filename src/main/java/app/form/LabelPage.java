/*
 * Adds one row to the page's container: the row layout is inflated, and a generated TextView is
 * placed inside it, vertically centred and to the right of the row's existing label view. The row
 * background takes this.parameter.color when that value parses.
 */
package app.form;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.vitalsigns.dataset.VSDatasetFragment;

/**
 * Read-only page that shows this.parameter.value beside the label view. refresh stores nothing.
 */
public final class LabelPage extends BasePage {
    public LabelPage(int i) {
        super(i);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void render(VSDatasetFragment fragment, View view) {
        LinearLayout linearLayout = (LinearLayout) view.findViewById(2131298149);
        View inflate = fragment.getActivity().getLayoutInflater().inflate(2131493395, linearLayout, false);
        RelativeLayout rowLayout = (RelativeLayout) inflate.findViewById(2131298253);
        TextView textView = (TextView) inflate.findViewById(2131296921);
        // The caption and color set on this view are replaced a few lines down. Only
        // this.parameter.value, 24sp and black reach the screen.
        TextView valueView = new TextView(fragment.getContext());
        // -2 is WRAP_CONTENT for both sides; rule 15 is CENTER_VERTICAL and rule 1 is RIGHT_OF the
        // label view, so the value sits just after the label.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams.addRule(15);
        layoutParams.addRule(1, textView.getId());
        valueView.setLayoutParams(layoutParams);
        valueView.setText(this.parameter.label);
        valueView.setTextColor(fragment.getContext().getResources().getColor(2131099966));
        // The generated id gives the new view an id that does not clash with ids already in the
        // layout.
        valueView.setId(View.generateViewId());
        RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(-2, -2);
        valueParams.addRule(15);
        valueParams.addRule(1, textView.getId());
        valueView.setText(this.parameter.value);
        valueView.setTextSize(2, 24.0f);
        valueView.setTextColor(-16777216);
        rowLayout.addView(valueView);
        // The color is optional: null or empty keeps the default background, and a string that
        // Color.parseColor rejects is ignored, leaving the row as it was.
        String color = this.parameter.color;
        if (color != null && !color.isEmpty()) {
            try {
                rowLayout.setBackgroundColor(Color.parseColor(color));
            } catch (Exception e) {
            }
        }
        linearLayout.addView(inflate);
    }
}
