/*
 * Shows each ReminderSetting as a row with its name, a subtitle chosen by its numeric description
 * code, a detail icon, an on/off switch and a divider coloured by the enabled state. Changing the
 * switch or tapping either row area ends in handleSwitchClick, which logs the change, sends a
 * clinical event, sets enabled on the dataset with the same id in the fragment's datasets and asks
 * the activity to save it for the selected patient. rows and listener are public fields set from
 * outside; rows must be set before the list binds.
 */
package app.list2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;

import app.archive.Logger2;
import app.backpress.SwitchClickListener;
import app.content.model.ReminderSetting;
import formatting.MessageFormatter;
import app.vitalsigns.dataset.DatasetListCallback;

import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper;

import java.util.ArrayList;

/**
 * Define the general adapter for the list
 */
public final class SwitchRowAdapter extends RecyclerView.Adapter<SwitchRowHolder> {

    /**
     * List of rows to render
     */
    public ArrayList <ReminderSetting> rows;

    /**
     * Gives handleSwitchClick its route to the fragment, activity and selected patient; while it
     * is null, switch changes only log a warning.
     */
    public DatasetListCallback listener;

    /**
     * The holder looks up every child view once here so onBindViewHolder can refill them without
     * further findViewById calls.
     */
    @NonNull
    @Override
    public SwitchRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        final View item = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.item_dataset_selection, parent, false);

        // create the holder
        final SwitchRowHolder holder = new SwitchRowHolder(item);

        // save required data in the holder
        holder.firstAction = item.findViewById(R.id.first_action);
        holder.secondAction = item.findViewById(R.id.second_action);
        holder.toggle = item.findViewById(R.id.check_switch);
        holder.icon = item.findViewById(R.id.detail_view);

        // save required data
        holder.title = item.findViewById(R.id.title);
        holder.subtitle = item.findViewById(R.id.description);
        holder.divider = item.findViewById(R.id.divider);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SwitchRowHolder holder, int position) {
        // get the current row
        ReminderSetting row = rows.get(position);

        // fill holder UI
        holder.title.setText(row.name);

        // get current context
        Context context = holder.title.getContext();

        // Integer.valueOf throws NumberFormatException for a null or non-numeric description,
        // which aborts the bind; any number other than 0 to 3 takes the default text.
        switch (Integer.valueOf(row.description)) {
            case 3:
                holder.subtitle.setText(context.getString(R.string.ondemand));
                break;
            case 2: {
                // hours first holds the interval in minutes. An empty interval leaves 0, and a
                // failed parse is caught and also leaves 0.
                int hours = 0;
                try {
                    if (!row.intervalValue.isEmpty()) {
                        hours = Integer.valueOf(row.intervalValue);
                    } else {
                        Logger2.warn("r", "onBindViewHolder: WARN: interval is empty! " + row);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only whole multiples of 60 are shown in hours. For example, 60 gives "1" in the
                // singular form, 180 gives "3" hours, and 90 stays "90" minutes.
                if (hours >= 60 && hours % 60 == 0) {
                    hours = hours / 60;
                    if (hours == 1) {
                        String message = String.format(context.getString(R.string.triggerEveryHours), MessageFormatter.format(hours, ""), context.getString(R.string.hour));
                        holder.subtitle.setText(message);
                    } else {
                        String message = String.format(context.getString(R.string.triggerEveryHours), MessageFormatter.format(hours, ""), context.getString(R.string.hours));
                        holder.subtitle.setText(message);
                    }
                } else {
                    // When hours is 0 or not a whole multiple of 60, this prints the raw
                    // intervalValue text in minutes, even when that text is empty.
                    String message = String.format(context.getString(R.string.triggerEveryHours), row.intervalValue, context.getString(R.string.minutes));
                    holder.subtitle.setText(message);
                }
                break;
            }
            case 1:
                holder.subtitle.setText(context.getString(R.string.afterworkedtime));
            break;
            case 0:
                holder.subtitle.setText(context.getString(R.string.static_time));
                break;
            default:
                holder.subtitle.setText(context.getString(R.string.dummy_dataset_description));
        }

        // The icon is made visible first because a recycled holder may come from a row where it
        // was hidden; codes 1 and 0 then hide it again.
        holder.icon.setVisibility(View.VISIBLE);

        if (row.description.equalsIgnoreCase("1") ||
                row.description.equalsIgnoreCase("0")) {
            holder.icon.setVisibility(View.GONE);
        }

        // The icon's click listener is built with code 13, this adapter and the row; what the code
        // does is decided inside SwitchClickListener.
        holder.icon.setOnClickListener(new SwitchClickListener(13, this, row));

        // Set only listener to the switch component
        holder.toggle.setOnCheckedChangeListener(null);
        // The old listener is removed before setChecked, so restoring a recycled switch to this
        // row's state does not call handleSwitchClick for the previous row.
        holder.toggle.setChecked(row.enabled);
        holder.toggle.setOnCheckedChangeListener(new SwitchListener(this, row));

        // clicks on the row areas toggle the switch as well
        RowClickListener listener1 = new RowClickListener(this, row, holder, 0);
        // Both row areas pass the opposite of the switch's current checked state to
        // handleSwitchClick.
        holder.firstAction.setOnClickListener(listener1);

        RowClickListener listener2 = new RowClickListener(this, row, holder, 1);
        holder.secondAction.setOnClickListener(listener2);

        // the divider color depends on the enabled state
        boolean switchStatus = row.enabled;

        // Both branches set a colour, so a recycled divider never keeps the previous row's colour.
        if (switchStatus) {
            holder.divider.setBackgroundColor(context.getResources().getColor(
                    R.color.PhliDivider));
        } else {
            holder.divider.setBackgroundColor(context.getResources().getColor(
                    R.color.grey_500));
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // return what type of row this is
        return 0;
    }

    /**
     * Static so SwitchListener and RowClickListener can both call it with the adapter they hold;
     * with no listener it only logs a warning and changes nothing.
     */
    public static void handleSwitchClick(SwitchRowAdapter adapter, ReminderSetting row, boolean newValue) {
        DatasetListCallback callback;

        if ((callback = adapter.listener) != null) {

            // get current id
            final String datasetId = row.id;

            // do a log of the status
            Logger2.verbose("j", "onItemSwitchClicked: id=" + datasetId + ", enabled=" + newValue);
            // The event type follows newValue, enable when true and disable when false, and the
            // message carries the dataset id and the selected patient's code.
            DGMClinicalLogHelper.sendClinicalEvent(callback.fragment.activity.vsModule,
                    (newValue ? DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VITALS_ENABLE_DATASET : DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VITALS_DISABLE_DATASET),
                    "dataset id: " + datasetId +
                            ", patient code: " + callback.fragment.selectedPatient.getPatientCode());
            ReminderSetting originalStdDataset = null;
            // The row from the adapter is not changed itself; the dataset with the same id,
            // compared ignoring case, is looked up in the fragment's list and only the first match
            // is used.
            for (ReminderSetting datasetSetting : (ArrayList<ReminderSetting>) callback.fragment.datasets) {
                if (datasetSetting.id.equalsIgnoreCase(datasetId)) {
                    originalStdDataset = datasetSetting;
                    break;
                }
            }
            // Without a matching dataset nothing is changed or saved; enabled is set just before
            // updateStdDatasetAsync is called with that dataset.
            if (originalStdDataset != null) {
                if (callback.fragment.activity != null) {
                    originalStdDataset.enabled = newValue;
                    callback.fragment.activity.updateStdDatasetAsync(callback.fragment.selectedPatient, originalStdDataset);
                }
            }

        } else {
            Logger2.warn("r", "handle_onclick: WARN: no listener attached to the event");
        }
    }

}
