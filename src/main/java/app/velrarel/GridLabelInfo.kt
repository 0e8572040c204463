/*
 * Wraps a required SpecimenDataGroup and copies its id into key, its text into label and its code
 * into description; a null source fails at the id read.
 */
package app.velrarel

import app.diary.model.SpecimenDataGroup

class GridLabelInfo(source: SpecimenDataGroup?) {
    val key: String
    val label: String?
    val description: String?
    override fun toString(): String {
        return String.format("{#%d id: %s, label: %s}", source?.index, source?.id, label)
    }

    val source: SpecimenDataGroup?

    init {
        key = source!!.id
        label = source?.text
        description = source?.code
        this.source = source
    }
}
