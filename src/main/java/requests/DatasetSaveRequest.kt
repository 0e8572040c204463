package requests

/**
 * The values of a vitals dataset to be saved, as the dataset screen collects them.
 */
class DatasetSaveRequest(val kind: Int) {
    var items: ArrayList<*>? = null
    var actualId: String? = null
    var standardId: String? = null
    var userId: String? = null
    var clientIdentifier: String? = null
    var unsupportedTypes: String = "none"
}
