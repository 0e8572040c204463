/*
 * Deferred refresh posted by GlobalLayoutHandler: it invalidates the target validator's view and
 * requests a new layout.
 */
package ui.validation;

public final class InvalidateRunnable implements Runnable
{
	public final int kind;
	public final GlobalLayoutHandler owner;
	
	public InvalidateRunnable(final GlobalLayoutHandler owner, final int kind)
	{
		this.kind = kind;
		this.owner = owner;
	}
	
	/** Refreshes the validation control */
	@Override
	public final void run()
	{
		switch (kind)
		{
			case 0:
				// Either kind does the same refresh, and any exception, such as a target that is
				// not a BaseValidator, is ignored.
				try
				{
					((BaseValidator) owner.target).view.invalidate();
					((BaseValidator) owner.target).view.requestLayout();
				}
				catch (final Exception e) { }
				break;
			
			default:
				try
				{
					((BaseValidator) owner.target).view.invalidate();
					((BaseValidator) owner.target).view.requestLayout();
				}
				catch (final Exception e) { }
				break;
		}
	}
}
