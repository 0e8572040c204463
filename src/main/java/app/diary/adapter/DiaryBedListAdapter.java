/*
 * Binds bed items to rows showing the bed name, a patient summary, a state icon and a switch that
 * marks whether the bed is assigned to the current user. compactLayout chooses one of two layouts,
 * and the row's views are held in a DiaryCheckableViewHolder. Each bind fills the texts and sets
 * the switch while ignoreCheckEvents is raised. It picks colors and bar drawables from the
 * assignment state, then attaches a fresh BedCheckedChangeListener and two
 * SwitchToggleClickListener instances. Callers must set items and context, and controller before
 * user changes count.
 */
package app.diary.adapter;

import core.DomainItem;
import core.PatientData;

import recycler.BaseRecyclerAdapter;
import app.ui.dispatch.TaskDispatcher;
import app.vitals.datasets.DelegatingCallback;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;

import java.util.ArrayList;

    /**
     * Bed rows, each with a switch. context must be set before binding, because colors and the
     * no-patient title come from it.
     */
    public final class DiaryBedListAdapter extends BaseRecyclerAdapter {

        /**
         * The listed beds; must be non-null before getItemCount is first called, and
         * BedCheckedChangeListener compares its size with a row position.
         */
        public ArrayList<? extends DomainItem> items;
        /**
         * Optional formatter; when set it fills the three patient texts in place of the built-in
         * formatting.
         */
        public TaskDispatcher renderer = null;
        public boolean hidePatientInfo;
        /**
         * Receives user switch changes through BedCheckedChangeListener; while null, those changes
         * do nothing.
         */
        public DelegatingCallback controller = null;
        public FragmentActivity context;
        /**
         * Raised only around the switch update in onBindViewHolder, so that update is not sent as
         * a user action.
         */
        public boolean ignoreCheckEvents = false;
        /**
         * Read both when creating holders and when binding: it picks the compact layout and the
         * compact bar drawables.
         */
        public boolean compactLayout;
        /**
         * Placeholders replace the patient texts while this is set.
         */
        public boolean anon = false;

        public int getItemCount() {
            return items.size();
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // The layout is fixed when the holder is created, so changing compactLayout later only
            // affects new holders, while binding already uses the new value for the bar drawables.
            if (compactLayout)
                view = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.my_bed_item_compact_theme, parent, false);
            else
                view = androidx.savedstate.SavedStateHelpers.inflateView(parent, 2131493285, parent, false);
            DiaryCheckableViewHolder holder = new DiaryCheckableViewHolder(view);
            holder.rowContainer = view.findViewById(R.id.my_bed_row_container);
            holder.leftBar = view.findViewById(R.id.barLeft);
            holder.rightBar = view.findViewById(R.id.barRight);

            holder.toggleSwitch = view.findViewById(R.id.toggle_switch);

            holder.iconView = view.findViewById(R.id.my_bed_state_icon);

            holder.nameText = view.findViewById(2131297958);

            holder.primaryText = view.findViewById(2131298048);
            holder.secondaryText = view.findViewById(2131298049);
            holder.tertiaryText = view.findViewById(2131298050);

            return holder;
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder0, int position) {
            DiaryCheckableViewHolder holder = (DiaryCheckableViewHolder) holder0;

            DomainItem item = items.get(position);

            holder.nameText.setText(item.getBedName());

            // A patient counts as absent when it is missing, has no id, has an empty id or has id
            // "0"; such rows get the no-patient title and blank lines.
            boolean is_opt =
                    (item.patient == null || item.patient.id == null || item.patient.id.isEmpty()
                            || item.patient.id.contentEquals("0"));

            PatientData currency_g = item.patient;
            if (!is_opt) {
                if (anon) {
                    // Patient details are hidden: show a placeholder instead
                    holder.primaryText.setText(holder.primaryText.getContext().getString(2131951658));
                    holder.secondaryText.setText("");
                    holder.tertiaryText.setText("");
                } else {
                    TaskDispatcher adapter1 = renderer;
                    if (adapter1 != null) {
                        Context mah = holder.primaryText.getContext();
                        adapter1.bindPatientView(mah, currency_g,
                                holder.primaryText, holder.secondaryText, holder.tertiaryText);
                    } else {
                        // Built-in formatting: line one is the full name, line two an HTML
                        // demographic string, line three the identifier line with the patient's
                        // code text.
                        holder.primaryText.setText(currency_g.getFullName());

                        String finalName = "";
                        // Known sex values use localized labels, and an unrecognized value is
                        // shown raw through the same base format; without a sex the string stays
                        // empty.
                        if (currency_g.hasSex()) {
                            if (currency_g.isMale()) {
                                finalName =
                                        String.format(holder.primaryText.getContext().getString(R.string.lst_info_dem_base), holder.primaryText.getContext().getString(R.string.lst_info_dem_gender_m));
                            } else if (currency_g.isFemale()) {
                                finalName =
                                        String.format(holder.primaryText.getContext().getString(R.string.lst_info_dem_base), holder.primaryText.getContext().getString(R.string.lst_info_dem_gender_f));
                            } else if (currency_g.isIndeterminateSex()) {
                                finalName =
                                        String.format(holder.primaryText.getContext().getString(R.string.lst_info_dem_base), holder.primaryText.getContext().getString(R.string.lst_info_dem_gender_u));
                            } else {
                                finalName =
                                        String.format(holder.primaryText.getContext().getString(R.string.lst_info_dem_base), currency_g.sex);
                            }
                        }

                        // Age follows a bold comma if text precedes it. An age with exactly two
                        // space-separated parts is split into bold number and unit, e.g. "42
                        // years" becomes <b>42</b> years; any other shape goes through the base
                        // format.
                        if (!currency_g.age.isEmpty()) {
                            if (!finalName.isEmpty()) {
                                finalName += "<b>,</b> ";
                            }

                            String[] ay = currency_g.age.split(" ");
                            if (ay.length == 2) {
                                finalName = finalName + "<b>" + ay[0] + "</b> " + ay[1];
                            } else {
                                finalName += String.format(holder.primaryText.getContext().getString(R.string.lst_info_dem_base), currency_g.age);
                            }
                        }

                        // The birth date goes last, in parentheses after the lowercased
                        // date-of-birth label, with a space before it if text precedes it.
                        if (!currency_g.getFormattedBirthDate().isEmpty()) {
                            if (!finalName.isEmpty()) {
                                finalName += " ";
                            }
                            finalName =
                                    finalName + '(' +
                                    holder.primaryText.getContext().getString(R.string.lst_info_dem_dob).toLowerCase() + " " + currency_g.getFormattedBirthDate() + ')';
                        }

                        // Legacy HTML mode renders the <b> tags as bold spans.
                        holder.secondaryText.setText(HtmlCompat.fromHtml(finalName, HtmlCompat.FROM_HTML_MODE_LEGACY));

                        holder.tertiaryText.setText(HtmlCompat.fromHtml(String.format(holder.primaryText.getContext().getString(R.string.lst_info_ident_base), holder.primaryText.getContext().getString(R.string.lst_info_ident_mrn), currency_g.codeText), HtmlCompat.FROM_HTML_MODE_LEGACY));

                    }
                }
            } else {
                // Reads from context, so binding a row without a patient also needs context set.
                holder.primaryText.setText(context.getText(R.string.lb_nopazient_title));
                holder.secondaryText.setText("");
                holder.tertiaryText.setText("");
            }

            // Suppress the check listener while the switch is set programmatically
            ignoreCheckEvents = true;
            // The listener still attached here is the one from this holder's earlier bind, so the
            // raised flag makes it return without acting; the new listener is attached further
            // down.
            holder.toggleSwitch.setChecked(item.bed.assignedToMe);
            ignoreCheckEvents = false;

            // Defaults for an unassigned bed; an assigned bed switches to white for the patient
            // lines and another grey for the name, in either layout.
            int IX_teal_144_99_110 = context.getResources().getColor(R.color.IX_grey_090);
            int IX_gray_102_102_102 = context.getResources().getColor(R.color.IX_grey_400);
            if (item.bed.assignedToMe) {
                if (compactLayout) {
                    IX_teal_144_99_110 = context.getResources().getColor(R.color.IX_white);
                    IX_gray_102_102_102 = context.getResources().getColor(R.color.IX_grey_111);
                    holder.leftBar.setBackgroundResource(R.drawable.selector_my_bed_right_background_theme_compact);
                    holder.rightBar.setBackgroundResource(R.drawable.selector_my_bed_left_background_theme_compact);
                } else {
                    IX_teal_144_99_110 = context.getResources().getColor(R.color.IX_white);
                    IX_gray_102_102_102 = context.getResources().getColor(R.color.IX_grey_111);
                    holder.leftBar.setBackgroundResource(R.drawable.selector_my_bed_right_background_theme);
                    holder.rightBar.setBackgroundResource(R.drawable.selector_my_bed_left_background_theme);
                }
            } else {
                holder.leftBar.setBackgroundResource(R.drawable.selector_my_bed_right_background_theme_dark);
                holder.rightBar.setBackgroundResource(R.drawable.selector_my_bed_left_background_theme_dark);
            }

            // The second color is for the bed name and the first for the three patient lines.
            holder.nameText.setTextColor(IX_gray_102_102_102);
            holder.primaryText.setTextColor(IX_teal_144_99_110);
            holder.secondaryText.setTextColor(IX_teal_144_99_110);
            holder.tertiaryText.setTextColor(IX_teal_144_99_110);

            // The alarm icon wins when a bed is both alarmed and disconnected; with neither, the
            // icon is removed from the layout.
            if (item.bed.isAlarmed) {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageResource(R.drawable.selector_bed_alarm_icon_theme);
            } else if (item.bed.isDisconnected()) {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageResource(R.drawable.selector_bed_disconnect_icon_theme);
            } else {
                holder.iconView.setVisibility(View.GONE);
            }

            // A new listener per bind captures this position and item, so a reused holder never
            // acts on the bed it showed before.
            holder.toggleSwitch.setOnCheckedChangeListener(new BedCheckedChangeListener(this, position, item));
            holder.toggleSwitch.setContentDescription(item.getBedName());

            // Both the row and the right bar flip the switch, and the resulting change reaches the
            // check listener attached above.
            holder.rowContainer.setOnClickListener(new SwitchToggleClickListener(holder, 0));
            holder.rightBar.setOnClickListener(new SwitchToggleClickListener(holder, 1));
        }

        /**
         * Fields start unset; the caller must assign items and context before the list is shown.
         */
        public DiaryBedListAdapter() {

        }
    }
