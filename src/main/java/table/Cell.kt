package table

/**
 * One range cell of a table rule row: the bounds of column colIndex, kept as typed text.
 */
class Cell(val colIndex: Int, var min: String, var max: String, val isStart: Boolean, val isEditable: Boolean)
