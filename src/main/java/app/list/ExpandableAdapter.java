/*
 * Shows BedCounter rows, each with a patient's name, code and picture. When a row has beds, it
 * also gets an expandable list of device rows built inside the details container. Binding loads
 * the patient photo from a local file when one exists. Otherwise it shows a placeholder and, if
 * host is set, requests a download through the host activity's resource manager, passing a
 * NotchHelper built from the host, the patient id and the row position. Expand state lives in each
 * BedCounter's loaded flag, which onBindViewHolder applies and ExpandClickListener toggles.
 */
package app.list;

import identity.ui.ConfirmFragment;
import identity.ui.PatientItemHolder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.backpress.SwitchClickListener;
import app.dataset.Tools;
import app.ui.dispatch.BedCounter;
import app.ui.dispatch.DeviceInfo;
import app.ui.dispatch.TaskDispatcher;
import app.vitals.row.CallbackHandler;
import app.ui.util2.FileUtils;
import core.PatientData;
import resource.ResourceInfo;
import dalrenex.NotchHelper;
import com.dorsaza.app.digistatmobile.BaseActivity;

import recycler.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.Objects;

public final class ExpandableAdapter extends BaseRecyclerAdapter {
    public static final int DEFAULT_VIEW_TYPE = 0;
    /**
     * Must hold BedCounter objects and be assigned before the RecyclerView queries the adapter,
     * since getItemCount calls size on it.
     */
    public ArrayList items = null;
    public CallbackHandler listener;
    /**
     * When null, missing pictures are never requested and the placeholder image stays.
     */
    public PatientItemHolder host = null;
    /**
     * True selects a gray-tinted drawable from computeLength; false selects the type icon from
     * Tools.
     */
    public boolean showIcons = false;
    /**
     * Optional; when null, the title falls back to PatientData.getFullName.
     */
    public TaskDispatcher formatter = null;

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        PictureHolder pictureHolder = (PictureHolder) viewHolder;
        BedCounter bedCounter = (BedCounter) this.items.get(i);
        Context context = pictureHolder.titleView.getContext();
        TaskDispatcher taskDispatcher = this.formatter;
        TextView textView = pictureHolder.titleView;
        PatientData patientData = bedCounter.stats;
        if (taskDispatcher != null) {
            textView.setText(taskDispatcher.formatPatientFullName(patientData));
        } else {
            textView.setText(patientData.getFullName());
        }
        // The subtitle is a format resource filled with a second string resource and the patient's
        // code text.
        String string = String.format(context.getString(2131952121), context.getString(2131952543), patientData.codeText);
        pictureHolder.subtitleView.setText(string);
        View view = pictureHolder.divider;
        // The divider is hidden (8) only on the last row. With five items, only position 4 loses
        // it.
        view.setVisibility(pictureHolder.getBindingAdapterPosition() == this.items.size() - 1 ? 8 : 0);
        // Only flagged patients have a photo looked up; every other patient gets the placeholder
        // resource.
        if (patientData.flagged) {
            // The file name joins patient id and note with an underscore. The download request
            // below targets the same name, so once the file arrives, a later bind finds it
            // locally.
            String picturePath = FileUtils.createPhotoFileName(context, context.getString(2131952125), patientData.id + "_" + patientData.note);
            if (FileUtils.fileExists(picturePath)) {
                pictureHolder.loadPicture(picturePath);
            } else {
                pictureHolder.picture.setImageResource(2131231263);
                // The picture is not stored locally yet: request it.
                PatientItemHolder patientItemHolder = this.host;
                if (patientItemHolder != null) {
                    String str = patientData.id;
                    String str2 = patientData.note;
                    int bindingAdapterPosition = pictureHolder.getBindingAdapterPosition();
                    // name receives the patient id, version the extension "jpg", size the same
                    // local path checked above, and md5 a fixed marker string.
                    ResourceInfo resourceInfo = new ResourceInfo(0);
                    resourceInfo.name = str;
                    resourceInfo.version = "jpg";
                    // The request goes through the host fragment's activity. That activity must be
                    // a BaseActivity, or the cast throws ClassCastException.
                    ConfirmFragment confirmFragment = patientItemHolder.item;
                    resourceInfo.size = FileUtils.createPhotoFileName(confirmFragment.getContext(), confirmFragment.getContext().getString(2131952125), str + "_" + str2);
                    resourceInfo.md5 = "PATIENTPICTURE";
                    ((BaseActivity) confirmFragment.getActivity()).serviceHelper.service.getResourceManager().downloadFileResource(resourceInfo, new NotchHelper(patientItemHolder, str, bindingAdapterPosition));
                }
            }
        } else {
            pictureHolder.picture.setImageResource(2131231263);
        }
        // Rows without beds return here, after clearing details, expand state and click listener
        // left by a previous item.
        if (bedCounter.getCount() <= 0) {
            ((LinearLayout) pictureHolder.detailsContainer).removeAllViews();
            pictureHolder.detailsContainer.setVisibility(8);
            pictureHolder.itemView.setActivated(false);
            pictureHolder.collapsedView.setVisibility(0);
            pictureHolder.expandedView.setVisibility(8);
            pictureHolder.expanded = false;
            pictureHolder.itemView.setOnClickListener(null);
            return;
        }
        // Holders are recycled across patients, so old device rows are cleared before new ones are
        // inflated.
        ViewGroup viewGroup = pictureHolder.detailsContainer;
        ((LinearLayout) viewGroup).removeAllViews();
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
        // Each bed gets one inflated row. Its DeviceInfo's extra field is first set to the
        // patient's full name, then the name, serial and code texts are filled in.
        for (int i2 = 0; i2 < bedCounter.getCount(); i2++) {
            View viewInflate = layoutInflater.inflate(2131493181, (LinearLayout) viewGroup, false);
            ((DeviceInfo) bedCounter.beds.get(i2)).extra = patientData.getFullName();
            DeviceInfo deviceInfo = (DeviceInfo) bedCounter.beds.get(i2);
            ((TextView) viewInflate.findViewById(2131297981)).setText(deviceInfo.getName());
            TextView textView2 = (TextView) viewInflate.findViewById(2131297984);
            Context context2 = textView2.getContext();
            textView2.setText(context2.getString(2131952112) + ": " + deviceInfo.getSerial());
            TextView textView3 = (TextView) viewInflate.findViewById(2131297980);
            Context context3 = textView3.getContext();
            // hasCode chooses between the device's own code and a fallback string resource.
            textView3.setText(context3.getString(2131952110) + ": " + (deviceInfo.hasCode() ? deviceInfo.code : context3.getString(2131952665)));
            // Every device row gets its own listener, bound to that row's DeviceInfo.
            viewInflate.findViewById(2131298160).setOnClickListener(new SwitchClickListener(6, this, deviceInfo));
            ImageView imageView = (ImageView) viewInflate.findViewById(2131297067);
            // computeLength must resolve to an existing drawable, or requireNonNull throws
            // NullPointerException.
            if (this.showIcons) {
                Drawable drawable = ContextCompat.getDrawable(context, deviceInfo.computeLength());
                Objects.requireNonNull(drawable);
                drawable.setTint(Color.parseColor("#848484"));
                imageView.setImageDrawable(drawable);
            } else {
                imageView.setImageResource(Tools.getIconRes(Tools.parseType(deviceInfo.sourceId), false));
            }
            viewGroup.addView(viewInflate);
        }
        // Visibility, activated state and indicator views all follow bedCounter.loaded. A holder
        // recycled from an expanded item therefore shows this item's own state.
        boolean z = bedCounter.loaded;
        viewGroup.setVisibility(z ? 0 : 8);
        pictureHolder.itemView.setActivated(z);
        boolean z2 = bedCounter.loaded;
        View view2 = pictureHolder.collapsedView;
        if (z2) {
            pictureHolder.expandedView.setVisibility(0);
            view2.setVisibility(8);
        } else {
            view2.setVisibility(0);
            pictureHolder.expandedView.setVisibility(8);
        }
        // The listener receives this bedCounter, so a click changes state stored in the item, not
        // just in the view.
        pictureHolder.itemView.setOnClickListener(new ExpandClickListener(pictureHolder, z, bedCounter));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View viewInflateView = androidx.savedstate.SavedStateHelpers.inflateView(viewGroup, 2131493180, viewGroup, false);
        PictureHolder pictureHolder = new PictureHolder(viewInflateView);
        pictureHolder.picture = (ImageView) viewInflateView.findViewById(2131297188);
        ImageView imageView = (ImageView) viewInflateView.findViewById(2131297189);
        ImageView imageView2 = (ImageView) viewInflateView.findViewById(2131297069);
        pictureHolder.titleView = (TextView) viewInflateView.findViewById(2131298045);
        pictureHolder.subtitleView = (TextView) viewInflateView.findViewById(2131298043);
        pictureHolder.detailsContainer = (ViewGroup) viewInflateView.findViewById(2131296981);
        viewInflateView.findViewById(2131298160);
        pictureHolder.divider = viewInflateView.findViewById(2131296976);
        pictureHolder.expandedView = viewInflateView.findViewById(2131297055);
        pictureHolder.collapsedView = viewInflateView.findViewById(2131297114);
        // Afterwards, only the zero-bed bind path and ExpandClickListener write expanded.
        pictureHolder.expanded = false;
        return pictureHolder;
    }
}
