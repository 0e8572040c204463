/*
 * Wraps the list fragment; DatasetListFragment sets an instance as its row adapter's listener.
 */
package app.vitalsigns.dataset;

public final class DatasetListCallback
{
	public final DatasetListFragment fragment;

	public DatasetListCallback(DatasetListFragment fragment)
	{
		this.fragment = fragment;
	}
}
