/*
 * Binds GalteRel entries to bed cards, choosing the yellow or gray layout from the duhTheme
 * setting when each holder is created. onCreateViewHolder builds a BedViewHolder, attaches a
 * PatientHeader binder and stores every child view in the holder's fields. onBindViewHolder fills
 * the patient part through the TaskDispatcher in loader when one is set, or through the
 * PatientHeader otherwise, then colours the card, attaches a click listener when listener is set,
 * shows the alert for a flagged patient, and switches the status views and timer text on
 * isCollecting() and the timer state. items and activity are used without null checks, while
 * loader and listener may be null.
 */
package app.devices.list;

import com.dorsaza.app.digistatmobile.R;
import app.backpress.SwitchClickListener;
import app.clicks.MultiTypeHandler;
import app.collections.ViewUtils;
import app.ui.dispatch.TaskDispatcher;
import galterel.GalteRel;
import settings.QuareriaSettings;
import app.archive.Logger2;
import recycler.BaseRecyclerAdapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public final class EventAdapter extends BaseRecyclerAdapter {

    /**
     * Raw list; onBindViewHolder casts each element to GalteRel.
     */
    public ArrayList items;
    public boolean darkMode;
    public boolean monitoring;

    /**
     * When non-null, patient fields are bound through this dispatcher instead of the holder's
     * PatientHeader.
     */
    public TaskDispatcher loader;
    /**
     * Only tested for null here; when set, each bound card gets a click listener.
     */
    public MultiTypeHandler listener;
    public FragmentActivity activity;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The theme is read only when a holder is created, so holders already built keep their
        // layout after duhTheme changes.
        int layoutId = QuareriaSettings.getInstance(parent.getContext()).duhTheme ? R.layout.item_bed_yellow : R.layout.item_bed_gray;
        View view = androidx.savedstate.SavedStateHelpers.inflateView(parent, layoutId, parent, false);

        BedViewHolder holder = new BedViewHolder(view);

        // bedBinder is used only on binds where loader is null.
        holder.bedBinder = new com.google.android.material.datepicker.PatientHeader(view);

        holder.card = view.findViewById(R.id.itemBedCard);
        holder.statusIndicator = view.findViewById(R.id.itemBedStatusIndicator);
        holder.splitter = view.findViewById(R.id.itemBedHorizontalSplitter);
        holder.timeToMove = view.findViewById(R.id.itemGalteRelTimeToMove);
        holder.timerNormal = view.findViewById(R.id.itemGalteRelNormal);
        holder.timerOverdue = view.findViewById(R.id.itemGalteRelOverdue);

        holder.timerStatus = view.findViewById(R.id.itemGalteRelStatus);

        holder.birthday = view.findViewById(R.id.itemBedPatientBirthday);

        holder.initials = view.findViewById(R.id.itemBedPatientInitials);
        holder.name = view.findViewById(R.id.itemBedPatientName);
        holder.surname = view.findViewById(R.id.itemBedPatientSurname);

        holder.alert = view.findViewById(R.id.itemBedPatientAlert);
        holder.layout = view.findViewById(R.id.itemBedLayout);

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // One type for every position, so any recycled holder can serve any item.
        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        BaseViewHolder viewHolder = (BaseViewHolder) holder;

        // Dark mode uses the stronger green for a collecting item; this is a resource id.
        int incomingColor = darkMode ? R.color.green_colored : R.color.green_light;

        GalteRel objItem = (GalteRel) items.get(position);
        Logger2.verbose("e", "onBindViewHolder: objItem=" + objItem);

        BedViewHolder holder1 = (BedViewHolder) viewHolder;

        if(loader != null) {
            // The birthday is cleared for a bed without a patient so a recycled card doesn't show
            // the previous patient's date.
            if(objItem.hasPatient()) holder1.birthday.setText(objItem.item.patient.getFormattedBirthDate());
            else holder1.birthday.setText("");
            loader.bindPatientView(activity, objItem.item.patient, holder1.initials, holder1.name, holder1.surname);
        } else {
            holder1.bedBinder.showItem(objItem.item, activity);
        }

        // Unlike the device list, the colour follows each item's own collecting state.
        int cardBkgdColor = objItem.isCollecting() ? incomingColor : R.color.grey_light;
        holder1.card.setCardBackgroundColor(activity.getResources().getColor(cardBkgdColor));

        if(listener != null) {
            // A new listener per bind captures this item; 10 is passed to it as it stands.
            SwitchClickListener onItemClick = new SwitchClickListener(10, this, objItem);
            holder1.card.setOnClickListener(onItemClick);
        } else {
            Logger2.warn("e","onBindViewHolder::onClick WARN: no listener attached to the event");
        }

        // hasPatient is tested first so patient is only read when present.
        if(objItem.hasPatient() && objItem.item.patient.flagged) holder1.alert.setVisibility(View.VISIBLE);
        else holder1.alert.setVisibility(View.GONE);

        if(objItem.isCollecting()) {
            holder1.statusIndicator.setVisibility(View.VISIBLE);
            holder1.splitter.setVisibility(View.VISIBLE);

            // light mode
            if(!darkMode) {
                holder1.layout.setBackgroundColor(activity.getResources().getColor(incomingColor));
                ViewUtils.setTextColor(activity, R.color.grey_dark, holder1.initials);
                ViewUtils.setTextColor(activity, R.color.grey_dark, holder1.name);
                ViewUtils.setTextColor(activity, R.color.grey_dark, holder1.surname);
            }

            // Exactly one of the three timer views is visible: timerOverdue when active and
            // overdue, timeToMove when active and not overdue, timerNormal when the timer is
            // inactive.
            if(objItem.timer.isActive()) {
                if(objItem.timer.isOverdue()) {
                    holder1.timeToMove.setVisibility(View.GONE);
                    holder1.timerNormal.setVisibility(View.GONE);
                    holder1.timerOverdue.setVisibility(View.VISIBLE);
                } else {
                    holder1.timeToMove.setVisibility(View.VISIBLE);
                    holder1.timerNormal.setVisibility(View.GONE);
                    holder1.timerOverdue.setVisibility(View.GONE);
                }
                TextView tv = holder1.timerStatus;
                // Both timer branches set the same elapsed text from the two overdue strings; only
                // the visible indicator differs.
                tv.setText(objItem.formatElapsed(activity, activity.getResources().getString(R.string.charts_activity_time_overdue),
                        activity.getResources().getString(R.string.gadget_time_overdue)));
            }else{
                holder1.timeToMove.setVisibility(View.GONE);
                holder1.timerNormal.setVisibility(View.VISIBLE);
                holder1.timerOverdue.setVisibility(View.GONE);
                TextView tv = holder1.timerStatus;
                tv.setText(objItem.formatElapsed(activity, activity.getResources().getString(R.string.charts_activity_time_overdue),
                        activity.getResources().getString(R.string.gadget_time_overdue)));
            }
        } else {
            // An idle item hides the status views and uses the indigo background with medium grey
            // text in either mode.
            holder1.statusIndicator.setVisibility(View.GONE);
            holder1.splitter.setVisibility(View.GONE);

            holder1.layout.setBackgroundColor(activity.getResources().getColor(R.color.blue_indigo_background));
            ViewUtils.setTextColor(activity, R.color.grey_medium, holder1.initials);
            ViewUtils.setTextColor(activity, R.color.grey_medium, holder1.name);
            ViewUtils.setTextColor(activity, R.color.grey_medium, holder1.surname);
        }
    }
}
