/*
 * Keeps three horizontal lists in step and loads more history when scrolling toward the start. Any
 * horizontal scroll of one list is replayed on the other two. A leftward scroll near the first
 * items posts a DatasetInsertTask, guarded by isLoaded until that task clears it.
 */
package app.vitalsigns.dataset;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class DatasetScrollListener extends RecyclerView.OnScrollListener
{
	public final VitalsHistoryFragment owner;

	public DatasetScrollListener(VitalsHistoryFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onScrolled(RecyclerView recyclerView, int dx, int dy)
	{
		VitalsHistoryFragment fragment = owner;
		if(dx<0)
		{
			recyclerView.getLayoutManager().getChildCount();
			int totalVisibleItems = recyclerView.getLayoutManager().getItemCount();
			int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
			// Loading starts when the first visible position is 3 or less; isLoaded is set before
			// posting so later scroll events add nothing until the task finishes.
			if(firstVisibleItem<=3 && !fragment.isLoaded)
			{
				fragment.isLoaded = true;
				// The batch starts at the first label not shown yet and ends before end. With 10
				// items and 20 labels, start is 10 and end is 15. With 12 labels, end is capped at 12.
				int start = totalVisibleItems;
				int end = totalVisibleItems+5;
				if(end> fragment.labels.size())
					end = fragment.labels.size();
				if(start<0)
					start= 0;
				final int finalEnd = end;
				final int finalStart = start;
				// Posting defers the inserts until after the current scroll callback, on the UI
				// thread.
				fragment.recyclerTwo.post(new DatasetInsertTask(this, finalStart, finalEnd));
			}
		}
		if(dx != 0)
		{
			if(recyclerView == fragment.recyclerTwo)
			{
				// Each listener is removed before scrollBy and added back after, so the replayed
				// scroll does not run this listener on that list and bounce back to the source.
				fragment.recyclerOne.removeOnScrollListener(this);
				fragment.recyclerOne.scrollBy(dx, 0);
				fragment.recyclerOne.addOnScrollListener(this);
				fragment.recyclerThree.removeOnScrollListener(this);
				fragment.recyclerThree.scrollBy(dx, 0);
				fragment.recyclerThree.addOnScrollListener(this);
			}
			else if(recyclerView == fragment.recyclerOne)
			{
				fragment.recyclerTwo.removeOnScrollListener(this);
				fragment.recyclerTwo.scrollBy(dx, 0);
				fragment.recyclerTwo.addOnScrollListener(this);
				fragment.recyclerThree.removeOnScrollListener(this);
				fragment.recyclerThree.scrollBy(dx, 0);
				fragment.recyclerThree.addOnScrollListener(this);
			}
			else if(recyclerView == fragment.recyclerThree)
			{
				fragment.recyclerTwo.removeOnScrollListener(this);
				fragment.recyclerTwo.scrollBy(dx, 0);
				fragment.recyclerTwo.addOnScrollListener(this);
				fragment.recyclerOne.removeOnScrollListener(this);
				fragment.recyclerOne.scrollBy(dx, 0);
				fragment.recyclerOne.addOnScrollListener(this);
			}
		}
	}
}
