package app.status

/**
 * The status formats of one device driver, keyed by entry id.
 */
class StatusTemplate {
    val entries: HashMap<String, StatusEntry> = HashMap()
}
