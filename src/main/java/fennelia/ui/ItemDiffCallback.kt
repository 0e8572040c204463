/*
 * Tells ListAdapter whether two Device snapshots are the same row and whether that row must be
 * bound again. Row identity is plain equality, while equal contents need equal observation counts,
 * the same alert-level answer, matching results from getStatusStr and, when a second observation
 * exists, the same code and value at index 1.
 */
package fennelia.ui

import androidx.recyclerview.widget.DiffUtil
import app.archive.Logger2
import device.Device
import app.state.RunState

class ItemDiffCallback : DiffUtil.ItemCallback<Device>() {
    /**
     * Two devices represent the same item when they are equal.
     */
    override fun areItemsTheSame(oldItem: Device, newItem: Device): Boolean {
        return oldItem.equals(newItem)
    }

    /**
     * Compares the parameter counts, the alarm flags, the status and the second status parameter.
     */
    override fun areContentsTheSame(oldItem: Device, newItem: Device): Boolean {
        val oldParams = oldItem.observations
        val newParams = newItem.observations

        if (oldParams.size == newParams.size &&
            oldItem.status.isAlertLevel() == newItem.status.isAlertLevel()
        ) {
            val RUN_STATUS = 1
            val oldStatus = getStatusStr()
            val newStatus = getStatusStr()

            // Index 1 is read only when the lists hold more than one entry; the sizes already
            // match, so with sizes 1 and 1 the size test alone passes and neither list is indexed.
            if (oldStatus == newStatus &&
                (oldParams.size <= RUN_STATUS || (oldParams.get(RUN_STATUS).code == newParams
                    .get(RUN_STATUS).code &&
                        oldParams.get(RUN_STATUS).value == newParams.get(RUN_STATUS).value))
            ) {
                return true
            }
        }
        return false
    }

    companion object {
        private fun getStatusStr(): RunState? {
            Logger2.warn("e", "getStatusStr: WARN: invalid status string!")
            return RunState.fromName("")
        }
    }
}
