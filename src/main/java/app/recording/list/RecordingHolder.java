/*
 * Shared holder for both kinds of recording row. The constructor looks up the two marks and the
 * title, subtitle, duration and time texts once, so RecordingAdapter binds either row kind through
 * these fields.
 */
package app.recording.list;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecordingHolder extends RecyclerView.ViewHolder {
    public final View activeMark;
    /**
     * Holds the same view passed to the superclass and hides that class's own itemView field;
     * RecordingAdapter sets the row click listener on it.
     */
    public final View itemView;
    public final TextView subtitleText;
    public final TextView titleText;
    public final TextView timeText;
    public final View selectionMark;
    public final TextView durationText;

    public RecordingHolder(@NonNull View itemView) {
        super(itemView);
        this.itemView = itemView;
        this.selectionMark = itemView.findViewById(2131298187);
        this.activeMark = itemView.findViewById(2131298176);
        this.titleText = (TextView) itemView.findViewById(2131298072);
        this.subtitleText = (TextView) itemView.findViewById(2131297944);
        this.durationText = (TextView) itemView.findViewById(2131297991);
        this.timeText = (TextView) itemView.findViewById(2131298056);
    }
}
