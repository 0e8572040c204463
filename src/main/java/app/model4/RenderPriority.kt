package app.model4

/**
 * Priority picked for storing a dataset's pictures: DEFAULT keeps the work on the calling thread.
 */
enum class RenderPriority {
    DEFAULT, LOW, MEDIUM, HIGH;

    companion object {
        const val TAG = "RenderPriority"
    }
}
