package app.labels

/**
 * The display format of one device value: its id, its label and the lines that show it.
 */
class LabelEntry(val id: String, val label: String) {
    val templates: ArrayList<LabelTemplate> = ArrayList()
}
