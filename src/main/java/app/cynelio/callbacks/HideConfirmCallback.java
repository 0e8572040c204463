package app.cynelio.callbacks;

import android.view.View;
import android.widget.TextView;

import app.archive.Logger2;
import app.cynelio.listeners.NoteRenderer;
import app.dialog.ResultCallback;
import app.model.display.CaptionedField;
import app.model.display.Order;

import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity;
import com.dorsaza.commonlib.exception.UMSError;

/**
 * Takes the value confirmed in a property dialog into the property's row: its text and its
 * highlight. The reason row below it is hidden while the value stays unchanged.
 */
public final class HideConfirmCallback implements ResultCallback {
    public final NoteRenderer renderer;
    public final View confirmView;
    public final View rowView;
    public final Order order;
    public final BMActivity activity;
    public final TextView textField;

    public HideConfirmCallback(NoteRenderer renderer, View confirmView, View rowView, Order order, BMActivity activity, TextView textField) {
        this.renderer = renderer;
        this.confirmView = confirmView;
        this.rowView = rowView;
        this.order = order;
        this.activity = activity;
        this.textField = textField;
    }

    @Override
    public final void onSuccess(Object value) {
        CaptionedField property = (CaptionedField) value;
        Logger2.verbose(this.renderer.TAG, String.format("onSuccess: property=%s", property));
        this.textField.setText(property.toDisplayText());
        NoteRenderer.updateRowBackground(this.rowView, property);
        if (!property.isChanged()) {
            this.confirmView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onError(UMSError error) {
        Logger2.verbose(this.renderer.TAG, String.format("onError: %s", error));
    }
}
