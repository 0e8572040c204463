/*
 * Relays status callbacks from a DeviceTextRow's timer controller back to that row, logging each
 * one and refreshing the shown value and relative time text. A sync shows an empty value, an
 * update passes null, an alternative unit applies the new unit when one is present and shows the
 * no-record text, and a reset restores the row's unit and values.
 */
package app.ui.rows;

import com.dorsaza.app.digistatmobile.R;

import static app.archive.Logger2.debug;

import android.content.Context;

import app.collections.ViewUtils;
import app.unit.timer.UnitListener;
import app.unit.timer.UnitStatus;

final class UnitChangeListener implements UnitListener {
	private final DeviceTextRow owner;

	UnitChangeListener( final DeviceTextRow o) {
		owner = o;
	}

	@Override
	public void onUnitSynced( final UnitStatus status) {
		ViewUtils.logUnit( "onUnitSame: device param=", status, "m");
		owner.showValues( "", owner.deviceParamHandler.getRelativeTimeText( owner.getItem().getHostContext()));
	}

	@Override
	public void onUnitUpdated( final UnitStatus status) {
		ViewUtils.logUnit("onDataGetOld: ", status, "m");
		owner.showValues( null, owner.deviceParamHandler.getRelativeTimeText( owner.getItem().getHostContext()));
	}

	@Override
	public void onAltUnitSelected( final UnitStatus status) {
		debug("m", "onUnitChanged: device param=" + status);
		if( status.hasUnit()) {
			owner.setUnit( status.unit);
		}

		final Context context = owner.getItem().getHostContext();
		final String xValue = context.getString( R.string.no_record);
		owner.showValues( xValue, owner.deviceParamHandler.getRelativeTimeText( context));
	}

	@Override
	public void onUnitReset( final UnitStatus status) {
		ViewUtils.logUnit("onUnitDefault: ", status, "m");
		owner.updateUnit();
		owner.resetValues();
	}
}
