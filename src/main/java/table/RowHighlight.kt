package table

/**
 * The validation marks of one row; a disabled highlight (a passing row) shows none.
 */
class RowHighlight(val marks: ArrayList<CellMark>, val isDisabled: Boolean)
