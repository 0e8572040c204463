package worker

import session.SessionInfo
import state.DashboardFilterList

/**
 * Brings the tracker's usage and idle times up to date when its [session] changes.
 */
class SessionWorker(
    val tracker: DashboardFilterList,
    val session: SessionInfo,
    val kind: Int,
    val immediate: Boolean
) : Runnable {
    override fun run() {
        tracker.refreshTimestamps()
    }
}
