package table

/**
 * Marks a cell of a row that failed validation: firstSelected for its min bound, secondSelected
 * for its max bound.
 */
class CellMark(val column: Int, val firstSelected: Boolean, val secondSelected: Boolean)
