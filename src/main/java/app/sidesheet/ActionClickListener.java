/*
 * Serves two roles through one untyped target. As an accessibility command it sets a
 * SideSheetBehavior's state to action. As a click listener it passes DiaryMedia clicks and action
 * to a DiaryEntryAdapter's listener.
 */
package app.sidesheet;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.dorsaza.commonlib.IGenericClickListener;

import app.vitals.datasets.DelegatingCallback;

import app.adapter.DiaryEntryAdapter;

import app.diary.model2.DiaryMedia;

public final class ActionClickListener implements AccessibilityViewCommand, IGenericClickListener {

    /**
     * Cast on each use, so it must be a SideSheetBehavior for perform and a DiaryEntryAdapter for
     * onClick, or a ClassCastException follows.
     */
    public final Object target;
    public final int action;

    public ActionClickListener(int action, Object target) {
        this.target = target;
        this.action = action;
    }

    @Override
    public boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
        ((SideSheetBehavior) this.target).setState(this.action);
        return true;
    }

    @Override
    public void onClick(Object item) {
        // Items that are not DiaryMedia, and adapters with no listener, are silently ignored.
        if (item instanceof DiaryMedia) {
            DelegatingCallback listener = ((DiaryEntryAdapter) this.target).listener;
            if (listener != null) {
                DiaryMedia media = (DiaryMedia) item;
                listener.onOpenAttachment(this.action, media);
            }
        }
    }
}
