/*
 * Shows a validator's result on a ParamInputPage. A failure puts the validator's display text as
 * the input field's error and clears the page's valid flag; a success removes the error and sets
 * the flag. Both mode branches are identical.
 */
package app.form;

import ui.validation.BaseValidator;

public final class FieldValidationListener implements ui.validation.ValidationListener {
    public final BasePage page;

    public FieldValidationListener(BasePage page, int mode) {
        this.mode = mode;
        this.page = page;
    }

    public final int mode;

    @Override
    public final void onInvalid(BaseValidator validator) {
        // The page is cast to ParamInputPage in every branch, so any other BasePage fails with a
        // ClassCastException on the first result.
        switch (mode) {
            case 0x00:
                ((ParamInputPage) FieldValidationListener.this.page).inputField.setError(validator.getDisplayText());
                ((ParamInputPage) FieldValidationListener.this.page).valid = false;
                break;

            default:
                ((ParamInputPage) FieldValidationListener.this.page).inputField.setError(validator.getDisplayText());
                ((ParamInputPage) FieldValidationListener.this.page).valid = false;
        }
    }

    @Override
    public final void onValid() {
        switch (mode) {
            case 0x00:
                ((ParamInputPage) FieldValidationListener.this.page).inputField.setError(null);
                ((ParamInputPage) FieldValidationListener.this.page).valid = true;
                break;

            default:
                ((ParamInputPage) FieldValidationListener.this.page).inputField.setError(null);
                ((ParamInputPage) FieldValidationListener.this.page).valid = true;
        }
    }
}
