/*
 * Holds a table-type rule as score columns and parameter rows whose cells carry min and max
 * bounds. It checks that each named row's bounds never decrease from column to column, and it
 * serializes the table to XML. isKnownType writes each named row's highlight as it checks, either
 * marking the first offending bound or clearing the marks. toXml leaves out rows with no name,
 * label or unit and cells with neither bound. contentEquals compares tables through that XML, so
 * whatever toXml leaves out does not affect equality. copy builds fresh rows, cells and columns.
 */
package app.cdss.model

import numbers.parseDouble
import table.Cell
import table.CellMark
import table.Column
import table.RowHighlight
import table.TableRow

class TableParameter : Rule() {

    val tag: String = TableParameter::class.java.simpleName

    /**
     * Reported by getType and compared by identity in contentEquals; copy always sets TABLE rather
     * than copying this value.
     */
    var type3 = FormulaKind.TABLE

    val columns: ArrayList<Column> = arrayListOf()

    val rows: ArrayList<TableRow> = arrayListOf()

    override fun copy(): Rule {

        val tableParameter = TableParameter()
        tableParameter.name = this.name
        tableParameter.patientId = this.patientId
        tableParameter.ruleId = this.ruleId
        tableParameter.type3 = FormulaKind.TABLE

        // Rows and cells are rebuilt from their constructor fields, so the copy shares no row or
        // cell objects with this rule; no highlight is copied across.
        for (row in this.rows) {
            val newRow = TableRow(row.paramName, row.paramLabel, row.unitName, row.decimals)
            for (cell in row.cells) {
                val newCell = Cell(
                        cell.colIndex,
                        cell.min,
                        cell.max,
                        cell.isStart,
                        cell.isEditable
                )
                newRow.cells.add(newCell)
            }
            tableParameter.rows.add(newRow)
        }

        for (column in this.columns) {
            tableParameter.columns.add(Column(column.colIndex, column.scoreValue, column.color))
        }

        return tableParameter
    }

    /**
     * Always empty: table faults are reported through the row highlights written by isKnownType,
     * not here.
     */
    override fun getValidationMessages(): ArrayList<ValidationMessage> {
        return ArrayList()
    }

    override fun getType(): FormulaKind {
        return this.type3
    }

    override fun contentEquals(obj: Any?): Boolean {

        if (obj == null) {
            return false
        }

        if (!super.contentEquals(obj)) {
            return false
        }

        // Comparing XML makes a comma and a dot decimal separator equal, so "1,5" matches "1.5".
        // It also ignores highlights and the rows and cells that toXml skips.
        return obj is TableParameter && this.type3 === obj.type3 && this.toXml() == obj.toXml()
    }

    override fun isKnownType(): Boolean {

        if (!super.isKnownType()) {
            return false
        }

        if (this.rows.isEmpty()) {
            return true
        }

        // Every row is checked, so each one gets its highlight updated; rows without names count as valid
        val results = BooleanArray(this.rows.size) { true }
        var index = 0
        while (index < this.rows.size) {
            val row = this.rows[index]

            // A row with no name, label or unit is not checked and keeps its old highlight; its
            // result stays true.
            if (row.paramName.isNotEmpty() || row.paramLabel.isNotEmpty() || row.unitName.isNotEmpty()) {

                results[index] = run check@{

                    // Without a start cell the base column is 0. The scan below runs from the
                    // smallest to the largest of the base column and every cell's colIndex, so the
                    // base column always lies inside it.
                    val baseColumn = row.startCell()?.colIndex ?: 0
                    val marks = row.cells.filter { markCell ->
                        return@filter markCell.isStart
                    }

                    val markCount = marks.size

                    var underBaseMinColumn = baseColumn
                    var maxColumn = baseColumn

                    row.cells.forEach { item ->
                        if (item.colIndex < underBaseMinColumn) {
                            underBaseMinColumn = item.colIndex
                        }

                        if (item.colIndex > maxColumn) {
                            maxColumn = item.colIndex
                        }
                    }

                    if (underBaseMinColumn <= maxColumn) {

                        // Bounds must not decrease from column to column
                        var cellValue: Double? = null
                        // Bounds are read in column order, each cell's min before its max, and
                        // cellValue carries the last one read. Every bound must therefore be at
                        // least the one before it, across cells as well as within one. Columns
                        // with no cell are skipped. Nothing here catches a failure from
                        // parseDouble, so any such failure leaves isKnownType.
                        for (i in underBaseMinColumn..maxColumn) {

                            val rowCell = row.cellAt(i) ?: continue

                            // An empty min is allowed only in the first scanned column and an
                            // empty max only in the last, which leaves the table open at both
                            // ends. Anywhere else the empty bound is marked and the row fails.
                            if (rowCell.min.isEmpty()) {

                                // CellMark's two flags pick the min bound in these branches and
                                // the max bound in the max branches below.
                                if (rowCell.colIndex == baseColumn && rowCell.colIndex != underBaseMinColumn && markCount == 1) {
                                    row.highlight = RowHighlight(arrayListOf(CellMark(rowCell.colIndex, true, false)), false)
                                    return@check false
                                }

                                if (rowCell.colIndex != underBaseMinColumn) {
                                    row.highlight = RowHighlight(arrayListOf(CellMark(rowCell.colIndex, true, false)), false)
                                    return@check false
                                }
                            } else {
                                if (cellValue == null) {
                                    cellValue = rowCell.min.parseDouble()
                                } else {
                                    // Example: col 0 max 10 then col 1 min 5 reads 10 and then 5;
                                    // 10 > 5 marks the min of col 1 and the row fails. With col 1
                                    // min 10 and max 20 and col 2 min 20, every step holds.
                                    if (cellValue!! > rowCell.min.parseDouble()) {
                                        row.highlight = RowHighlight(arrayListOf(CellMark(rowCell.colIndex, true, false)), false)
                                        return@check false
                                    }
                                    cellValue = rowCell.min.parseDouble()
                                }
                            }

                            if (rowCell.max.isEmpty()) {
                                if (rowCell.colIndex == baseColumn && rowCell.colIndex != maxColumn && markCount == 1) {
                                    row.highlight = RowHighlight(arrayListOf(CellMark(rowCell.colIndex, false, true)), false)
                                    return@check false
                                }

                                if (rowCell.colIndex != maxColumn) {
                                    row.highlight = RowHighlight(arrayListOf(CellMark(rowCell.colIndex, false, true)), false)
                                    return@check false
                                }
                            } else {
                                if (cellValue == null) {
                                    cellValue = rowCell.max.parseDouble()
                                } else {
                                    if (cellValue!! > rowCell.max.parseDouble()) {
                                        row.highlight = RowHighlight(arrayListOf(CellMark(rowCell.colIndex, false, true)), false)
                                        return@check false
                                    }
                                    cellValue = rowCell.max.parseDouble()
                                }
                            }
                        }
                    }

                    // Reached only when no bound failed: the marks are cleared and the row counts
                    // as valid.
                    row.highlight = RowHighlight(arrayListOf(), true)
                    true
                }
            }
            index++
        }

        // The non-empty check above gives reduce an element; the result is true only when every
        // row's result is true.
        return results.reduce { acc, valid -> acc && valid }
    }

