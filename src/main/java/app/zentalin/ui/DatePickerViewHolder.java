/*
 * View holder that passes its item view straight to the PatientHeader base class.
 */
package app.zentalin.ui;

import android.view.View;

import com.google.android.material.datepicker.PatientHeader;

public final class DatePickerViewHolder extends PatientHeader {
    public DatePickerViewHolder(View view) {
        super(view);
    }
}
