/*
 * Routes the clicks of a date filter dialog's buttons to one of three actions, chosen by the
 * action id fixed at construction. Id 0 opens the dialog's selectionAdapter, seeded with the
 * dialog's current start and end millis. Id 1 cancels and any other id clears the date range. Both
 * notify the DiaryFilterFragment behind the dialog's datePicker callback before dismissing.
 */
package app.diary.dialogs;

import android.view.View;

import app.archive.Logger2;
import app.callbacks3.ClickAction2;
import app.diary.ui.DiaryFilterFragment;
import app.vitals.datasets.DelegatingCallback;

import kotlin.Pair;

/**
 * Id 0 opens the range picker, id 1 cancels, and every other id clears the range, so an unexpected
 * id falls into the clear branch.
 */
public final class CalendarDialogClickListener implements View.OnClickListener {
    public final int actionId;
    public final DateFilterDialog dateDialog;

    public CalendarDialogClickListener(DateFilterDialog dateFilterDialog, int i) {
        this.actionId = i;
        this.dateDialog = dateFilterDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.actionId) {
            case 0:
                DateFilterDialog dateFilterDialog = this.dateDialog;
                DateFilterDialog dateFilterDialog2 = this.dateDialog;
                // The current range travels as a Pair of startMillis and endMillis, and the
                // ClickAction2 built on the same dialog is handed to the adapter as its follow-up
                // action.
                dateFilterDialog.selectionAdapter.show(dateFilterDialog.activity, new Pair(dateFilterDialog.startMillis, dateFilterDialog.endMillis), new ClickAction2(15, dateFilterDialog2));
                return;
            case 1:
                DateFilterDialog dateFilterDialog3 = this.dateDialog;
                DelegatingCallback delegatingCallback = dateFilterDialog3.datePicker;
                // With no datePicker callback the fragment is not told, but the dialog is still
                // dismissed.
                if (delegatingCallback != null) {
                    // The cast requires the callback's target to be a DiaryFilterFragment, or a
                    // ClassCastException is thrown.
                    DiaryFilterFragment diaryFilterFragment = (DiaryFilterFragment) delegatingCallback.target;
                    Logger2.verbose(diaryFilterFragment.logTag5, "dialogCalendarHandler: onCancelRequest");
                    diaryFilterFragment.updateButtonStates();
                }
                dateFilterDialog3.dismiss();
                return;
            default:
                DateFilterDialog dateFilterDialog4 = this.dateDialog;
                DelegatingCallback delegatingCallback2 = dateFilterDialog4.datePicker;
                if (delegatingCallback2 != null) {
                    DiaryFilterFragment diaryFilterFragment2 = (DiaryFilterFragment) delegatingCallback2.target;
                    Logger2.verbose(diaryFilterFragment2.logTag5, "dialogCalendarHandler: onClearDate");
                    // The filter is cleared before updateButtonStates runs, so the buttons reflect
                    // the emptied range.
                    diaryFilterFragment2.filter.clearStarEndDateFilter();
                    diaryFilterFragment2.updateButtonStates();
                }
                dateFilterDialog4.dismiss();
                return;
        }
    }
}
