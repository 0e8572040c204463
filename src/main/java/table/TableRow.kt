package table

/**
 * One parameter row of a table rule, with its range cells and its last validation highlight.
 */
class TableRow(val paramName: String = "", val paramLabel: String = "", val unitName: String = "", val decimals: Int = 0) {

    val cells: ArrayList<Cell> = arrayListOf()

    var highlight: RowHighlight? = null

    /**
     * The cell marked as start, or null when the row has none.
     */
    fun startCell(): Cell? = cells.firstOrNull { it.isStart }

    /**
     * The cell of column index, or null when the row has none there.
     */
    fun cellAt(index: Int): Cell? = cells.firstOrNull { it.colIndex == index }

    /**
     * The lowest column that holds a cell, 0 for a row without cells.
     */
    fun primaryIndex(): Int = cells.minOfOrNull { it.colIndex } ?: 0

    /**
     * The highest column that holds a cell, 0 for a row without cells.
     */
    fun secondaryIndex(): Int = cells.maxOfOrNull { it.colIndex } ?: 0
}
