/*
 * Starts paged patient searches as the user scrolls the result list downward. It uses the
 * fragment's loading, endReached and pageIndex fields as shared paging state, and the fragment's
 * result handler clears loading when the page arrives.
 */
package identity.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.archive.Logger2;

import com.dorsaza.app.digistatmobile.BaseActivity;

import java.util.Locale;

public final class PatientListScrollListener extends RecyclerView.OnScrollListener {

    public final PatientSearchFragment fragment;

    public PatientListScrollListener(PatientSearchFragment patientSearchFragment) {
        this.fragment = patientSearchFragment;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Upward and horizontal-only scrolls, with dy of zero or less, never fetch.
        if (dy > 0) {
            int childCount = recyclerView.getLayoutManager().getChildCount();
            int itemCount = recyclerView.getLayoutManager().getItemCount();
            int findFirstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            String format = String.format(Locale.getDefault(), "VisibleItemCount: %d, TotalItemCount: %d, PastVisibleItems: %d", Integer.valueOf(childCount), Integer.valueOf(itemCount), Integer.valueOf(findFirstVisibleItemPosition));
            Logger2.debug("SCROLL_LISTENER", format);
            PatientSearchFragment patientSearchFragment = this.fragment;
            // load the next page when within 7 items of the end
            if (childCount + findFirstVisibleItemPosition < itemCount - 7 || patientSearchFragment.loading || patientSearchFragment.endReached) {
                return;
            }
            // loading is set before the request, so later scroll events return early until results
            // arrive. The offset is pageIndex times the page size of 20, so page 1 starts at 20.
            patientSearchFragment.loading = true;
            patientSearchFragment.pageIndex++;
            Logger2.verbose("B", "performNewPageSearch");
            BaseActivity baseActivity = patientSearchFragment.activity;
            if (baseActivity != null) {
                baseActivity.serviceHelper.service.searchPatient(patientSearchFragment.pageIndex * 20, patientSearchFragment.surnameField.getText().toString(), patientSearchFragment.nameField.getText().toString());
                patientSearchFragment.activity.hideKeyboard();
            }
        }
    }
}
