/*
 * A command response holding an untyped item list that starts empty; getItems returns that same
 * list, not a copy.
 */
package pelletix;

import java.util.ArrayList;
import xml.CommandResponse;

public final class PatientRefBuffer extends CommandResponse {
	public final ArrayList items;

	public PatientRefBuffer() {
		this.items = new ArrayList();
	}

    public ArrayList getItems() {
		return this.items;
	}
}