    /**
     * Throws IndexOutOfBoundsException when there are no rows.
     */
    fun lastRow(): TableRow {
        return this.rows[this.rows.size - 1]
    }

    /**
     * Columns and rows are written in list order. Rows with no name, label or unit are skipped,
     * and cells with both bounds empty write nothing. Every comma in a bound becomes a dot, the
     * flags are written as 1 or 0, and text goes through escapeXmlAttribute.
     */
    fun toXml(): String {
        val xml = StringBuilder("<CustomData type=\"3\">")
        xml.append("<Table>")
        xml.append("<Columns>")
        for (column in this.columns) {
            xml.append(String.format("<Column colIndex=\"%d\" scoreValue=\"%d\" color=\"%s\" />", column.colIndex, column.scoreValue, escapeXmlAttribute(column.color)))
        }
        xml.append("</Columns>")
        xml.append("<Rows>")
        for (row in this.rows) {

            if (row.paramName.isEmpty() && row.paramLabel.isEmpty() && row.unitName.isEmpty()) {
                continue
            }

            xml.append(String.format("<Row paramName=\"%s\" paramLabel=\"%s\" unitName=\"%s\" dec=\"%d\">", escapeXmlAttribute(row.paramName), escapeXmlAttribute(row.paramLabel), escapeXmlAttribute(row.unitName), row.decimals))
            for (cell in row.cells) {

                var rangeXml = ""

                if (cell.min.isNotEmpty() || cell.max.isNotEmpty()) {

                    val minValue = if (cell.min.contains(",")) cell.min.replace(",", ".") else cell.min
                    val maxValue = if (cell.max.contains(",")) cell.max.replace(",", ".") else cell.max

                    rangeXml = String.format(
                            "<Range colIndex=\"%d\" min=\"%s\" max=\"%s\" isStart=\"%d\" isEditable=\"%d\" />",
                            cell.colIndex,
                            escapeXmlAttribute(minValue),
                            escapeXmlAttribute(maxValue),
                            if (cell.isStart) 1 else 0,
                            if (cell.isEditable) 1 else 0
                    )
                }

                xml.append(rangeXml)
            }
            xml.append("</Row>")
        }
        xml.append("</Rows></Table></CustomData>")

        return xml.toString()
    }

    /**
     * Null gives an empty string. The five XML special characters become entities, so "a<b" is
     * written as a&lt;b and text cannot close the attribute's quotes.
     */
    private fun escapeXmlAttribute(value: String?): String {
        if (value == null) {
            return ""
        }
        val escaped = StringBuilder(value.length)
        for (ch in value) {
            when (ch) {
                '&' -> escaped.append("&amp;")
                '<' -> escaped.append("&lt;")
                '>' -> escaped.append("&gt;")
                '"' -> escaped.append("&quot;")
                '\'' -> escaped.append("&apos;")
                else -> escaped.append(ch)
            }
        }
        return escaped.toString()
    }

    override fun toString(): String {
        // Reports counts only, not contents.
        return String.format("{%s} columns: %d, rows=%d", this.tag, this.columns.size, this.rows.size)
    }
}
