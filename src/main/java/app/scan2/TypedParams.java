/*
 * A type name with a raw parameter list.
 */
package app.scan2;

import java.util.ArrayList;

public final class TypedParams implements Cloneable {
	
	public String typeName;
	public ArrayList params;

	/**
	 * Copies params into a new ArrayList, so later adds or removes do not reach the original; each
	 * element is cast to String, and null params throws.
	 */
	@Override
	public TypedParams clone() {
		ArrayList copy = new ArrayList();
		for (String clone : (ArrayList<String>) params) {
			copy.add(clone);
		}
		String typeString = this.typeName;

		TypedParams copyInstance = new TypedParams();
		copyInstance.typeName = typeString;
		copyInstance.params = copy;

		return copyInstance;
	}

	@Override
	public String toString() {
		return String.format("type: %s, params: %s", typeName, params);
	}

}
