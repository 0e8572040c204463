package app.flow.core

import kotlinx.coroutines.DisposableHandle

public class SlotHandle(
    private val buffer: SlotBuffer,
    private val index: Long,
    private val value: Any?,
    private val waiter: Waiter
) : DisposableHandle {

    override fun dispose() {
        synchronized(buffer) {
            // If already invoked or not in list anymore then do nothing
            if (index < buffer.headIndex()) return
            val slots = buffer.slots!!
            // The index is masked with size - 1. A different handle in this slot means this one
            // was already replaced, so nothing is cleared.
            if (slots[index.toInt() and (slots.size - 1)] !== this) return
            slots.setSlot(index, EMPTY) // make it disposed
            buffer.trimHead()
        }
    }
}
