package table

/**
 * One column of a table rule: the score it gives and its colour as a "#RRGGBB" string.
 */
class Column(val colIndex: Int, val scoreValue: Int, val color: String)
