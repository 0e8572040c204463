package app.labels

/**
 * One placeholder of a label line: the value's source and type, an optional date format, and a
 * colour that is either a hex code or the key of a value that holds the colour.
 */
class LabelToken {
    var source: String = ""
    var type: String = ""
    var format: String? = null
    var color: String? = null
    var hexColor: Boolean = false
}
