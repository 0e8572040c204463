/*
 * Handles clicks for a ParamInputPage in one of two ways picked by mode: mode 0 hands the
 * parameter's type and id to the page's dataset listener, and any other mode empties the input
 * field and resets the page's device handler if it has one.
 */
package app.form;

import android.view.View;

import app.collections.ViewUtils;
import app.vitalsigns.dataset.DatasetBaseFragment;

public final class ActionClickListener implements View.OnClickListener {
    public final ParamInputPage owner;

    public ActionClickListener(ParamInputPage owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    public final int mode;

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0x00:
                // Global listener callback:
                DatasetBaseFragment handler = owner.listener;
                // With no listener set, a mode 0 click does nothing.
                if( handler != null ){
                    final String PARAM_ID = owner.parameter.id;
                    handler.setItemValue(ViewUtils.typeOf(owner.parameter.typeCode), PARAM_ID);
                }
                break;

            default:
                owner.inputField.setText("");
                if( owner.deviceParamHandler != null ){owner.deviceParamHandler.reset();}
        }
    }
}
