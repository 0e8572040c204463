/*
 * Binds a list of TagSet entries into two kinds of rows. Entries whose item is a SimpleDomainItem
 * become plain text rows showing its key; all others become detail rows with bed, patient and
 * summary text. getItemViewType and onCreateViewHolder agree on the codes, 1 for text and 0 for
 * detail, while onBindViewHolder tells the rows apart by holder class. Patient text comes from one
 * of three sources: a fixed string in restrictedMode, the downloadHandler when it is set, or HTML
 * built here from the PatientData.
 */
package app.recording.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.backpress.SwitchClickListener;
import app.dispatch.CommandDispatcher;
import app.ui.dispatch.TaskDispatcher;
import core.PatientData;
import core.SimpleDomainItem;
import settings.QuareriaSettings;
import tags.TagSet;
import recycler.BaseRecyclerAdapter;

import java.util.ArrayList;

public final class NoteAdapter extends BaseRecyclerAdapter {
    public FragmentActivity activity;
    /**
     * Raw list; every read casts its elements to TagSet.
     */
    public ArrayList items;
    public CommandDispatcher clickListener;
    public TaskDispatcher downloadHandler;
    /**
     * When true, the patient name is replaced by a fixed string and the detail and extra texts are
     * cleared.
     */
    public boolean restrictedMode;

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int i) {
        return ((TagSet) this.items.get(i)).item instanceof SimpleDomainItem ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        BaseHolder baseHolder = (BaseHolder) viewHolder;
        String str = "";
        if (baseHolder instanceof TextHolder) {
            TextHolder textHolder = (TextHolder) baseHolder;
            TagSet textEntry = (TagSet) this.items.get(i);
            textHolder.text.setText(((SimpleDomainItem) textEntry.item).key);
            return;
        }
        TagSet entry = (TagSet) this.items.get(i);
        DetailHolder detailHolder = (DetailHolder) baseHolder;
        PatientData patientData = entry.item.patient;
        // The patient row is always made visible (0 is View.VISIBLE) before binding.
        detailHolder.patientRow.setVisibility(0);
        // The patient row is clickable only when a clickListener is set. The SwitchClickListener
        // built with code 8 receives this adapter and the patient, not the listener itself.
        if (clickListener != null) {
            SwitchClickListener patientClick = new SwitchClickListener( 8, this, patientData);
            detailHolder.patientRow.setOnClickListener(patientClick);
        }
        String titleTxt = entry.item.getBedName();
        detailHolder.titleText.setText(titleTxt);
        if (restrictedMode) {
            detailHolder.nameText.setText(activity.getString(2131951658));
            // str is empty, so these lines clear text a recycled holder may still show.
            detailHolder.detailText.setText(str);
            detailHolder.extraText.setText(str);
        } else {
            TaskDispatcher patientBinder = this.downloadHandler;
            if (patientBinder == null) {
                detailHolder.nameText.setText(patientData.getFullName());
                StringBuilder details = new StringBuilder();
                // Sex goes into the shared format string: male, female and indeterminate each use
                // their own resource word, and any other value prints the raw sex field.
                if (patientData.hasSex()) {
                        if (patientData.isMale()) {
                            details.append(String.format(activity.getString(2131952499), activity.getString(2131952504)));
                        } else if (patientData.isFemale()) {
                            details.append(String.format(activity.getString(2131952499), activity.getString(2131952502)));
                        } else if (patientData.isIndeterminateSex()) {
                            details.append(String.format(activity.getString(2131952499), activity.getString(2131952503)));
                        } else {
                            details.append(String.format(activity.getString(2131952499), patientData.sex));
                        }
                }
                if (!entry.item.patient.age.isEmpty()) {
                    // A separator is added only when text already precedes it, so the result never
                    // starts with a comma or a space.
                    if (details.length() > 0) {
                        details.append("<b>,</b> ");
                    }
                    // An age of exactly two space-separated words becomes a bold number plus unit,
                    // e.g. "42 years" gives "<b>42</b> years". Any other shape, such as "3 years 2
                    // months", goes through the format string whole.
                    String[] arr = entry.item.patient.age.split(" ");
                    if (arr.length == 2) {
                        details.append("<b>").append(arr[0]).append("</b> ").append(arr[1]);
                    } else {
                        details.append(String.format(activity.getString(2131952499), entry.item.patient.age));
                    }
                }
                if (!patientData.getFormattedBirthDate().isEmpty()) {
                    if (details.length() > 0) {
                        details.append(" ");
                    }
                    details.append(("(" + activity.getString(2131952542).toLowerCase() + " " + patientData.getFormattedBirthDate() + ")"));
                }
                // The built string contains markup, so HtmlCompat parses it in legacy mode (flag
                // 0) instead of setting it as plain text.
                detailHolder.detailText.setText(HtmlCompat.fromHtml(details.toString(), 0));
                detailHolder.extraText.setText(HtmlCompat.fromHtml(String.format(activity.getString(2131952498), activity.getString(2131952543), patientData.codeText), 0));
            } else {
                patientBinder.bindPatientView( activity, patientData, detailHolder.nameText, detailHolder.detailText, detailHolder.extraText);
            }
        }
        // The summary row is shown only for a non-empty summary and is otherwise set to GONE (8),
        // which also resets recycled holders.
        if (!entry.summary.isEmpty()) {
            detailHolder.rowView.setVisibility(0);
            String summary = entry.summary;
            detailHolder.summaryText.setText(summary);
            return;
        }
        detailHolder.rowView.setVisibility(8);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Type 1 holders get only their text view; detail holders are filled field by field below.
        if (i == 1) {
            View inflate = androidx.savedstate.SavedStateHelpers.inflateView(viewGroup, 2131493284, viewGroup, false);
            TextHolder textHolder = new TextHolder(inflate);
            textHolder.text = (TextView) inflate.findViewById(2131298047);
            return textHolder;
        }
        // Two detail layouts exist, chosen by the duhTheme setting; both must carry the view ids
        // looked up below.
        View inflate2 = androidx.savedstate.SavedStateHelpers.inflateView(viewGroup, QuareriaSettings.getInstance(viewGroup.getContext()).duhTheme ? 2131493382 : 2131493381, viewGroup, false);
        DetailHolder detailHolder = new DetailHolder(inflate2);
        inflate2.findViewById(2131296456);
        detailHolder.rowView = inflate2.findViewById(2131298196);
        detailHolder.summaryText = (TextView) inflate2.findViewById(2131298046);
        detailHolder.titleText = (TextView) inflate2.findViewById(2131297957);
        detailHolder.nameText = (TextView) inflate2.findViewById(2131298040);
        detailHolder.detailText = (TextView) inflate2.findViewById(2131298041);
        detailHolder.extraText = (TextView) inflate2.findViewById(2131298042);
        detailHolder.patientRow = inflate2.findViewById(2131298229);
        return detailHolder;
    }

}
