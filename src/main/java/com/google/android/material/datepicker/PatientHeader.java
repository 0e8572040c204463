package com.google.android.material.datepicker;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.commonlib.IGenericClickListener;

import core.DomainItem;
import core.DomainItemContainer;

/**
 * The patient header over a screen's root view (the domain item layout's bed, patient, details
 * and message views, and its info icon). showPatient shows the bed and the patient, showItem shows
 * the bed alone while patient data is anonymized, showIndicationLevel shows the indication level,
 * whose tap goes to refreshListener. Views the root lacks are skipped.
 */
public class PatientHeader {
    public final View root;
    public final TextView bedView;
    public final TextView patientView;
    public final TextView detailsView;
    public final TextView countView;
    /** The header icon. */
    public final ImageView infoIcon;
    /** The screen's refresh listener while the screen is resumed. */
    public Object refreshListener;

    public PatientHeader(View root) {
        this.root = root;
        this.bedView = root != null ? (TextView) root.findViewById(R.id.bed) : null;
        this.patientView = root != null ? (TextView) root.findViewById(R.id.patient) : null;
        this.detailsView = root != null ? (TextView) root.findViewById(R.id.patient_details) : null;
        this.countView = root != null ? (TextView) root.findViewById(R.id.msg) : null;
        this.infoIcon = root != null ? (ImageView) root.findViewById(R.id.info_icon) : null;
        // A tap on the indication level goes to the screen's listener while the screen is resumed.
        if (this.countView != null)
            this.countView.setOnClickListener(v -> {
                if (this.refreshListener instanceof IGenericClickListener)
                    ((IGenericClickListener) this.refreshListener).onClick(v);
            });
    }

    /**
     * Shows the container's bed and patient. The format is the screen's patient format holder;
     * the name is shown as the patient data builds it.
     */
    public final void showPatient(Context context, Object format, Object container) {
        DomainItem item = container instanceof DomainItemContainer ? ((DomainItemContainer) container).item : null;
        show(item, false, context);
    }

    /** Shows the item with the patient hidden when anonymized is true. */
    public final void showItem(Object item, Object anonymized) {
        show(item instanceof DomainItem ? (DomainItem) item : null, Boolean.TRUE.equals(anonymized),
                this.root != null ? this.root.getContext() : null);
    }

    /** Shows the patient's highest indication level in words that open the indications; zero hides it. */
    public final void showIndicationLevel(int level) {
        if (this.countView != null) {
            this.countView.setText(this.countView.getContext().getString(R.string.open_indications_level, level));
            this.countView.setVisibility(level > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void show(DomainItem item, boolean anonymized, Context context) {
        if (this.bedView != null) {
            this.bedView.setText(item != null && item.hasBed() ? item.getBedName() : "");
        }
        boolean showPatient = item != null && item.hasPatient() && !anonymized;
        if (this.patientView != null) {
            this.patientView.setText(showPatient ? item.patient.getFullName() : "");
        }
        if (this.detailsView != null) {
            this.detailsView.setText(showPatient && context != null ? item.patient.formatAge(context) : "");
        }
    }
}
