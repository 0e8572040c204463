/*
 * Empty text always passes. Otherwise the text must parse as a Double within the inclusive bounds
 * min and max, and a null bound leaves that side open.
 */
package ui.validation;

import android.widget.TextView;

import java.util.ArrayList;

/** Validator for a value that must be within a given range */
public final class RangeValidator extends BaseValidator
{
	public Double min;
	public Double max;
	
	/**
	 * Does not call init, so view stays null; getValue then returns "" and validate passes.
	 */
	public RangeValidator()
	{
		this.grouped = false;
		this.silenced = false;
		this.edited = false;
		listeners = new ArrayList<ValidationListener>();
		this.errorPopupShown = false;
	}

	@Override
	public final boolean validate()
	{
		final String sVal = getValue();
		if (!sVal.isEmpty())
		{
			Double dVal = null;
			try
			{
				dVal = Double.valueOf(sVal);
				if (dVal != null)
				{
					// Example with min 0 and max 10: "10" passes, "10.5" fails, and "abc" throws
					// NumberFormatException and fails.
					if ((min == null || dVal.compareTo(min) >= 0) && (max == null || dVal.compareTo(max) <= 0))
					{
						// within range
					}
					else
						return false;
				}
				else
					return false;
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}
		
		return true;
	}

	@Override
	public final boolean isRequired()
	{
		return true;
	}
	
	public RangeValidator(final TextView view, final String label)
	{
		super(view, label);
	}
}
