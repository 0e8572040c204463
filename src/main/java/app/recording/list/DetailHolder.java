package app.recording.list;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Row for a patient entry: bed title, patient name, detail lines and an optional summary.
 * onCreateViewHolder fills the views after construction.
 */
public final class DetailHolder extends BaseHolder {
    public View rowView;
    public TextView summaryText;
    public TextView titleText;
    public TextView nameText;
    public TextView detailText;
    public TextView extraText;
    public View patientRow;

    public DetailHolder(@NonNull View inflate) {
        super(inflate);
    }
}
