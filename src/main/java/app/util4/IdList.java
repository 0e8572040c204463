/*
 * Wraps a copy of an id list with an index; equals and hashCode use only the list contents, so
 * lists differing just in index are equal.
 */
package app.util4;

import java.util.ArrayList;

public final class IdList {
	public final ArrayList items;
	public final int index;
	
	public IdList(ArrayList items, int bedId) {
		this.items = new ArrayList(items);
		this.index = bedId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof IdList) {
			IdList other = (IdList) obj;
			return this.items.equals(other.items);
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// XOR with a fixed constant keeps the hash tied to the contents only, matching equals.
		return this.items.hashCode() ^ Boolean.FALSE.hashCode();
	}
	
	@Override
	public String toString() {
		return "{ " + this.items + " }";
	}
}
