package app.form;

import com.dorsaza.app.digistatmobile.R;
import android.view.View;
import android.widget.ImageView;

/**
 * Switches the current selection to the search input
 */
public final class ToggleListener implements View.OnClickListener {

    /** mode */
    public final int mode;

    /**
     * encapsulated data
     */
    public final EditablePage owner;

    /**
     * Button listener general io
     *
     * @param pageData  encapsulated data
     */
    public ToggleListener(EditablePage pageData, int r) {
        mode = r;
        owner= pageData;
    }


    @Override
    public final void onClick(View button) {

        // The default mode acts only when selectedIndex is 0; mode 0 acts whenever it is not 1.
        switch (mode) {
            default:

                // check if search is currently not selected
                if (owner.selectedIndex == 0) {

                    // activate the search input
                    owner.searchInput.setText(owner.pendingHint);
                    // Places the cursor after the restored text; for example "abc" puts it at 3.
                    owner.searchInput.setSelection(owner.pendingHint.length());
                    owner.pendingHint = "";
                    owner.searchInput.setHint("");

                    // apply ui change
                    owner.searchIcon.setImageResource(R.drawable.view_on);
                    owner.selectedIndex = 1;

                    // disable for data rows
                    for (int i=0; i<owner.rowViews.size(); i++) {

                        // Turning search on unselects every data row.
                        owner.rowFlags.set(i, 0);
                        ((ImageView) owner.rowViews.get(i)).setImageResource(R.drawable.view_off);
                    }
                }
                break;

            case 0:

                // only if search is not selected yet
                if (owner.selectedIndex != 1) {

                    // disable for data rows
                    for (int i=0; i<owner.rowViews.size(); i++) {

                        owner.rowFlags.set(i, 0);
                        ((ImageView) owner.rowViews.get(i)).setImageResource(R.drawable.view_off);
                    }

                    // apply ui change
                    owner.searchIcon.setImageResource(R.drawable.view_on);
                    owner.selectedIndex = 1;

                    // activate the search input
                    owner.searchInput.setText(owner.pendingHint);
                    owner.searchInput.setSelection(owner.pendingHint.length());
                    owner.searchInput.setHint("");

                    // sync data
                    owner.setLastValue(owner.pendingHint);
                    // Cleared only after it was copied into the field and lastValue; clearing it
                    // earlier would store an empty value.
                    owner.pendingHint = "";
                }
                break;
        }


    }
}
