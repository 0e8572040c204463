package app.diary.model2

/**
 * Whether a standard phrase belongs to a note category or to a subject.
 */
enum class PhraseType {
    UNKNOW,
    CATEGORY,
    SUBJECT
}
