package app.notification3;

import app.barcode.PreallocatedFormatFailure;
import app.barcode.PreallocatedNotFoundFailure;
import app.common.Bed;
import app.geometry2.Owner;

public abstract class BaseModule {
	public Object owner;
	public Object module;
	
	/**
	 * Stores the owner and wraps the same owner in a new Bed, which is kept as module.
	 */
	public BaseModule(Owner owner) {
		this.owner = owner;
		Bed handler = new Bed(19);
		handler.first = owner;
		this.module = handler;
	}
	
	public abstract String getTag() throws PreallocatedFormatFailure, PreallocatedNotFoundFailure;

	/**
	 * Leaves owner and module null; SwipeNotifier assigns both later in init.
	 */
	public BaseModule() {}
}
