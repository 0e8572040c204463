/*
 * Accepts a field only when it holds non-empty text, and always reports itself as required.
 */
package ui.validation;

import android.widget.TextView;

public final class RequiredValidator extends BaseValidator
{
	public RequiredValidator(final TextView view, final String label)
	{
		super(view, label);
	}
	
	@Override
	public final boolean validate()
	{
		final String sText = getValue();
		return (sText != null && !sText.isEmpty());
	}
	
	@Override
	public final boolean isRequired()
	{
		return true;
	}
}
