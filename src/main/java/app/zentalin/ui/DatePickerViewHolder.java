package app.zentalin.ui;

import android.view.View;

import com.google.android.material.datepicker.d_2;

/**
 * Adds no behaviour; only passes the given view to the superclass.
 */
public final class DatePickerViewHolder extends d_2 {
    public DatePickerViewHolder(View view) {
        super(view);
    }
}
