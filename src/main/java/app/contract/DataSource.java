/*
 * Joins TypeCheckItem and ItemCollection and adds a getter returning a TypeArgument.
 */
package app.contract;

import app.collections2.ItemCollection;
import app.types.TypeArgument;
import app.types.TypeCheckItem;

public interface DataSource extends TypeCheckItem, ItemCollection {
	public TypeArgument getSource();
}
