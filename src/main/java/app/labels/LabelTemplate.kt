package app.labels

/**
 * One line of a label format: a String.format pattern with one %s for each token.
 */
class LabelTemplate {
    var pattern: String = ""
    val tokens: ArrayList<LabelToken> = ArrayList()
}
