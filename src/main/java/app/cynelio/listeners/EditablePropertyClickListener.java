/*
 * Handles a tap on an editable property row. It builds a value dialog for that property and
 * attaches a change callback made from the renderer and the row's views, plus a dismiss listener
 * bound to the activity. It then shows the dialog and stores it as the activity's active dialog,
 * so the activity keeps a handle to whichever dialog a click opened last.
 */
package app.cynelio.listeners;

import android.view.View;
import android.widget.TextView;

import app.archive.Logger2;
import app.cynelio.listeners2.DismissListener;
import app.model.display.CaptionedField;
import app.model.display.Order;
import app.velrarel.OnlineChartRequest;

import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity;

/**
 * Opens a value dialog for an editable property. OnlineChartRequest receives the change along
 * with the confirm view, the row view, the order and the text field.
 */
public final class EditablePropertyClickListener implements View.OnClickListener {
    public final NoteRenderer val$area;
    public final BMActivity val$activity;
    public final View val$confirmTextView;
    public final Order val$item;
    public final CaptionedField val$property;
    public final TextView val$textField;
    public final View val$view;

    public EditablePropertyClickListener(NoteRenderer noteRenderer, CaptionedField captionedField, BMActivity bMActivity, View view, View view2, Order order, TextView textView) {
        this.val$area = noteRenderer;
        this.val$property = captionedField;
        this.val$activity = bMActivity;
        this.val$confirmTextView = view;
        this.val$view = view2;
        this.val$item = order;
        this.val$textField = textView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        NoteRenderer noteRenderer = this.val$area;
        CaptionedField captionedField = this.val$property;
        Logger2.verbose(noteRenderer.TAG, String.format("onClick: editable property: %s", captionedField));
        BMActivity bMActivity = this.val$activity;
        // Created first so it is ready to register on the dialog. A new one is made on every
        // click, so each dialog reports to a callback bound to the row that opened it.
        OnlineChartRequest hideConfirmCallback = new OnlineChartRequest(noteRenderer, this.val$confirmTextView, this.val$view, this.val$item, bMActivity, this.val$textField);
        PropertyValueDialog propertyValueDialog = new PropertyValueDialog(bMActivity, captionedField);
        propertyValueDialog.setChangeListener(hideConfirmCallback);
        propertyValueDialog.setOnDismissListener(new DismissListener(bMActivity, 3));
        propertyValueDialog.show();
        // Assigned after show(), replacing any dialog reference left by an earlier click.
        bMActivity.activeDialog = propertyValueDialog;
    }
}
