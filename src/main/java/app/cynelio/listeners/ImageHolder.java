/*
 * Keeps a list row's view with its application image, looked up once by id; a null row view leaves
 * the image null.
 */
package app.cynelio.listeners;

import android.view.View;
import android.widget.ImageView;

import com.dorsaza.app.digistatmobile.R;

public final class ImageHolder extends com.google.android.material.datepicker.PatientHeader {
    public final ImageView image;

    public ImageHolder(View itemView) {
        super(itemView);
        this.image = itemView != null ? (ImageView) itemView.findViewById(R.id.application_image) : null;
    }
}
