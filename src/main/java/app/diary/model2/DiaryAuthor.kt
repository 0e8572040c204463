package app.diary.model2

/**
 * Unique info 'author' of a note.
 */
class DiaryAuthor(
    val id: String,
    val abbrev: String,
    val firstName: String, // First name
    val lastName: String): Cloneable { // Last name

    private val className = DiaryAuthor::class.java.simpleName

    // UNSET value
    companion object {
        const val UNSET = 0
    }

    /**
     * Shallow copy. The copy shares the same string fields.
     */
    public override fun clone(): Any = super.clone()

    /**
     * Equality is by id only. Anything that is not a DiaryAuthor, including null, is not equal.
     */
    override fun equals(other: Any?): Boolean {
        return this.id == (other as? DiaryAuthor ?: return false).id
    }

    override fun hashCode(): Int {
        var result = 31
        result = 89 * result + id.hashCode()
        return result
    }

    override fun toString(): String {
        return String.format("%s {id: %s, abbrev: %s, firstName: %s, lastName: %s}",
        className, this.id, this. abbrev, this. firstName, this. lastName)
    }
}
