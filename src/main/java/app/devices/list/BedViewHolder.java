package app.devices.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

/**
 * Row holder for one bed of the collect list: its card, patient texts and timer views.
 */
public final class BedViewHolder extends BaseViewHolder {
    public com.google.android.material.datepicker.PatientHeader bedBinder;
    public CardView card;
    public LinearLayout layout;
    public View statusIndicator;
    public View splitter;
    public TextView timeToMove;
    public TextView timerNormal;
    public TextView timerOverdue;
    public TextView timerStatus;
    public TextView birthday;
    public TextView initials;
    public TextView name;
    public TextView surname;
    public ImageView alert;

    public BedViewHolder(@NonNull View view) {
        super(view);
    }
}
