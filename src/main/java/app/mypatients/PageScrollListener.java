/*
 * Requests the next page of patient search results when the user scrolls down to near the end of
 * the list. It shares the loading, endReached and page fields with its PatientSearchFragment.
 * loading is set before the request, so further scroll events make no new request while it stays
 * true. The search reuses the current name field text and asks for an offset based on the new page
 * number.
 */
package app.mypatients;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.Locale;

import app.archive.Logger2;

/**
 * Listens for page scrolling to load more patients.
 */
public final class PageScrollListener extends RecyclerView.OnScrollListener
{
    public final PatientSearchFragment owner;

    public PageScrollListener(PatientSearchFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
        // Only downward scrolls count; upward scrolls and layout passes with dy of zero are
        // ignored.
        if (dy > 0) // Check for scroll down
        {
            int visibleItemCount  = recyclerView.getLayoutManager().getChildCount();
            int totalItemCount    = recyclerView.getLayoutManager().getItemCount();
            // The cast requires the list to use a LinearLayoutManager.
            int pastVisibleItems  = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

            Logger2.debug(
                    "SCROLL_LISTENER",
                    String.format(
                            Locale.getDefault(),
                            "VisibleItemCount: %d, TotalItemCount: %d, PastVisibleItems: %d",
                            visibleItemCount,
                            totalItemCount,
                            pastVisibleItems
                    )
            );

            // Triggers within seven items of the end. For example, 8 visible rows starting at
            // position 25 with 40 items gives 33 >= 33, so the next page is requested.
            if (visibleItemCount + pastVisibleItems >= (totalItemCount - 7))
            {
                if ((!owner.loading) && (!owner.endReached))
                {
                    owner.loading = true;
                    owner.page++;
                    Logger2.verbose("l", "performNewPageSearch");
                    BaseActivity activity = owner.activity;
                    if (activity != null)
                    {
                        // The offset is page * 20, so after the increment page 2 starts at item
                        // 40.
                        DGMService service = activity.serviceHelper.service;
                        String lastName = owner.lastNameField.getText().toString();
                        String firstName = owner.firstNameField.getText().toString();
                        // 20 patients per page
                        service.searchPatient(owner.page * 20, lastName, firstName);
                        owner.activity.hideKeyboard();
                    }
                }
            }
        }
    }
}
