/*
 * A command response holding an untyped item list that starts empty; getItems returns that same
 * list, not a copy.
 */
package pelletix;

import java.util.ArrayList;
import xml.CommandResponse;

public final class PatientRefList extends CommandResponse {
	public final ArrayList items;

	public PatientRefList() {
		this.items = new ArrayList();
	}

    public ArrayList getItems() {
		return this.items;
	}
}
