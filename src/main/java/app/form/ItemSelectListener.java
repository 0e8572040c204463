package app.form;

import com.dorsaza.app.digistatmobile.R;
import android.view.View;
import android.widget.ImageView;

/**
 * UI Feedback for item selection
 */
public final class ItemSelectListener  implements View.OnClickListener {

    /** mode */
    public final int mode;

    /** container item */
    public final BasePage owner;

    /** index */
    public final int index;

    /**
     * Ctor
     * @param p container item
     * @param element index of the selected item
     * @param r mode
     */
    public ItemSelectListener(BasePage p, int element, int r) {
        mode = r;
        owner= p;
        index= element;
    }


    @Override
    public final void onClick(View button) {

        switch (mode) {
        // Radio behaviour: after a click exactly one rowFlags entry is 1 and its view shows
        // view_on. rowFlags and rowViews must be the same size, and index must lie inside them.
        default:
            // reactivate
            owner.setChanged(true);

            // activate current item
            ((ScorePage) owner).rowFlags.set(index, 1);
            ((ImageView) ((ScorePage) owner).rowViews.get(index)).setImageResource(R.drawable.view_on);

            // disable other select buttons (button and list mode)
            for (int i=0; i<((ScorePage) owner).rowViews.size(); i++) {

                // reset buttons which are not activated...
                if (i != index) {

                    ((ScorePage) owner).rowFlags.set(i, 0);
                    ((ImageView) ((ScorePage) owner).rowViews.get(i)).setImageResource(R.drawable.view_off);
                }
            }

            break;


        // Mode 0 owners are EditablePage; every other mode casts to ScorePage.
        case 0:
            // reactivate
            owner.setChanged(true);

            // activate current item
            ((EditablePage) owner).rowFlags.set(index, 1);
            ((ImageView) ((EditablePage) owner).rowViews.get(index)).setImageResource(R.drawable.view_on);

            // disable other select buttons (button and list mode)
            for (int i=0; i<((EditablePage) owner).rowViews.size(); i++) {

                // reset buttons which are not activated...
                if (i != index) {

                    ((EditablePage) owner).rowFlags.set(i, 0);
                    ((ImageView) ((EditablePage) owner).rowViews.get(i)).setImageResource(R.drawable.view_off);
                }
            }

            // If search was active (1), its text moves into pendingHint and the hint, the field is
            // emptied and the keyboard hidden. ToggleListener later restores that text.
            if(((EditablePage) owner).selectedIndex == 1) {

                // disable focus
                ((EditablePage) owner).pendingHint = ((EditablePage) owner).searchInput.getText().toString();
                ((EditablePage) owner).searchInput.setText("");
                ((EditablePage) owner).searchInput.setHint(((EditablePage) owner).pendingHint);
                ((EditablePage) owner).getHost().getVSActivity().hideKeyboard();
                ((EditablePage) owner).searchInput.clearFocus();

                ((EditablePage) owner).selectedIndex = 0;
                ((EditablePage) owner).searchIcon.setImageResource(R.drawable.view_off);
            }
            break;

        }
    }
}
