/*
 * Renders a summary list of ItemSet entries. Each entry becomes either a sub-header showing a
 * SimpleDomainItem key or a patient row with a bed name, identity text, an info button and an
 * optional note. getItemViewType decides the type from the item's class, onCreateViewHolder
 * inflates and wires the matching layout, and onBindViewHolder dispatches on the holder's class.
 * The patient texts come from one of three sources, chosen by anonymized and formatter.
 */
package app.list2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;
import app.backpress.SwitchClickListener;
import app.dispatch.CommandDispatcher;
import app.tags.ItemSet;
import app.ui.dispatch.TaskDispatcher;
import core.PatientData;
import core.SimpleDomainItem;

import com.dorsaza.app.digistatmobile.R;

import java.util.ArrayList;

public final class SummaryAdapter extends BaseRecyclerAdapter {

    /**
     * These values must match onCreateViewHolder, which treats 1 as the sub-header and every other
     * value as a patient row.
     */
    final static int TYPE_TEXT    = 1;
    final static int TYPE_PATIENT = 0;

    public ArrayList items;
    /**
     * When set, each patient row's info button gets a SwitchClickListener of mode 15 carrying that
     * row's patient.
     */
    public CommandDispatcher clickListener;
    /**
     * Supplies every string looked up during binding and is handed to formatter.
     */
    public FragmentActivity activity;
    /**
     * When non-null and anonymized is off, it fills the name, detail and code views itself instead
     * of the built-in formatting.
     */
    public TaskDispatcher formatter;
    /**
     * The unassigned label replaces the patient texts while this is set.
     */
    public boolean anonymized = false;

    @Override public final int getItemCount() { return items.size(); }

    @Override public final int getItemViewType(int position) {
        return ((ItemSet) items.get(position)).item instanceof SimpleDomainItem
                ? TYPE_TEXT : TYPE_PATIENT;
    }

    @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseListHolder baseHolder = (BaseListHolder) holder;
        if (baseHolder instanceof TextItemHolder) {
            TextItemHolder textHolder = (TextItemHolder) baseHolder;
            ItemSet itemSet = (ItemSet) items.get(position);
            textHolder.label.setText(((SimpleDomainItem) itemSet.item).key);
            return;
        }

        ItemSet itemSet = (ItemSet) items.get(position);
        ConfigHolder holderConfig = (ConfigHolder) baseHolder;
        PatientData patient = itemSet.item.patient;

        // Visibility is reset on every bind, so recycled rows always show the button.
        holderConfig.infoButton.setVisibility(View.VISIBLE);
        if (SummaryAdapter.this.clickListener != null) {
            holderConfig.infoButton.setOnClickListener(new SwitchClickListener(15, this, patient));
        }

        String bedName = itemSet.item.getBedName();
        holderConfig.titleView.setText(bedName);

        // Anonymized rows keep the bed name but replace the name with the unassigned label and
        // blank the detail and code.
        if (this.anonymized) {
            holderConfig.nameView.setText(activity.getString(R.string.bcma_c_unassigned));
            holderConfig.detailView.setText("");
            holderConfig.codeView.setText("");
        } else if (formatter == null) {
            holderConfig.nameView.setText(patient.getFullName());
            // A known male, female or indeterminate value uses its localized label, and any other
            // sex value is shown as stored. No sex gives an empty string. Every non-empty case
            // goes through the short label format.
            String age1 = (patient.hasSex())
                    ? (patient.isMale()
                        ? String.format(activity.getString(R.string.bc_generic_label_short), activity.getString(R.string.bcma_c_gender_male))
                        : (patient.isFemale()
                            ? String.format(activity.getString(R.string.bc_generic_label_short), activity.getString(R.string.bcma_c_gender_female))
                            : (patient.isIndeterminateSex() ? String.format(activity.getString(R.string.bc_generic_label_short), activity.getString(R.string.bcma_c_gender_indeterminate)) : String.format(activity.getString(R.string.bc_generic_label_short), patient.sex))))
                    : "";
            String finalString = age1;
            if (!itemSet.item.patient.age.isEmpty()) {
                // When sex text precedes the age, a bold comma separates them. An age such as "45
                // years" splits into two parts and becomes "<b>45</b> years". An age with another
                // number of space-separated parts, such as "3 months 2 days", uses the short label
                // format on the whole text.
                if (!finalString.isEmpty()) finalString = finalString + "<b>" + "," + "</b> ";
                String[] parts = itemSet.item.patient.age.split(" ");
                if (parts.length == 2) {
                    finalString = finalString + "<b>" + parts[0] + "</b> " + parts[1];
                } else {
                    finalString = finalString + String.format(activity.getString(R.string.bc_generic_label_short), itemSet.item.patient.age);
                }
            }
            // The birth date is appended in parentheses after the lowercased demographics label,
            // with a space before it if text already exists.
            if (!patient.getFormattedBirthDate().isEmpty()) {
                if (!finalString.isEmpty()) finalString = finalString + " ";
                finalString = finalString + "(" + activity.getString(R.string.bc_demographics_label_short).toLowerCase() + " " + patient.getFormattedBirthDate() + ")";
            }
            // The built string is parsed as HTML so the bold tags render; flag 0 is the legacy
            // parsing mode.
            holderConfig.detailView.setText(HtmlCompat.fromHtml(finalString, 0));
            holderConfig.codeView.setText(HtmlCompat.fromHtml(String.format(activity.getString(R.string.bc_demographics_format_id), activity.getString(R.string.bc_demographics_label_long), patient.codeText), 0));
        } else {
            formatter.bindPatientView(activity, patient, holderConfig.nameView, holderConfig.detailView, holderConfig.codeView);
        }

        // The note area is shown only for a non-empty title and is explicitly hidden otherwise, so
        // recycled rows do not keep an old note.
        if (!itemSet.title.isEmpty()) {
            holderConfig.noteContainer.setVisibility(View.VISIBLE);
            holderConfig.noteView.setText(itemSet.title);
        } else {
            holderConfig.noteContainer.setVisibility(View.GONE);
        }
    }

    /**
     * View type 1, TYPE_TEXT, gets the sub-header layout with only its value label wired.
     */
    @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.list_item_sub_header, parent, false);
            TextItemHolder holder = new TextItemHolder(v);
            holder.label = (TextView) v.findViewById(R.id.value);
            return holder;
        }

        // All seven patient-row views are looked up once here; binding only uses the stored
        // fields.
        View v = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.summary_list_item, parent, false);
        ConfigHolder holder = new ConfigHolder(v);
        holder.infoButton = (View) v.findViewById(R.id.info);
        holder.noteContainer = (View) v.findViewById(R.id.patient_footer_container);
        holder.noteView = (TextView) v.findViewById(R.id.note);
        holder.titleView = (TextView) v.findViewById(R.id.name);
        holder.nameView = (TextView) v.findViewById(R.id.patient_name);
        holder.detailView = (TextView) v.findViewById(R.id.patient_id);
        holder.codeView = (TextView) v.findViewById(R.id.alternate_ids);
        return holder;
    }
}
