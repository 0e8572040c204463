/*
 * Search parameters extended with an IdHostView reference, null until set.
 */
package app.xml;

import xml.IdHostView;

public final class PatientSearchDetails extends PatientSearchParams {
    public IdHostView details = null;
}
