/*
 * Validates a TextView's text as it is typed and reports each outcome to registered listeners,
 * calling onValid or onInvalid with this validator. init attaches this object as the text watcher,
 * a FocusClearListener and a kind-0 GlobalLayoutHandler. Each text change sets edited, then
 * afterTextChanged runs the subclass's validate() and notifies listeners. A grouped validator
 * skips that step so a parent can validate it together with others. A silenced validator still
 * validates but notifies no one.
 */
package ui.validation;

import app.archive.Logger2;
import app.collections.ViewUtils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public abstract class BaseValidator implements TextWatcher
{
	public TextView view;
	public String label;
	public boolean grouped;
	public boolean silenced;
	public boolean edited;
	public ArrayList listeners;
	public boolean errorPopupShown;
	
	/**
	 * Leaves view and listeners unset, so a subclass must assign listeners before addListener or
	 * notifyListeners is called.
	 */
	public BaseValidator() { }
	
	public BaseValidator(final TextView view, final String name)
	{
		this.grouped = false;
		this.silenced = false;
		this.edited = false;
		this.listeners = new ArrayList<ValidationListener>();
		this.errorPopupShown = false;
		
		// init runs after the flags are reset, so the edited = true it sets for prefilled text is
		// not overwritten.
		init(view, name);
	}

	public final void addListener(final ValidationListener listener)
	{
		if (listener != null)
			listeners.add(listener);
	}
	
	@Override
	public void afterTextChanged(final Editable editable)
	{
		// CombinedValidator.addChild sets grouped, and the parent's own text change then notifies
		// for the whole group.
		if (!grouped)
		{
			notifyListeners();
		}
	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

	public abstract boolean validate();

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count)
	{
		// Once set, edited is not cleared here, and CombinedValidator checks only children that
		// have been edited.
		edited = true;
	}

	public String getDisplayText()
	{
		return this.label;
	}
	
	public abstract boolean isRequired();
	
	public final void init(final TextView view, final String label)
	{
		this.view = view;
		this.label = label;

		// Text watcher
		this.view.addTextChangedListener(this);
		this.view.setOnFocusChangeListener(new FocusClearListener(this));
		this.view.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutHandler(0, this));

		// Text already present counts as edited, so a parent validator checks it straight away.
		if (!getValue().isEmpty())
			edited = true;
	}
	
	public final String getValue()
	{
		String val = "";
		try
		{
			// If reading the text fails, for example because view is null, the value falls back to
			// "".
			val = this.view.getText().toString();
		}
		catch (final Exception e)
		{
			ViewUtils.logError("getValue: ERR! ", e.getMessage(), "h");
		}
		
		return val;
	}
	
	public final void notifyListeners()
	{
		// validate() runs even when silenced, so state a subclass updates there, such as
		// CombinedValidator's message, stays current.
		final boolean isValid = validate();
		if (!silenced)
		{
			Logger2.verbose("h", String.format(Locale.getDefault(), "notify: valid=%s, %d listeners {%s}", isValid, listeners.size(), this.listeners));
			for (final Object listener2 : listeners)
			{
				final ValidationListener listener = (ValidationListener) listener2;
				if (listener != null)
				{
					if (isValid)
						listener.onValid();
					else
						listener.onInvalid(this);
				}
			}
		}
	}
}
