/*
 * Handles the two buttons that the choice mode of ParamInputPage.render wires up. Mode 0 reports
 * the bound parameter's type and id to the page's listener. Any other mode erases the page's
 * value, unit text and device parameter.
 */
package app.form;

import android.view.View;

import app.collections.ViewUtils;
import app.content.model.Measurement;
import app.vitalsigns.dataset.DatasetBaseFragment;

/**
 * Click listener for the buttons of a parameter input page
 */
public final class ActionClickListener2 implements View.OnClickListener {

    /** flow type selector */
    public final int mode;

    /**
     * encapsulated data
     */
    public final ParamInputPage owner;

    /**
     * Ctor
     * @param dataModel data container
     */
    public ActionClickListener2(ParamInputPage dataModel, int r) {
        mode = r;
        owner= dataModel;
    }


    @Override
    public final void onClick(View button) {

        switch (mode) {
            case 0:

                // The listener may be null, and then the click does nothing. typeOf turns the
                // parameter's typeCode into the int that setItemValue receives along with the id.
                DatasetBaseFragment dataCallback3 = this.owner.listener;

                if (dataCallback3 != null) {

                    Measurement selectedItemID3 = owner.parameter;
                    int selectedItemType3 = ViewUtils.typeOf(selectedItemID3.typeCode);
                    String itemID3 = selectedItemID3.id;

                    // store result
                    dataCallback3.setItemValue(selectedItemType3, itemID3);
                }
                break;

            // Setting inputField to empty text notifies its registered text watcher. unitView is
            // null-checked, but inputField and valueView must already have been set by render.
            default:
                // clear the device parameter
                this.owner.clearDeviceParam();

                // clear related items
                if (owner.unitView != null) {
                    owner.unitView.setVisibility( View.GONE);
                    owner.unitView.setText("");
                }

                // clear value, too
                owner.inputField.setText("");
                owner.valueView.setText("");
                owner.setLastValue("");
                owner.setLastIndex("");
                break;

        }

    }
}
