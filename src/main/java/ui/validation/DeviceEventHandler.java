package ui.validation;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.content.model.Measurement;
import app.dgm.util.DgmDispatcher;
import app.unit.timer.UnitListener;
import app.unit.timer.UnitStatus;
import app.unit.timer.UnitTimerController;

/**
 * Silences the range check while the alternative unit differs from the measurement's unit. Sync or
 * reset lifts it.
 */
public final class DeviceEventHandler implements UnitListener
{
	public final DgmDispatcher dispatcher;
	public final RangeValidator validator;
	public final Measurement measurement;
	
	public DeviceEventHandler(final DgmDispatcher dispatcher, final RangeValidator validator, final Measurement measurement)
	{
		this.dispatcher = dispatcher;
		this.validator = validator;
		this.measurement = measurement;
	}
	
	@Override
	public final void onAltUnitSelected(final UnitStatus status)
	{
		/*Checks whether or not the alternative device is the same unit as the
		 measurement unit and silences the form validation when it is not*/
		
		ViewUtils.logVerbose("attachToDeviceEvents::onUnitChanged: deviceParam=", status, "a");
		
		// dispatcher.second must be a UnitTimerController, or the cast throws.
		final boolean isWrong = !((UnitTimerController) dispatcher.second).isSameUnitOf(measurement);
		// A silenced validator is skipped by its group and notifies nobody, though it is still
		// validated.
		validator.silenced = isWrong;
	}
	
	@Override
	public final void onUnitUpdated(final UnitStatus status) { }
	
	@Override
	public final void onUnitSynced(final UnitStatus status)
	{
		ViewUtils.logVerbose("attachToDeviceEvents::onUnitSame: deviceParam=", status, "a");
		
		// Sync clears silencing unconditionally, whatever unit is selected.
		validator.silenced = false;
	}
	
	@Override
	public final void onUnitReset(final UnitStatus status)
	{
		Logger2.verbose("a", "attachToDeviceEvents::onUnitDefault");
		
		// Reset also clears silencing unconditionally.
		validator.silenced = false;
	}
}
