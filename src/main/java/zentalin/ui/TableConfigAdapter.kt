/*
 * Shows a TableParameter as an editable grid. The first position is a header listing each column's
 * score value. Every other row gets a title, per-column min and max text fields, and a strip of
 * option frames. Rows flow from config.rows into items, and getItemViewType splits header from
 * input rows by whether a row has content. onCreateViewHolder turns that type into a SimpleHolder
 * or an InputHolder, both from one shared layout. Binding an input row sets number-only rules on
 * all twelve fields, fills them column by column from the row's cells, enables them relative to
 * the row's start cell and marks option frames from the row's highlight.
 */
package zentalin.ui

import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.cdss.model.TableParameter
import recycler.BaseRecyclerAdapter
import app.reflect.model.BitmapSaver
import app.ui.filters.DecimalInputFilter
import table.TableRow
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.regex.Pattern

class TableConfigAdapter(tableConfigItem: TableParameter) : BaseRecyclerAdapter(), TableAdapterContract {
    val tag = TableConfigAdapter::class.java.simpleName

    /**
     * Read once from the default locale when the adapter is built. The key listener accepts only
     * this separator, while the filter pattern accepts both a dot and a comma.
     */
    var decimalSeparator = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator()

    /**
     * Starts as an empty placeholder that init replaces with the constructor argument; all column
     * data during binding is read from it.
     */
    var config : TableParameter = TableParameter()

    val items: ArrayList<TableRow>

    /**
     * Set from outside after construction. It must be set before any row with cells is bound,
     * because value formatting dereferences it with !!, and without it no cell is editable.
     */
    var activity: CCActivity? = null


    init {
        this.config = tableConfigItem

        // A copy of the rows, so inserting the extra row at position 0 leaves tableConfigItem.rows
        // untouched; every position from then on is one more than the row's index in the config.
        this.items = ArrayList(tableConfigItem.rows)

        // add dummy table title config item
        items.add(0, TableRow())
    }


    override fun getItemViewType(position: Int): Int {
        // Default 1 means an input row; onCreateViewHolder turns any type other than 0 into an
        // InputHolder.
        var ret = 1

        val row = items.get(position)

        // A row has content if any of label, name, unit or cells is non-empty. Only a row with all
        // four empty gets type 0 and binds as a header, at whatever position it sits.
        val hasContent = !row.paramLabel.isEmpty() || !row.paramName.isEmpty() || !row.unitName.isEmpty() || !row.cells.isEmpty()

        if (!hasContent) {
            ret = 0
        }

        return ret
    }


