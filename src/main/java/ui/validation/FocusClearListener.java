/*
 * Clears the validator's errorPopupShown whenever its view gains focus, so the next keyboard
 * opening is treated as a new transition.
 */
package ui.validation;

import android.view.View;

public final class FocusClearListener implements View.OnFocusChangeListener
{
	public final BaseValidator validator;
	
	public FocusClearListener(final BaseValidator validator)
	{
		this.validator = validator;
	}
	
	@Override
	public final void onFocusChange(final View view, final boolean hasFocus)
	{
		if (hasFocus)
		{
			validator.errorPopupShown = false;
		}
	}
}
