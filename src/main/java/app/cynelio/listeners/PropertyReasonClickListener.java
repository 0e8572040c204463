/*
 * Runs one of five click actions on a reason row, chosen by a code fixed at construction. Codes 0,
 * 2 and 3 read the clicked view's value text and open the activity's text input dialog with it.
 * Codes 0 and 3 use dialog id 4, with a ReasonCallback of type 0 or a DgmDispatcher of code 10.
 * Code 2 uses id 5 with a ReasonCallback of type 1, after notifying the renderer's dialog helper.
 * Code 1 and every other code remove note 4 from the renderer, hide the clicked view and hand over
 * to the renderer's change-note view.
 */
package app.cynelio.listeners;

import android.view.View;
import android.widget.TextView;

import app.archive.Logger2;
import app.cynelio.domain.EventDispatcher;
import app.dgm.util.DgmDispatcher;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity;

public final class PropertyReasonClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; it is stored once by the constructor, which takes it as its
     * last argument.
     */
    public final int switching_field;
    public final BMActivity val$activity;
    public final NoteRenderer val$controller;
    public final View val$view;

    public PropertyReasonClickListener(NoteRenderer noteRenderer, BMActivity bMActivity, View view, int i) {
        this.switching_field = i;
        this.val$controller = noteRenderer;
        this.val$activity = bMActivity;
        this.val$view = view;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        int i = this.switching_field;
        View view = this.val$view;
        NoteRenderer noteRenderer = this.val$controller;
        BMActivity activity = this.val$activity;
        switch (i) {
            case 0:
                androidx.savedstate.SavedStateHelpers.logInfo("onClick: viewPropertyChangeReason: %s", 1, noteRenderer.TAG, new Object[]{""});
                String textByViewId = ((TextView) view.findViewById(R.id.textView_value)).getText().toString();
                ReasonCallback reasonCallback = new ReasonCallback(noteRenderer, view, 0);
                int i2 = BMActivity.DEFAULT_FLAG;
                activity.showTextInputDialog(4, textByViewId, reasonCallback, true);
                return;
            case 1:
                androidx.savedstate.SavedStateHelpers.logInfo("onClick: viewDisplayChangedProperty: %s", 1, noteRenderer.TAG, new Object[]{""});
                // Marks note 4 as edited and then removes it; the default branch makes the same
                // two calls in the opposite order.
                noteRenderer.editedNoteIds.add(4);
                noteRenderer.removeNote(4);
                // viewChangeNote is checked before each use, so when it is null the branch still
                // hides the clicked view but skips showing, relabeling and clicking the
                // change-note view.
                if (noteRenderer.viewChangeNote != null) {
                    noteRenderer.viewChangeNote.setVisibility(0);
                }
                if (noteRenderer.viewChangeNote != null) {
                    TextView valueView = (TextView) noteRenderer.viewChangeNote.findViewById(R.id.textView_value);
                    if (valueView != null) {
                        // Resets the change-note value to the add-note prompt string before it is
                        // clicked.
                        valueView.setText(activity.getString(R.string.field_add_note_text));
                    }
                }
                view.setVisibility(8);
                if (noteRenderer.viewChangeNote != null) {
                    // Runs the listener attached to viewChangeNote as if it had been tapped, right
                    // after that view is made VISIBLE and the clicked view is set to GONE.
                    noteRenderer.viewChangeNote.performClick();
                }
                return;
            case 2:
                Logger2.verbose(noteRenderer.TAG, "onClick: viewTimeChangeReason");
                EventDispatcher eventDispatcher = noteRenderer.dialogHelper;
                if (eventDispatcher != null) {
                    // Sent before the dialog opens; a null helper skips only this notification.
                    eventDispatcher.onItemClick("TIME_CHANGE_REASON");
                }
                String textByViewId2 = ((TextView) view.findViewById(R.id.textView_value)).getText().toString();
                ReasonCallback reasonCallback2 = new ReasonCallback(noteRenderer, view, 1);
                int i3 = BMActivity.DEFAULT_FLAG;
                activity.showTextInputDialog(5, textByViewId2, reasonCallback2, true);
                return;
            case 3:
                androidx.savedstate.SavedStateHelpers.logInfo("onClick: viewPropertyChangeReason: %s", 1, noteRenderer.TAG, new Object[]{""});
                String textByViewId3 = ((TextView) view.findViewById(R.id.textView_value)).getText().toString();
                // Same as code 0, except the result goes to a DgmDispatcher with code 10 bound to
                // the renderer and the clicked view.
                DgmDispatcher dgmDispatcher = new DgmDispatcher(10, noteRenderer, view);
                int i4 = BMActivity.DEFAULT_FLAG;
                activity.showTextInputDialog(4, textByViewId3, dgmDispatcher, true);
                return;
            default:
                androidx.savedstate.SavedStateHelpers.logInfo("onClick: viewDisplayChangedProperty: %s", 1, noteRenderer.TAG, new Object[]{""});
                noteRenderer.removeNote(4);
                noteRenderer.editedNoteIds.add(4);
                if (noteRenderer.viewChangeNote != null) {
                    noteRenderer.viewChangeNote.setVisibility(0);
                }
                if (noteRenderer.viewChangeNote != null) {
                    TextView valueView2 = (TextView) noteRenderer.viewChangeNote.findViewById(R.id.textView_value);
                    if (valueView2 != null) {
                        valueView2.setText(activity.getString(R.string.field_add_note_text));
                    }
                }
                view.setVisibility(8);
                if (noteRenderer.viewChangeNote != null) {
                    noteRenderer.viewChangeNote.performClick();
                }
                return;
        }
    }
}
