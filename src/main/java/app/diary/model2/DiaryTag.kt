/*
 * Colour tag with an id, sort order, label and colour, compared and hashed by id, label and colour
 * only.
 */
package app.diary.model2

/**
 * Diary tag data.
 *
 * In particular, colour tags.
 */
class DiaryTag(
    val id: Int,
    val sortOrder: Int,
    val label: String,
    val color: String): Cloneable {

    private val logTag = DiaryTag::class.java.simpleName

    public override fun clone(): Any = super.clone()

    override fun equals(other: Any?): Boolean {
        if (other !is DiaryTag) return false
        return this.id == other.id && this.label == other.label && this.color == other.color
    }

    /**
     * Mixes exactly the fields that equals checks, so equal tags get equal hashes; tags that
     * differ only in sortOrder are equal.
     */
    override fun hashCode(): Int {
        var result = 31
        result = 89 * result + id
        result = 89 * result + label.hashCode()
        result = 89 * result + color.hashCode()
        return result
    }

    override fun toString(): String {
        return String.format("%s {id: %s, label: %s, color: %s}",
            this.logTag, this.id, this.label, this.color)
    }
}