    override fun getItemCount(): Int {
        val ret = items.size

        val msg = String.format("getItemCount: ret: %d", ret)
        Logger2.verbose(tag, msg)

        return ret
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {


        val row = items.get(position)

        val msg = String.format("onBindViewHolder: position: %d, holder: %s, item: %s", position, holder.javaClass.simpleName, row)
        Logger2.verbose(tag, msg)



        // header
        if (holder is SimpleHolder) {
            var i = 0

            val columns = config.columns.iterator()
            while (columns.hasNext()) {
                val column = columns.next()

                // Header slots are indexed by colIndex, not by iteration order, so each colIndex
                // must be a valid index into rowTitles and rowContainers. Slots that no column
                // names are not touched here.
                i = column.colIndex

                val value = java.lang.String.valueOf(column.scoreValue)

                val headerMsg = String.format("displayHeader: #%d %s", i, value)
                Logger2.debug(holder.tag, headerMsg)

                holder.rowTitles[i].setText(value)
                holder.rowContainers[i].setVisibility(View.VISIBLE)
            }
        }


        // cell values
        if (holder is InputHolder) {
            // Runs before anything else so a recycled holder is reset before this row's text,
            // input rules and states are applied.
            holder.clearFields()



            // row title
            val text = String.format("%s\n%s", row.paramLabel, row.unitName)
            // Two lines, label then unit; an empty unit leaves the second line blank.
            holder.title.text = text


            // table row content
            val numCells = config.columns.size


            // Points the holder's callbacks at the row being bound, replacing the row a recycled
            // holder had before.
            holder.callbacks.primary = row


            var inputType: Int

            val decimals = row.decimals


            // Any positive decimals count allows a decimal point. Zero or less gives signed
            // integers only: decimals 2 asks for a signed decimal keyboard, decimals 0 for a
            // signed integer one.
            inputType = if (decimals > 0) {
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
            } else {
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            }


            holder.maxValue1.inputType = inputType
            holder.minValue1.inputType = inputType
            holder.maxValue2.inputType = inputType
            holder.minValue2.inputType = inputType
            holder.maxValue3.inputType = inputType
            holder.minValue3.inputType = inputType
            holder.maxValue4.inputType = inputType
            holder.minValue4.inputType = inputType
            holder.maxValue5.inputType = inputType
            holder.minValue5.inputType = inputType
            holder.maxValue6.inputType = inputType
            holder.minValue6.inputType = inputType


            // One listener instance is shared by all twelve fields. It accepts digits, the locale
            // separator and the minus sign, so under a comma locale the accepted characters are
            // 0123456789,- .
            val keyListener = DigitsKeyListener.getInstance("0123456789$decimalSeparator-")

            holder.maxValue1.keyListener = keyListener
            holder.minValue1.keyListener = keyListener
            holder.maxValue2.keyListener = keyListener
            holder.minValue2.keyListener = keyListener
            holder.maxValue3.keyListener = keyListener
            holder.minValue3.keyListener = keyListener
            holder.maxValue4.keyListener = keyListener
            holder.minValue4.keyListener = keyListener
            holder.maxValue5.keyListener = keyListener
            holder.minValue5.keyListener = keyListener
            holder.maxValue6.keyListener = keyListener
            holder.minValue6.keyListener = keyListener


            // One filter is built per bind; its pattern depends only on this row's decimals, so
            // rows with different decimals get different patterns.
            val filter = DecimalInputFilter(false)

            if (decimals > 0) {
                // For decimals 2 the pattern is ^-?[0-9]*(((\.|,)[0-9]{0,2})?), meaning an
                // optional minus, any digits, then optionally a dot or comma with up to two
                // digits. Unlike the integer pattern, it has no end anchor.
                filter.pattern = Pattern.compile("^-?[0-9]*(((\\.|,)[0-9]{0," + decimals + "})?)")
            } else {
                filter.pattern = Pattern.compile("^-?[0-9]*$")
            }


            // The same one-element array is set on every field, replacing any filters the fields
            // had.
            val filters = arrayOf<InputFilter>(filter)

            holder.maxValue1.filters = filters
            holder.minValue1.filters = filters
            holder.maxValue2.filters = filters
            holder.minValue2.filters = filters
            holder.maxValue3.filters = filters
            holder.minValue3.filters = filters
            holder.maxValue4.filters = filters
            holder.minValue4.filters = filters
            holder.maxValue5.filters = filters
            holder.minValue5.filters = filters
            holder.maxValue6.filters = filters
            holder.minValue6.filters = filters


            // Read once per row. In columns 1 to 5, the column equal to iPrimary shows only its
            // max field and the column equal to iSecondary only its min field.
            val iPrimary = row.primaryIndex()
            val iSecondary = row.secondaryIndex()


            // populate the table cells column by column
            var column = 0
            // The loop runs once per config column, not per row cell. Each pass colors
            // rowContainers[column] with Color.parseColor of that column's color string, which
            // throws IllegalArgumentException on an unparsable string. Columns where cellAt
            // returns null get only the color.
            while (column < numCells) {
                // column background color
                holder.rowContainers.get(column).setBackgroundColor(Color.parseColor(config.columns.get(column).color))

                val cell = row.cellAt(column)


                // setup and populate table cells with values
                if (cell != null) {
                    val ccActivity = activity
                    // Editable only when the cell allows it, an activity is set, and that activity
                    // grants edit rights in its current editMode. Otherwise the enable and disable
                    // calls below are skipped and the fields keep their current state.
                    val isEditable = cell.isEditable && ccActivity != null && ccActivity.canEdit(ccActivity.editMode)


                    // get cell values to work with
                    val cellLabel: String = BitmapSaver.formatValue(activity!!.getApplicationContext(), cell.min) ?: ""
                    // cellLabel carries the cell's min and cellValue its max, each formatted by
                    // BitmapSaver.formatValue; a null result becomes an empty string.
                    val cellValue: String = BitmapSaver.formatValue(activity!!.getApplicationContext(), cell.max) ?: ""


                    // position of this column relative to the focused cell
                    val focusedColumn = row.startCell()?.colIndex ?: 0

                    // Places this column against the row's start cell, which is column 0 when
                    // there is none. Left of it gives -1, the start cell 0, right of it 1; for
                    // example, start cell 3 and column 1 give -1.
                    val relative = if (focusedColumn == column) {
                        0
                    } else if (focusedColumn > column) {
                        -1
                    } else {
                        1
                    }


                    // Fields straddle column borders. Column k from 1 to 5 writes its min to
                    // minValue{k} and its max to maxValue{k+1}. Column 0 shows only its max, in
                    // maxValue1, and column 6 only its min, in minValue6; these two ignore
                    // editability, primary and secondary.
                    when (column) {
                        0 -> {
                            holder.maxValue1.setText(cellValue)
                            holder.maxValue1.setVisibility(View.VISIBLE)
                        }

                        1 -> {
                            // Left of the start cell only the min field is enabled, right of it
                            // only the max field, and on the start cell both. Columns 2 to 5
                            // repeat this on their own pair of fields.
                            if (isEditable) {
                                when (relative) {
                                    -1 -> {
                                        holder.enableView(holder.minValue1)
                                        holder.disableView(holder.maxValue2)
                                    }

                                    0 -> {
                                        holder.enableView(holder.minValue1)
                                        holder.enableView(holder.maxValue2)
                                    }

                                    1 -> {
                                        holder.disableView(holder.minValue1)
                                        holder.enableView(holder.maxValue2)
                                    }
                                }
                            }

                            holder.minValue1.setText(cellLabel)
                            holder.maxValue2.setText(cellValue)


                            // Kotlin takes the first matching branch, so if iPrimary and
                            // iSecondary are equal, the primary branch wins and only the max field
                            // shows. Fields are only made visible here, never hidden.
                            when (column) {
                                iPrimary -> {
                                    holder.maxValue2.setVisibility(View.VISIBLE)
                                }

                                iSecondary -> {
                                    holder.minValue1.setVisibility(View.VISIBLE)
                                }

                                else -> {
                                    holder.minValue1.setVisibility(View.VISIBLE)
                                    holder.maxValue2.setVisibility(View.VISIBLE)
                                }
                            }
                        }

                        // Same rules as column 1, applied to minValue2 and maxValue3.
                        2 -> {
                            if (isEditable) {
                                when (relative) {
                                    -1 -> {
                                        holder.enableView(holder.minValue2)
                                        holder.disableView(holder.maxValue3)
                                    }

                                    0 -> {
                                        holder.enableView(holder.minValue2)
                                        holder.enableView(holder.maxValue3)
                                    }

                                    1 -> {
                                        holder.disableView(holder.minValue2)
                                        holder.enableView(holder.maxValue3)
                                    }
                                }
                            }

                            holder.minValue2.setText(cellLabel)
                            holder.maxValue3.setText(cellValue)


                            when (column) {
                                iPrimary -> {
                                    holder.maxValue3.setVisibility(View.VISIBLE)
                                }

                                iSecondary -> {
                                    holder.minValue2.setVisibility(View.VISIBLE)
                                }

                                else -> {
                                    holder.maxValue3.setVisibility(View.VISIBLE)
                                    holder.minValue2.setVisibility(View.VISIBLE)
                                }
                            }
                        }

                        // Same rules as column 1, applied to minValue3 and maxValue4.
                        3 -> {
                            if (isEditable) {
                                when (relative) {
                                    -1 -> {
                                        holder.enableView(holder.minValue3)
                                        holder.disableView(holder.maxValue4)
                                    }

                                    0 -> {
                                        holder.enableView(holder.minValue3)
                                        holder.enableView(holder.maxValue4)
                                    }

                                    1 -> {
                                        holder.disableView(holder.minValue3)
                                        holder.enableView(holder.maxValue4)
                                    }
                                }
                            }

                            holder.minValue3.setText(cellLabel)
                            holder.maxValue4.setText(cellValue)


                            when (column) {
                                iPrimary -> {
                                    holder.maxValue4.setVisibility(View.VISIBLE)
                                }

                                iSecondary -> {
                                    holder.minValue3.setVisibility(View.VISIBLE)
                                }

                                else -> {
                                    holder.maxValue4.setVisibility(View.VISIBLE)
                                    holder.minValue3.setVisibility(View.VISIBLE)
                                }
                            }
                        }

                        // Same rules as column 1, applied to minValue4 and maxValue5.
                        4 -> {
                            if (isEditable) {
                                when (relative) {
                                    -1 -> {
                                        holder.enableView(holder.minValue4)
                                        holder.disableView(holder.maxValue5)
                                    }

                                    0 -> {
                                        holder.enableView(holder.minValue4)
                                        holder.enableView(holder.maxValue5)
                                    }

                                    1 -> {
                                        holder.disableView(holder.minValue4)
                                        holder.enableView(holder.maxValue5)
                                    }
                                }
                            }

                            holder.minValue4.setText(cellLabel)
                            holder.maxValue5.setText(cellValue)


                            when (column) {
                                iPrimary -> {
                                    holder.maxValue5.setVisibility(View.VISIBLE)
                                }

                                iSecondary -> {
                                    holder.minValue4.setVisibility(View.VISIBLE)
                                }

                                else -> {
                                    holder.maxValue5.setVisibility(View.VISIBLE)
                                    holder.minValue4.setVisibility(View.VISIBLE)
                                }
                            }
                        }

                        // Same rules as column 1, applied to minValue5 and maxValue6.
                        5 -> {
                            if (isEditable) {
                                when (relative) {
                                    -1 -> {
                                        holder.enableView(holder.minValue5)
                                        holder.disableView(holder.maxValue6)
                                    }

                                    0 -> {
                                        holder.enableView(holder.minValue5)
                                        holder.enableView(holder.maxValue6)
                                    }

                                    1 -> {
                                        holder.disableView(holder.minValue5)
                                        holder.enableView(holder.maxValue6)
                                    }
                                }
                            }

                            holder.minValue5.setText(cellLabel)
                            holder.maxValue6.setText(cellValue)


                            when (column) {
                                iPrimary -> {
                                    holder.maxValue6.setVisibility(View.VISIBLE)
                                }

                                iSecondary -> {
                                    holder.minValue5.setVisibility(View.VISIBLE)
                                }

                                else -> {
                                    holder.maxValue6.setVisibility(View.VISIBLE)
                                    holder.minValue5.setVisibility(View.VISIBLE)
                                }
                            }
                        }

                        // The last column has only a min field, always shown and never enabled or
                        // disabled here.
                        6 -> {
                            holder.minValue6.setText(cellLabel)
                            holder.minValue6.setVisibility(View.VISIBLE)
                        }
                    }
                }

                column++
            }


            // display controls colors
            val highlight = row.highlight

            // default colors
            var resId = R.drawable.drawable_return_frame1

            // All twelve frames are reset to the unselected drawable first, so a recycled holder
            // carries no marks from its previous row when highlight is null or disabled.
            holder.optionFrame1.setBackgroundResource(resId)
            holder.optionFrame3.setBackgroundResource(resId)
            holder.optionFrame2.setBackgroundResource(resId)
            holder.optionFrame5.setBackgroundResource(resId)
            holder.optionFrame4.setBackgroundResource(resId)
            holder.optionFrame7.setBackgroundResource(resId)
            holder.optionFrame6.setBackgroundResource(resId)
            holder.optionFrame9.setBackgroundResource(resId)
            holder.optionFrame8.setBackgroundResource(resId)
            holder.optionFrame11.setBackgroundResource(resId)
            holder.optionFrame10.setBackgroundResource(resId)
            holder.optionFrame12.setBackgroundResource(resId)

            // update or reset all options
            if (highlight != null && !highlight.isDisabled) {
                // Each mark changes frames of its own column only. Later marks for the same column
                // overwrite earlier ones, and marks with a column outside 0 to 6 change nothing.
                val marks = highlight.marks.iterator()
                while (marks.hasNext()) {
                    val mark = marks.next()

                    val c = mark.column
                    val first = mark.firstSelected
                    val second = mark.secondSelected

                    // Column 0 sets optionFrame1 from first. Column k from 1 to 5 sets
                    // optionFrame{2k+1} from first and optionFrame{2k} from second. Column 6 sets
                    // optionFrame12 from second. For example, column 2 sets optionFrame5 and
                    // optionFrame4. A set flag picks drawable_return_frame2, otherwise
                    // drawable_return_frame1.
                    when (c) {
                        0 -> {
                            resId = R.drawable.drawable_return_frame1
                            // Column 0 reads only firstSelected.
                            if (first) resId = R.drawable.drawable_return_frame2
                            holder.optionFrame1.setBackgroundResource(resId)
                        }

                        1 -> {
                            resId = R.drawable.drawable_return_frame1
                            if (first) resId = R.drawable.drawable_return_frame2
                            holder.optionFrame3.setBackgroundResource(resId)

                            resId = R.drawable.drawable_return_frame1
                            if (second) resId = R.drawable.drawable_return_frame2
                            holder.optionFrame2.setBackgroundResource(resId)
                        }

                        2 -> {
                            resId = R.drawable.drawable_return_frame1
                            if (first) resId = R.drawable.drawable_return_frame2
                            holder.optionFrame5.setBackgroundResource(resId)

                            resId = R.drawable.drawable_return_frame1
                            if (second) resId = R.drawable.drawable_return_frame2
                            holder.optionFrame4.setBackgroundResource(resId)
                        }

                        3 -> {
                            resId = R.drawable.drawable_return_frame1
                            if (first) resId = R.drawable.drawable_return_frame2
                            holder.optionFrame7.setBackgroundResource(resId)

                            resId = R.drawable.drawable_return_frame1
                            if (second) resId = R.drawable.drawable_return_frame2
                            holder.optionFrame6.setBackgroundResource(resId)
                        }

                        4 -> {
                            resId = R.drawable.drawable_return_frame1
                            if (first) resId = R.drawable.drawable_return_frame2
                            holder.optionFrame9.setBackgroundResource(resId)

                            resId = R.drawable.drawable_return_frame1
                            if (second) resId = R.drawable.drawable_return_frame2
                            holder.optionFrame8.setBackgroundResource(resId)
                        }

                        5 -> {
                            resId = R.drawable.drawable_return_frame1
                            if (first) resId = R.drawable.drawable_return_frame2
                            holder.optionFrame11.setBackgroundResource(resId)

                            resId = R.drawable.drawable_return_frame1
                            if (second) resId = R.drawable.drawable_return_frame2
                            holder.optionFrame10.setBackgroundResource(resId)
                        }

                        6 -> {
                            resId = R.drawable.drawable_return_frame1
                            // Column 6 reads only secondSelected.
                            if (second) resId = R.drawable.drawable_return_frame2
                            holder.optionFrame12.setBackgroundResource(resId)
                        }
                    }
                }
            }
        }
    }


    /**
     * Both holder types inflate the same row layout; viewType 0 from getItemViewType yields the
     * header holder, and anything else an input holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.getContext())
        val layoutView = layoutInflater.inflate(R.layout.adapter_cdss_config_row, parent, false)
        if (viewType == 0) {
            return SimpleHolder(layoutView)
        } else {
            return InputHolder(layoutView)
        }
    }
}
