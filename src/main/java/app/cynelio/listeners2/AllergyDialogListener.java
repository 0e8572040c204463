/*
 * Click handler for the allergy dialog on a BMActivity. Mode 0 walks the activity's fragments and
 * tests each against BaseBmFragment without acting on any of them. Every other mode writes a
 * verbose log line saying the dialog was dismissed. The clicked value passed to onClick is never
 * read.
 */
package app.cynelio.listeners2;

import androidx.fragment.app.Fragment;

import app.archive.Logger2;
import app.cynelio.domain.BaseBmFragment;

import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity;
import com.dorsaza.commonlib.IGenericClickListener;

import java.util.List;

public final class AllergyDialogListener implements IGenericClickListener {
    public final int mode;
    public final BMActivity activity;
    public AllergyDialogListener(BMActivity activity, int mode) {
        this.mode     = mode;
        this.activity = activity;
    }
    @Override
    public final void onClick(Object value) {
        BMActivity activity = this.activity;
        switch (mode) {
            case 0: {
            for (Fragment frag : (List<Fragment>) activity.getFragments2 ()) {
                if (frag instanceof BaseBmFragment ) {
                    // no per-fragment action on accept
                }
            }
            return;
        }
            default:
            Logger2.verbose(activity.getTAG(), "showAllergyDialog::onClick: dialog dismissed");
            return;
        }
    }
}
