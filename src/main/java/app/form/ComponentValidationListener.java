/*
 * Shows a validator's result on a form component: each result sets or clears the error on a view
 * and stores the outcome in the owner's valid flag. The mode fixes how both the owner and the view
 * are cast, so the caller must pass a matching pair or the casts fail.
 */
package app.form;

import android.widget.EditText;

import app.recording.DatasetComponent;
import app.ui.rows.BaseRowView;
import app.ui.rows.DualTextRow;
import ui.validation.BaseValidator;

public final class ComponentValidationListener implements ui.validation.ValidationListener {
    public final DatasetComponent owner;
    public final Object view;

    public ComponentValidationListener(DatasetComponent owner, Object view, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.view = view;
    }

    public final int mode;

    @Override
    public final void onInvalid(BaseValidator validator) {
        switch (mode) {
            // Mode 0 pairs a SlashFieldPage owner with a BaseValidator as the view. The error goes
            // on the validator's own view, which is how SlashFieldPage.render sets it up.
            case 0x00:
                ((BaseValidator) ComponentValidationListener.this.view).view.setError(validator.getDisplayText());
                ((SlashFieldPage) ComponentValidationListener.this.owner).valid = false;
                break;

            // Mode 1 expects the view to be an EditText and the owner a BaseRowView.
            case 0x01:
                ((EditText) ComponentValidationListener.this.view).setError(validator.getDisplayText());
                ((BaseRowView) ComponentValidationListener.this.owner).valid = false;
                break;

            default:
                ((BaseValidator) ComponentValidationListener.this.view).view.setError(validator.getDisplayText());
                ((DualTextRow) ComponentValidationListener.this.owner).valid = false;
        }
    }

    @Override
    public final void onValid() {
        // Passing null removes any error that onInvalid put on the view.
        switch (mode) {
            case 0x00:
                ((BaseValidator) ComponentValidationListener.this.view).view.setError(null);
                ((SlashFieldPage) ComponentValidationListener.this.owner).valid = true;
                break;

            case 0x01:
                ((EditText) ComponentValidationListener.this.view).setError(null);
                ((BaseRowView) ComponentValidationListener.this.owner).valid = true;
                break;

            default:
                ((BaseValidator) ComponentValidationListener.this.view).view.setError(null);
                ((DualTextRow) ComponentValidationListener.this.owner).valid = true;
        }
    }
}
