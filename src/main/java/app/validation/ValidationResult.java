/*
 * Extends ErrorInfo with an optional ValidationResultDTO, which stays null until assigned, and
 * prints the code, description and that DTO.
 */
package app.validation;

import app.error.ErrorInfo;

import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.ValidationResultDTO;

import java.util.Locale;

public final class ValidationResult extends ErrorInfo
{
    public ValidationResult(final String desc, final int code) {
        super(desc, code);
    }

    public ValidationResultDTO validation = null;

//----------------------------------------------------------------------------------------------------------------------
    @Override
    public String toString()
    {
        final Locale L = Locale.getDefault();

        // Formats with the default locale, so the %d code follows that locale's digits; a null
        // validation prints as null.
        return String.format(L, "{code: %d, desc: %s, validation: %s}", code, desc, validation);
    }
}
