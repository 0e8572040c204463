/*
 * Keeps a ParamInputPage's unit row in step with a unit timer. Each UnitListener callback arrives
 * with a UnitStatus, logs it, and then shows, refreshes or clears the page's window, value, unit
 * and description views. The relative time text always comes from the page's deviceParamHandler.
 * Only onUnitUpdated guards that handler and unitView against null.
 */
package app.form;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.unit.timer.UnitListener;
import app.unit.timer.UnitStatus;

/**
 * Updates a ParamInputPage's views on unit timer events. Mode 0 and all other modes run identical
 * code. owner.window must be a RelativeLayout or the cast fails.
 */
public final class UnitChangeListener implements UnitListener {
    /**
     * The page whose views are updated; it is also the route to the host context and the
     * deviceParamHandler.
     */
    public final ParamInputPage owner;

    public UnitChangeListener(ParamInputPage owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    public final int mode;

    @Override
    public final void onUnitSynced(UnitStatus unitStatus) {
        switch (mode) {
            case 0x00:
                // Synced: the window is made visible and unitView shows the handler's relative
                // time for the host context. There are no null checks here, so unitView and
                // deviceParamHandler must already be set.
                ViewUtils.logStatus("onUnitSame: parameter=", (unitStatus), "v");
                ((RelativeLayout) UnitChangeListener.this.owner.window).setVisibility(View.VISIBLE);
                ((UnitChangeListener) UnitChangeListener.this).owner.unitView.setText(((UnitChangeListener) UnitChangeListener.this).owner.deviceParamHandler.getRelativeTimeText(((UnitChangeListener) UnitChangeListener.this).owner.getHost().getHostContext()));
                break;

            default:
                ViewUtils.logStatus("onUnitSame: parameter=", (unitStatus), "v");
                ((RelativeLayout) UnitChangeListener.this.owner.window).setVisibility(View.VISIBLE);
                ((UnitChangeListener) UnitChangeListener.this).owner.unitView.setText(((UnitChangeListener) UnitChangeListener.this).owner.deviceParamHandler.getRelativeTimeText(((UnitChangeListener) UnitChangeListener.this).owner.getHost().getHostContext()));
        }
    }

    @Override
    public final void onUnitUpdated(UnitStatus unitStatus) {
        switch (mode) {
            case 0x00:
                ViewUtils.logStatus("onDataGetOld: parameter=", (unitStatus), "v");
                // Updated: only the relative time text is refreshed, and this is skipped while the
                // view or handler is missing. Visibility is left as it is.
                if (UnitChangeListener.this.owner.unitView != null && UnitChangeListener.this.owner.deviceParamHandler != null) {
                    UnitChangeListener.this.owner.unitView.setText(((UnitChangeListener) UnitChangeListener.this).owner.deviceParamHandler.getRelativeTimeText(((UnitChangeListener) UnitChangeListener.this).owner.getHost().getHostContext()));
                }
                break;

            default:
                ViewUtils.logStatus("onDataGetOld: parameter=", (unitStatus), "v");
                if (UnitChangeListener.this.owner.unitView != null && UnitChangeListener.this.owner.deviceParamHandler != null) {
                    UnitChangeListener.this.owner.unitView.setText(((UnitChangeListener) UnitChangeListener.this).owner.deviceParamHandler.getRelativeTimeText(((UnitChangeListener) UnitChangeListener.this).owner.getHost().getHostContext()));
                }
        }
    }

    @Override
    public final void onUnitReset(UnitStatus unitStatus) {
        switch (mode) {
            case 0x00:
                ViewUtils.logStatus("onUnitDefault: parameter=", (unitStatus), "v");
                // Reset: the description falls back to the parameter's own unit. The value and
                // unit views are emptied and hidden with GONE, so they take no space in the
                // layout.
                if (UnitChangeListener.this.owner.descriptionView != null) {
                    UnitChangeListener.this.owner.descriptionView.setText(((UnitChangeListener) UnitChangeListener.this).owner.parameter.unit);
                }
                ((UnitChangeListener) UnitChangeListener.this).owner.valueView.setText("");
                ((UnitChangeListener) UnitChangeListener.this).owner.valueView.setVisibility(View.GONE);
                ((UnitChangeListener) UnitChangeListener.this).owner.unitView.setText("");
                ((UnitChangeListener) UnitChangeListener.this).owner.unitView.setVisibility(View.GONE);
                break;

            default:
                ViewUtils.logStatus("onUnitDefault: parameter=", (unitStatus), "v");
                if (UnitChangeListener.this.owner.descriptionView != null) {
                    UnitChangeListener.this.owner.descriptionView.setText(((UnitChangeListener) UnitChangeListener.this).owner.parameter.unit);
                }
                ((UnitChangeListener) UnitChangeListener.this).owner.valueView.setText("");
                ((UnitChangeListener) UnitChangeListener.this).owner.valueView.setVisibility(View.GONE);
                ((UnitChangeListener) UnitChangeListener.this).owner.unitView.setText("");
                ((UnitChangeListener) UnitChangeListener.this).owner.unitView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onAltUnitSelected(UnitStatus unitStatus) {
        // Declared outside the switch so that both branches can assign it.
        Context context;
        switch (mode) {
            case 0x00:
                Logger2.verbose("v", "onUnitChanged: parameter="+unitStatus);
                // Alternate unit: the description shows the status unit only when the status has
                // one; otherwise it keeps its current text.
                if( unitStatus.hasUnit() && UnitChangeListener.this.owner.descriptionView != null ) {
                    UnitChangeListener.this.owner.descriptionView.setText(unitStatus.unit);
                }
                ((RelativeLayout) UnitChangeListener.this.owner.window).setVisibility(View.VISIBLE);
                // After the window is made visible, valueView gets a fixed string resource looked
                // up in the host context, and unitView gets the handler's relative time.
                context = ((UnitChangeListener) UnitChangeListener.this).owner.getHost().getHostContext();
                ((UnitChangeListener) UnitChangeListener.this).owner.valueView.setText(context.getString(2131952701));
                ((UnitChangeListener) UnitChangeListener.this).owner.unitView.setText(((UnitChangeListener) UnitChangeListener.this).owner.deviceParamHandler.getRelativeTimeText(((UnitChangeListener) UnitChangeListener.this).owner.getHost().getHostContext()));
                break;

            default:
                Logger2.verbose("v", "onUnitChanged: parameter="+unitStatus);
                if( unitStatus.hasUnit() && UnitChangeListener.this.owner.descriptionView != null ) {
                    UnitChangeListener.this.owner.descriptionView.setText(unitStatus.unit);
                }
                ((RelativeLayout) UnitChangeListener.this.owner.window).setVisibility(View.VISIBLE);
                context = ((UnitChangeListener) UnitChangeListener.this).owner.getHost().getHostContext();
                ((UnitChangeListener) UnitChangeListener.this).owner.valueView.setText(context.getString(2131952701));
                ((UnitChangeListener) UnitChangeListener.this).owner.unitView.setText(((UnitChangeListener) UnitChangeListener.this).owner.deviceParamHandler.getRelativeTimeText(((UnitChangeListener) UnitChangeListener.this).owner.getHost().getHostContext()));
        }
    }
}
