/*
 * Shows the allergy dialog on the fragment's activity when the view is clicked, passing the log
 * text of the queued item. Both cases of the switch on kind run the same steps, so any kind value
 * gives the same dialog.
 */
package app.cynelio.domain;

import android.view.View;

import app.transfer.TransferQueue;

import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity;

public final class AllergyClickListener implements View.OnClickListener {

    /**
     * Item whose log text becomes the dialog content; it is read on each click, not at
     * construction.
     */
    public final TransferQueue item;

    public final BaseOrderFragment holder;

    public final int kind;

    public AllergyClickListener(
        final BaseOrderFragment holder,
        final TransferQueue item,
        final int kind
    ) {
        this.kind = kind;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public final void onClick(View it) {
        TransferQueue item = this.item;
        BaseBmFragment fragment = this.holder;
        switch (this.kind) {
            case 0: {
                BMActivity activity = fragment.getBmActivity();
                // getBmActivity can return null; the click then shows nothing.
                if (activity != null) {
                    activity.showAllergyDialog(item.getLogText());
                }
                break;
            }
            default: {
                BMActivity activity = fragment.getBmActivity();
                if (activity != null) {
                    activity.showAllergyDialog(item.getLogText());
                }
                break;
            }
        }
    }
}
