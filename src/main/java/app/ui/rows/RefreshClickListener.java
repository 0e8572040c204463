/*
 * One listener class serves three buttons of a BaseRowView, and the action code given at
 * construction picks what a click does. Code 0 asks the row's listener to set the item value, code
 * 1 resets the row, and any other code shows a message toast. bind creates instances with 0, 1 and
 * 2.
 */
package app.ui.rows;

import android.content.Context;
import android.view.View;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.content.model.Measurement;
import app.unit.timer.UnitTimerController;
import common.ToastUtils;
import app.vitalsigns.dataset.DatasetBaseFragment;

/**
 * Click listener for a row's refresh, reset and action buttons.
 */
public final class RefreshClickListener implements View.OnClickListener {
    public final int action;
    public final BaseRowView owner;

    public RefreshClickListener(BaseRowView owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        BaseRowView self = owner;
        switch (action) {
            case 0: {
                Logger2.verbose("c", "renderRow::vsDeviceRefresh: click");
                DatasetBaseFragment listener = self.listener;
                // bind sets listener only when the parameter can be requested, so refresh clicks
                // on other rows only log a warning.
                if (listener != null) {
                    Measurement item = self.parameter;
                    String memoryId = item.id;
                    listener.setItemValue(ViewUtils.typeOf(item.typeCode), memoryId);
                } else {
                    Logger2.warn("c", "Missing refresh listener");
                }
                break;
            }
            case 1: {
                Logger2.verbose("c", "renderRow::vsDeviceReset: click");
                // The displayed value is cleared before resetValues hides the details, and the
                // unit timer controller is reset only if one is attached.
                self.setValue("");
                self.resetValues();
                UnitTimerController ctrl = self.deviceParamHandler;
                if (ctrl != null) {
                    ctrl.reset();
                }
                break;
            }
            default: {
                Context context = self.controller.getHostContext();
                int resId = 2131951644;
                String message = self.controller.getHostString(resId);
                ToastUtils.showToast(context, message);
                break;
            }
        }
    }
}
