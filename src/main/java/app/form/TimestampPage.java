/*
 * Shows a measurement whose value is a point in time, held in lastValue as epoch-seconds text, in
 * a disabled field that only its buttons change. render inflates the timestamp row, binds
 * TimestampClickListener modes 0, 1 and 2 to its three buttons, and adds the field. The listeners
 * and TimeSetListener then write lastValue and call formatDisplay to refresh the text. timestamp,
 * year, month, day, hour and minute are scratch state shared with those listeners while picking a
 * date and time.
 */
package app.form;

import com.dorsaza.app.digistatmobile.R;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.archive.Logger2;
import app.motion.MotionUtils;
import app.ui.util2.DateUtils2;
import app.vitalsigns.DateFormats;
import app.vitalsigns.dataset.VSDatasetFragment;

public final class TimestampPage extends BasePage {
    public EditText input;
    /**
     * Epoch seconds, read and written by TimeSetListener when a time is picked.
     */
    public long timestamp;
    /**
     * month is 0-based, as Calendar gives it. day, month and year are -1 when picking started
     * without a stored value.
     */
    public int year, month, day;
    public int hour, minute;

    public TimestampPage(int $i) {
        super($i);
    }

    /**
     * Nothing to copy back, because the click listeners call setLastValue directly whenever the
     * value changes.
     */
    @Override
    public final void refresh() {
        // Nothing to do.
    }

    @Override
    public final void render(VSDatasetFragment $activity, View view) {
        Logger2.verbose("m", "renderPage");
        ViewGroup layout = (LinearLayout) view.findViewById(R.id.datasetView);
        LayoutInflater inflater = $activity.getActivity().getLayoutInflater();
        View eventLayout =
                inflater.inflate(R.layout.timestamp_item, layout, false);
        ImageButton tmpBtn;
        // Bind events to view:
        tmpBtn = eventLayout.findViewById(R.id.editBtn);
        // Per TimestampClickListener, mode 0 on editBtn stores the current time, mode 1 on
        // clearBtn clears, and mode 2 on btnCaptureTime opens the date picker.
        tmpBtn.setOnClickListener(new TimestampClickListener(TimestampPage.this, 0));
        // Bind events to view:
        tmpBtn = eventLayout.findViewById(R.id.clearBtn);
        tmpBtn.setOnClickListener(new TimestampClickListener(TimestampPage.this, 1));
        // Bind events to view:
        tmpBtn = eventLayout.findViewById(R.id.btnCaptureTime);
        tmpBtn.setOnClickListener(new TimestampClickListener(TimestampPage.this, 2));
        RelativeLayout paramView = eventLayout.findViewById(R.id.itemContainer);
        TextView labelView = eventLayout.findViewById(R.id.textViewEventLabel);
        TextView unitView = new TextView($activity.getContext());
        RelativeLayout.LayoutParams unitParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        unitParams.addRule(RelativeLayout.CENTER_VERTICAL);
        unitParams.addRule(RelativeLayout.RIGHT_OF, labelView.getId());
        unitView.setLayoutParams(unitParams);
        unitView.setText(parameter.sdId);
        unitView.setTextColor($activity.getContext().getResources().getColor(R.color.placeholder_text_light));
        unitView.setId(View.generateViewId());
        // **************************** Editor ****************************
        int w = (int) MotionUtils.dpToPixels(getHost().getHostContext(), 150);
        RelativeLayout.LayoutParams valParams = new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.WRAP_CONTENT);
        valParams.addRule(RelativeLayout.CENTER_VERTICAL);
        valParams.addRule(RelativeLayout.RIGHT_OF, labelView.getId());
        layout.addView(eventLayout);
        // **************************** Editor ****************************
        final EditText valueEdit = new EditText($activity.getContext());
        DateFormats.configureEditText(valueEdit);
        valueEdit.setLayoutParams(valParams);
        valueEdit.setHintTextColor(getHost().getHostContext().getResources().getColor(R.color.placeholder_text));
        valueEdit.getBackground().setColorFilter($activity.getResources().getColor(R.color.dark_sky_blue), PorterDuff.Mode.SRC_ATOP);
        valueEdit.setEnabled(false);  // value is set through the buttons only
        paramView.addView(valueEdit);
        // Unique ID:
        valueEdit.setId(View.generateViewId());
        input = valueEdit;
        // Text is filled only when a value is stored, so an empty page shows an empty field.
        if( this.hasValue() ){this.input.setText(this.formatDisplay());}
    }

    /**
     * Format timestamp to user-friendly text.
     */
    public final String formatDisplay(){
        String out = "";
        // A null or empty value gives "", and a value that is not a number is logged and also
        // gives "".
        if( this.lastValue != null && ! this.lastValue.isEmpty() ) {
            try {
                final long EPOCH = Long.valueOf(this.lastValue);
                // A time from today shows the time alone; other days get the date on a first line
                // and the time below it.
                if( ! DateUtils2.isToday(EPOCH) ){
                    out = DateUtils2.formatDate(getHost().getHostContext(), EPOCH) + "\n";
                }
                out += DateUtils2.formatTime(getHost().getHostContext(), EPOCH);
            }
            catch (Exception error){
                Logger2.warn("m", "Invalid string, not a timestamp: "+this.lastValue);
            }
        }
        return out;
    }

}
