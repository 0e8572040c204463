/*
 * Aggregates child validators into one result. validate() checks each child that is neither
 * silenced nor unedited, and fails if any of them fails. It records the display text of the last
 * failing child as message and sets requiredError if any failing child is required.
 */
package ui.validation;

import android.text.Editable;
import android.widget.TextView;

import java.util.ArrayList;

public final class CombinedValidator extends BaseValidator
{
	public final ArrayList<BaseValidator> children;
	public boolean requiredError;
	public String message;
	
	public CombinedValidator(final TextView view)
	{
		super(view, "");
		
		this.children = new ArrayList<>();
		this.requiredError = false;
	}
	
	@Override
	public final void afterTextChanged(final Editable editable)
	{
		// Notifies regardless of grouped, unlike the base version.
		notifyListeners();
	}
	
	@Override
	public final boolean validate()
	{
		requiredError = false;
		message = "";
		
		boolean isValid = true;
		for (final BaseValidator validator : children)
		{
			if (!validator.silenced && validator.edited)
			{
				if (!validator.validate())
				{
					// Later failures overwrite earlier ones: if children A and B both fail,
					// message holds B's text.
					message = validator.getDisplayText();
					isValid = false;
					
					if (validator.isRequired())
						requiredError = true;
				}
			}
		}
		
		return isValid;
	}
	
	@Override
	public final String getDisplayText()
	{
		// The constructor passes an empty label, so by default only message is shown.
		return (label == null || label.isEmpty()) ? message : label + " " + message;
	}
	
	@Override
	public final boolean isRequired()
	{
		return requiredError;
	}
	
	public final void addChild(final BaseValidator validator)
	{
		if (validator != null)
		{
			validator.grouped = true;
			children.add(validator);
		}
	}
}
