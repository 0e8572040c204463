package app.diary.dialogs;

import android.view.View;

import app.archive.Logger2;
import app.callbacks3.ClickAction2;
import app.diary.ui.DiaryFilterFragment;
import app.vitals.datasets.DelegatingCallback;

import kotlin.Pair;

public final class CalendarDialogClickListener implements View.OnClickListener {
    public final int actionId;
    public final DateFilterDialog dateDialog;

    public CalendarDialogClickListener(DateFilterDialog dateFilterDialog, int i) {
        this.actionId = i;
        this.dateDialog = dateFilterDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Id 0 opens the range picker seeded with the current start and end. Id 1 cancels, and any
        // other id clears the date filter.
        switch (this.actionId) {
            case 0:
                DateFilterDialog dateFilterDialog = this.dateDialog;
                DateFilterDialog dateFilterDialog2 = this.dateDialog;
                dateFilterDialog.getSelectionAdapter().show(dateFilterDialog.getActivity(), new Pair(dateFilterDialog.getStartMillis(), dateFilterDialog.getEndMillis()), new ClickAction2(15, dateFilterDialog2));
                return;
            case 1:
                DateFilterDialog dateFilterDialog3 = this.dateDialog;
                DelegatingCallback delegatingCallback = dateFilterDialog3.getDatePicker();
                // Without a picker callback the dialog still closes, but no filter or button state
                // changes. The callback target must be a DiaryFilterFragment, or the cast throws.
                if (delegatingCallback != null) {
                    DiaryFilterFragment diaryFilterFragment = (DiaryFilterFragment) delegatingCallback.getTarget();
                    Logger2.verbose(diaryFilterFragment.getLogTag5(), "dialogCalendarHandler: onCancelRequest");
                    diaryFilterFragment.updateButtonStates();
                }
                dateFilterDialog3.dismiss();
                return;
            default:
                DateFilterDialog dateFilterDialog4 = this.dateDialog;
                DelegatingCallback delegatingCallback2 = dateFilterDialog4.getDatePicker();
                if (delegatingCallback2 != null) {
                    DiaryFilterFragment diaryFilterFragment2 = (DiaryFilterFragment) delegatingCallback2.getTarget();
                    Logger2.verbose(diaryFilterFragment2.getLogTag5(), "dialogCalendarHandler: onClearDate");
                    // Cleared before updateButtonStates so the buttons reflect the emptied date
                    // range.
                    diaryFilterFragment2.getFilter().clearStarEndDateFilter();
                    diaryFilterFragment2.updateButtonStates();
                }
                dateFilterDialog4.dismiss();
                return;
        }
    }
}
