package app.fennelia.ui;

/**
 * Mode 0 clears the event list and refetches from page 0 only when thirdTab is selected. Any other
 * mode refreshes the device list.
 */
public final class BedRefreshTask implements Runnable{

    public final int mode;
    public final DeviceListFragment owner;

    public BedRefreshTask(DeviceListFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        BedRefreshTask task = this;
        DeviceListFragment owner = task.owner;
        switch (mode) {
            case 0:
                if (owner.thirdTab.isSelected()) {
                    // clear the event list
                    owner.eventList.clear();
                    owner.eventAdapter.notifyDataSetChanged();

                    // refresh the events if the tab is selected
                    owner.eventPage = 0;
                    owner.fetchEventsPage(owner.eventPage);
                }
                break;
            default:
                owner.updateDevicesList();
                break;
        }

    }
}
