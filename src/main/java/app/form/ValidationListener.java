package app.form;

import app.ui.rows.BaseRowView;

/**
 * Shows a dataset row's action only while the field it watches holds a valid value; source is
 * that field (mode 1) or its validator (mode 2).
 */
public final class ValidationListener implements ui.validation.ValidationListener {
    public final BaseRowView row;
    public final Object source;
    public final int mode;

    public ValidationListener(BaseRowView row, Object source, int mode) {
        this.row = row;
        this.source = source;
        this.mode = mode;
    }

    @Override
    public final void onValid() {
        this.row.setActionVisible(true);
    }

    @Override
    public final void onInvalid(ui.validation.BaseValidator validator) {
        this.row.setActionVisible(false);
    }
}
