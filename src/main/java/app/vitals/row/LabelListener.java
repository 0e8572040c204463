/*
 * Shows a ParameterRow's validation result. onInvalid writes the validator's error message into
 * the placeholder view and makes it visible. onValid empties it and uses GONE so it takes no
 * layout space. Both set row.valid even when the placeholder view is null.
 */
package app.vitals.row;

import android.view.View;
import android.widget.TextView;

import app.validation2.DatasetListener;

import app.validation2.TextFieldValidator;

public final class LabelListener implements DatasetListener {

    public final ParameterRow row;

    public LabelListener(ParameterRow row) {
        this.row = row;
    }

    @Override
    public final void onInvalid(TextFieldValidator validator) {
        if (row.placeholderView != null)
            row.placeholderView.setText(validator.getErrorMessage());
        if (row.placeholderView != null) {
            row.placeholderView.setVisibility(View.VISIBLE);
        }
        row.valid = false;
    }

    @Override
    public final void onValid(TextFieldValidator validator) {
        TextView placeholderView = row.placeholderView;
        if (placeholderView != null)
            placeholderView.setText("");
        if (row.placeholderView != null) {
            row.placeholderView.setVisibility(View.GONE);
        }
        row.valid = true;
    }
}
