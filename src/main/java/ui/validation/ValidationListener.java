/*
 * Callbacks a validator fires after each validation, passing itself when the result is invalid.
 */
package ui.validation;

public interface ValidationListener
{
	void onValid();
	void onInvalid(BaseValidator validator);
}
