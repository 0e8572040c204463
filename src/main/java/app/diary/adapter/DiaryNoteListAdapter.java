/*
 * Shows diary entries in which SimpleDomainItem entries become section headers and other items
 * become patient rows. getItemViewType picks the row kind, and onCreateViewHolder inflates the
 * matching layout into a DiaryHeaderViewHolder or DiaryItemViewHolder. onBindViewHolder writes
 * either the header key or the bed name, patient summary and bed notes. Patient text comes from
 * textRenderer when set, otherwise from built-in formatting, and anonymized swaps it for
 * placeholders. Row clicks are wired through a SwitchClickListener only when onItemClickListener
 * is set.
 */
package app.diary.adapter;

import core.DomainItem;
import core.PatientData;
import core.SimpleDomainItem;

import recycler.BaseRecyclerAdapter;
import app.backpress.SwitchClickListener;
import app.ui.dispatch.TaskDispatcher;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.commonlib.IGenericClickListener;

import java.util.ArrayList;

import settings.QuareriaSettings;

    public final class DiaryNoteListAdapter extends BaseRecyclerAdapter {
        /**
         * View type for patient rows; header rows use 1.
         */
        public static final int TYPE_ITEM = 0;

        public ArrayList<? extends DomainItem> items;
        /**
         * Optional formatter for the status, detail and subtitle views; null selects the built-in
         * formatting.
         */
        public TaskDispatcher textRenderer = null;
        public boolean hidePatientInfo;
        /**
         * When non-null, each bound patient row gets a click listener; when null, bind sets none,
         * so a recycled row keeps any listener set earlier.
         */
        public IGenericClickListener onItemClickListener = null;
        /**
         * Placeholders replace the patient texts while this is set.
         */
        public boolean anonymized = false;

        /**
         * Keeps the list as given; it must be non-null because getItemCount reads its size.
         */
        public DiaryNoteListAdapter(ArrayList<? extends DomainItem> items) {
            super();

            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A type test decides the row kind: SimpleDomainItem instances become headers (1) and
            // everything else an item row (0).
            return (items.get(position) instanceof SimpleDomainItem)
                    ? 1
                    : TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 1) {
                // Header
                DiaryHeaderViewHolder header = new DiaryHeaderViewHolder(androidx.savedstate.SavedStateHelpers.inflateView(
                        parent,
                        R.layout.group_item_header,
                        parent,
                        false));
                header.labelText = header.itemView.findViewById(R.id.row_header_label_text);
                return header;
            } else {
                // Item
                QuareriaSettings settings = QuareriaSettings.getInstance(parent.getContext());
                DiaryItemViewHolder holder = new DiaryItemViewHolder(androidx.savedstate.SavedStateHelpers.inflateView(
                        parent,
                        settings.duhTheme
                                ? R.layout.my_bed_item_theme
                                : R.layout.my_bed_item,
                        parent,
                        false));

                holder.itemContainer = holder.itemView.findViewById(R.id.bed_item_view);
                holder.bottomDivider = holder.itemView.findViewById(R.id.list_item_my_hor_divider);
                holder.itemView.findViewById(2131298046);
                holder.nonEmptyIndicator = holder.itemView.findViewById(R.id.list_item_my_vert_divider);
                holder.emptyIndicator = holder.itemView.findViewById(R.id.list_item_my_vert_divider_gray);
                holder.nameText = holder.itemView.findViewById(R.id.text_bed_name);
                holder.statusText = holder.itemView.findViewById(R.id.text_header);
                holder.detailText = holder.itemView.findViewById(R.id.text_details);
                holder.subtitleText = holder.itemView.findViewById(R.id.text_info);
                holder.noteText = holder.itemView.findViewById(R.id.text_value);

                return holder;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
            DiaryViewHolder holder = (DiaryViewHolder) holder1;

            DomainItem item = items.get(position);

            if (holder instanceof DiaryHeaderViewHolder) {
                ((DiaryHeaderViewHolder)holder).labelText.setText(((SimpleDomainItem)item).key);
            } else {
                DiaryItemViewHolder dh = (DiaryItemViewHolder)holder;

                // Visibility is reset on every bind, so a reused holder is always shown.
                dh.itemContainer.setVisibility(View.VISIBLE);
                PatientData patient = item.patient;
                if (onItemClickListener != null)
                    dh.itemContainer.setOnClickListener(new SwitchClickListener(11, this, item));

                // Every string lookup in this row uses the status view's context.
                Context ctx = dh.statusText.getContext();

                dh.nameText.setText(item.getBedName());

                // A bed with a non-empty name shows nonEmptyIndicator and one with an empty name
                // shows emptyIndicator; layouts lacking either view skip this.
                if (dh.nonEmptyIndicator != null && dh.emptyIndicator != null) {

                    boolean beds_have_pt_names = !item.getBedName().isEmpty();
                    if (beds_have_pt_names) {
                        dh.nonEmptyIndicator.setVisibility(View.VISIBLE);
                        dh.emptyIndicator.setVisibility(View.GONE);
                    } else {
                        dh.nonEmptyIndicator.setVisibility(View.GONE);
                        dh.emptyIndicator.setVisibility(View.VISIBLE);
                    }
                }

                if (item.hasPatient()) {
                    // anonymized is checked on every bind. Placeholders fill all four text
                    // views and binding stops here.
                    if (anonymized) {
                        // Patient details are hidden: show a placeholder instead
                        dh.statusText.setText(ctx.getString(2131951658));
                        dh.detailText.setText(ctx.getString(R.string.lb_nopazient_text));
                        dh.subtitleText.setText(ctx.getString(R.string.lb_nopazient_text));
                        dh.noteText.setText(ctx.getString(R.string.lb_nopazient_text));
                        dh.bottomDivider.setVisibility(View.GONE);
                        return;
                    }
                    if (textRenderer == null) {

                        String nome =
                                patient.lastName + " ";
                        if (!patient.firstName.isEmpty())
                            nome = nome + patient.firstName + " ";
                        nome += patient.suffix;
                        dh.statusText.setText(nome);
                        dh.statusText.setText(patient.getFullName());

                        // The demographic string held in allergies is built as in
                        // DiaryBedListAdapter: sex label, then age after a bold comma, with a
                        // two-part age like "3 months" split into <b>3</b> months, then the
                        // lowercased date-of-birth label and date in parentheses.
                        String allergies = "";
                        if (patient.hasSex()) {
                            if (patient.isMale()) {
                                allergies = String.format(ctx.getString(R.string.lst_info_dem_base), ctx.getString(R.string.lst_info_dem_gender_m));
                            } else if (patient.isFemale()) {
                                allergies = String.format(ctx.getString(R.string.lst_info_dem_base), ctx.getString(R.string.lst_info_dem_gender_f));
                            } else if (patient.isIndeterminateSex()) {
                                allergies = String.format(ctx.getString(R.string.lst_info_dem_base), ctx.getString(R.string.lst_info_dem_gender_u));
                            } else {
                                // An unrecognized sex value is shown raw through the base format.
                                allergies = String.format(ctx.getString(R.string.lst_info_dem_base), patient.sex);
                            }
                        }

                        if (!patient.age.isEmpty()) {
                            if (!allergies.isEmpty()) {
                                allergies += "<b>,</b> ";
                            }
                            String[] ay = patient.age.split(" ");
                            if (ay.length == 2) {
                                allergies = allergies + "<b>" + ay[0] + "</b> " + ay[1];
                            } else {
                                allergies +=
                                        String.format(
                                                ctx.getString(R.string.lst_info_dem_base),
                                                patient.age);
                            }
                        }
                        if (!patient.getFormattedBirthDate().isEmpty()) {
                            if (!allergies.isEmpty()) {
                                allergies += " ";
                            }
                            allergies +=
                                    "(" + ctx.getString(R.string.lst_info_dem_dob).toLowerCase() + " " + patient.getFormattedBirthDate() + ")";
                        }
                        // Legacy HTML mode renders the <b> tags as bold.
                        dh.detailText.setText(HtmlCompat.fromHtml(allergies, HtmlCompat.FROM_HTML_MODE_LEGACY));

                        // The subtitle combines the identifier base format, the MRN label and the
                        // patient's code text.
                        dh.subtitleText.setText(HtmlCompat.fromHtml(
                                String.format(
                                        ctx.getString(R.string.lst_info_ident_base),
                                        ctx.getString(R.string.lst_info_ident_mrn),
                                        patient.codeText),
                                HtmlCompat.FROM_HTML_MODE_LEGACY));

                    } else {
                        // Use custom formatter
                        textRenderer.bindPatientView(ctx,
                                patient, dh.statusText, dh.detailText, dh.subtitleText);
                    }

                    // Notes stay hidden when null or empty, so an entry without notes takes no
                    // space.
                    dh.noteText.setText(item.bed.notes);
                    dh.noteText.setVisibility(item.bed.notes == null || item.bed.notes.isEmpty() ? View.GONE : View.VISIBLE);
                } else {
                    // Rows without a patient get the no-patient title and text, with the note line
                    // hidden.
                    dh.statusText.setText(ctx.getString(R.string.lb_nopazient_title));
                    dh.detailText.setText(ctx.getString(R.string.lb_nopazient_text));
                    dh.subtitleText.setText(ctx.getString(R.string.lb_nopazient_text));
                    dh.noteText.setText(ctx.getString(R.string.lb_nopazient_text));
                    dh.noteText.setVisibility(View.GONE);
                }

                // The bottom divider ends up hidden on every item row, with or without a patient.
                dh.bottomDivider.setVisibility(View.GONE);
            }
        }
    }
