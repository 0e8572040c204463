/*
 * Inserts one batch of history: for each index from startIndex up to but not including endIndex,
 * the label and duration go to position 0 of the recent lists and all three adapters are notified.
 * The batch ends up reversed, so indices 10 to 12 leave 12 first; clearing isLoaded at the end
 * lets the scroll listener post the next batch.
 */
package app.vitalsigns.dataset;

import app.content.model.ItemGroup;
import app.content.model.ItemPair;

public final class DatasetInsertTask implements Runnable
{
	public final DatasetScrollListener listener;
	public final int startIndex;
	public final int endIndex;

	public DatasetInsertTask(DatasetScrollListener listener, int startIndex, int endIndex)
	{
		this.listener = listener;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	@Override
	public final void run()
	{
		VitalsHistoryFragment fragment;
		int index = startIndex;
		while(index<endIndex)
		{
			fragment = listener.owner;
			fragment.recentLabels.add(0, (ItemGroup) fragment.labels.get(index));
			fragment.recentItems.add(0, (ItemPair) fragment.history.durations.get(index));
			fragment.adapterThree.notifyItemInserted(0);
			fragment.adapterOne.notifyItemInserted(0);
			fragment.adapterTwo.notifyItemInserted(0);
			index++;
		}
		fragment = listener.owner;
		fragment.isLoaded = false;
	}
}
