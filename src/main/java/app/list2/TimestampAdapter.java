/*
 * Shows one timestamp label per ItemGroup in a list with a single view type. A group with entries
 * and a usable date gets a time line and, unless the date is today, a second line with the date.
 * Everything else shows N/A. Formatting goes through DateUtils2 with the context field, which must
 * be set before binding.
 */
package app.list2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.content.model.ItemGroup;
import app.ui.util2.DateUtils2;
import app.vitalsigns.DateFormats;

import com.dorsaza.app.digistatmobile.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public final class TimestampAdapter extends RecyclerView.Adapter {

    /**
     * Raw list whose elements are cast to ItemGroup on bind.
     */
    public ArrayList items;
    public Context context;

    @Override public final int getItemCount() { return items.size(); }

    @Override public final int getItemViewType(int position) {
        return 0;
    }

    @Override public final long getItemId(int position) { return position; }

    @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextHolder h = (TextHolder) holder;
        String str2;
        String timestamp;
        ItemGroup group = (ItemGroup) items.get(position);
        int count = group.entries.size();
        // A group with no entries shows N/A even if its date is set.
        if (count > 0) {
            long currentTimestamp = System.currentTimeMillis() / 1000;
            Date currentDate = new Date(currentTimestamp * 1000);
            // This sets the device default zone on the shared DateFormats.timeFormat, which
            // changes it for every other user of that formatter.
            DateFormats.timeFormat.setTimeZone(TimeZone.getDefault());
            DateFormats.dateFormat.format(currentDate);
            timestamp = (String) group.date;
            // A null, empty or literal "0" date means there is no timestamp. Any other text must
            // be a whole number, since Long.valueOf throws NumberFormatException otherwise.
            if (timestamp != null && !timestamp.isEmpty() && !((String) group.date).equals("0")) {
                long millisSince1970 = Long.valueOf((String) group.date).longValue();
                str2 = DateUtils2.formatTime(this.context, millisSince1970);
                String str3 = DateUtils2.formatDate(this.context, millisSince1970);
                // A date from today still fills two lines, using a newline followed by a space, so
                // row heights match.
                if (DateUtils2.isToday(millisSince1970)) {
                    h.textView.setText(str2 + "\n " );
                } else {
                    h.textView.setText(str2 + "\n" + str3);
                }
            } else {
                h.textView.setText("N/A");
            }
        } else {
            h.textView.setText("N/A");
        }
    }

    @Override public final TextHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.time_list_item, parent, false);
        TextHolder holder = new TextHolder(v);
        holder.textView = (TextView) v.findViewById(R.id.img_txt_btn);
        return holder;
    }
}
