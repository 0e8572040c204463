/*
 * Handles a tap on a note row. It logs the note and tells the renderer's dialog helper about it
 * when one is set. It then opens the activity's text input dialog keyed by the note's id and
 * pre-filled with the time view's current value text. The DashboardFilterList callback, created
 * with code 6, carries the renderer, the note and both views for the dialog's result.
 */
package app.cynelio.listeners;

import android.view.View;
import android.widget.TextView;

import app.cynelio.domain.EventDispatcher;
import app.model.Note;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity;

import state.DashboardFilterList;

public final class NotesClickListener implements View.OnClickListener {
    public final BMActivity val$activity;
    public final NoteRenderer val$controller;
    public final Note val$note;
    public final View val$viewTime;
    public final View val$viewTimeReason;

    public NotesClickListener(NoteRenderer noteRenderer, Note note, BMActivity bMActivity, View view, View view2) {
        this.val$controller = noteRenderer;
        this.val$note = note;
        this.val$activity = bMActivity;
        this.val$viewTime = view;
        this.val$viewTimeReason = view2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        NoteRenderer noteRenderer = this.val$controller;
        androidx.savedstate.SavedStateHelpers.logInfo("onClick: viewNotes: %s", 1, noteRenderer.TAG, new Object[]{this.val$note});
        EventDispatcher eventDispatcher = noteRenderer.dialogHelper;
        // A null helper only skips this notification; the dialog still opens.
        if (eventDispatcher != null) {
            eventDispatcher.onItemClick(this.val$note);
        }
        int id = this.val$note.id;
        View view = this.val$viewTime;
        // The time view must hold a TextView with id textView_value; otherwise the lookup or the
        // cast fails before any dialog opens.
        String textByViewId = ((TextView) view.findViewById(R.id.textView_value)).getText().toString();
        DashboardFilterList dashboardFilterList = new DashboardFilterList(noteRenderer, this.val$note, this.val$viewTimeReason, view, 6);
        int i = BMActivity.DEFAULT_FLAG;
        this.val$activity.showTextInputDialog(id, textByViewId, dashboardFilterList, true);
    }
}
