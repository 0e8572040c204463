/*
 * Shows an alarm formula as a wrapping strip of FormulaItemView children and converts between
 * those children and the formula's code string. setFormula splits the code into $-delimited
 * conditions and operator tokens, builds one view per usable token and resolves each condition's
 * left side against the formula's parameter names; refreshFormula walks the children the other
 * way, renaming each distinct parameter to [_argN] and writing the code and parameter list back.
 * Both paths also push the readable text into the holder's title. findChildAt, getDropSide and
 * getDropIndex turn a drag point into an insertion index, and updateDragHighlight marks the same
 * spot. formulaLoaded stays false while setFormula rebuilds, which keeps refreshFormula from
 * rewriting the code until it has finished.
 */
package com.dorsaza.app.digistatmobile.modules.zentalin.ui.formula

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import androidx.annotation.NonNull
import app.alarm.rule.AlarmFormula
import app.alarm.rule.Condition
import app.alarm.rule.FormulaActionHandler
import app.alarm.rule.JoinOperator
import app.alarm.rule.OperatorCondition
import app.alarm.rule.ParameterCondition
import app.alarm.rule.createFormulaItem
import app.archive.Logger2
import app.cdss.driver.CdssParam
import app.cdss.driver.ParamInfo
import app.cdss.model.ComparisonOperator
import app.cdss.model.ParameterTypes
import app.dialog.ResultCallback
import app.dragdrop.DragNDropAction
import app.dragdrop.FormulaAdapterListener
import app.dragdrop.FormulaContainer
import app.dragdrop.FormulaDragListener
import app.dragdrop.ItemEventListener
import app.formula.view.FormulaItemView
import app.util.ToastUtils
import app.ui.util2.FileUtils
import app.util3.AppUtils
import zentalin.ui.FormulaViewHolder
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.ParsePosition
import java.util.HashMap
import java.util.Locale
import kotlin.math.max

class CCFormulaViewGroup(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs), FormulaContainer, ItemEventListener {

    private val TAG: String = "CCFormulaViewGroup"
    /**
     * Scratch buffers shared by findChildAt and getDropSide; they hold values only within one hit
     * test, so the two must not run interleaved.
     */
    private val inverseMatrix = Matrix()
    private val mappedPoint = FloatArray(2)

    @JvmField
    var activity: CCActivity? = null
    /**
     * Gate for refreshFormula: it rebuilds the code only while this is true, and setFormula clears
     * it for the length of the rebuild.
     */
    var formulaLoaded = false
    /**
     * When set, it is cast to FormulaViewHolder to reach titleText, so it must be that type or the
     * title update throws.
     */
    var formulaAdpListener: FormulaAdapterListener? = null
    @JvmField
    var dragNDropActionListener: DragNDropAction? = null
    /**
     * Receives the edit requests raised by handleChildDoubleClick.
     */
    internal var uiListener: FormulaActionHandler? = null
    /**
     * Model that setFormula reads and refreshFormula writes back into.
     */
    internal var ccFormula: AlarmFormula? = null

    init {
        val decimalSeparator = DecimalFormatSymbols.getInstance(Locale.getDefault()).decimalSeparator
        // The listener points back at this group so drag events on it can reach the drop and
        // highlight helpers.
        val listener = FormulaDragListener()
        listener.formulaGroup = this
        setOnDragListener(listener)
    }

    /**
     * Builds the readable title by joining each FormulaItemView child's text with a trailing
     * space: join operators use the localized AND/OR string upper-cased with Locale.ROOT, and any
     * other item uses its own label. Children of other view types add nothing.
     */
    private fun getCCFormulaText(): String {
        val sb = StringBuilder()
        var childCount = this.childCount
        var i = 0
        while (i < childCount) {
            val view = getChildAt(i)
            if (view is FormulaItemView) {
                val item: Condition? = view.formulaItem
                if (item?.type == JoinOperator.OR) {
                    val str = context.getString(R.string.CCDFormulaElement_OR)
                    sb.append(str.uppercase(Locale.ROOT) + " ")
                } else if (item?.type == JoinOperator.AND) {
                    val str = context.getString(R.string.CCDFormulaElement_AND)
                    sb.append(str.uppercase(Locale.ROOT) + " ")
                } else {
                    sb.append(item?.getLabel(getContext()) + " ")
                }
            }
            i++
        }
        return sb.toString()
    }

    /**
     * Scans children from last to first so the one drawn on top wins. The group point is moved
     * into child space by adding scroll and subtracting the child's left/top, then passed through
     * the inverse of the child's transform when that transform isn't identity. Example: scrollX 0,
     * x 150, child.left 100 gives 50, which is a hit if the child is wider than 50. Returns null
     * when no visible child contains the point.
     */
    fun findChildAt(
        formulaGroup: CCFormulaViewGroup,
        x: Float,
        y: Float,
    ): View? {
        var i: Int
        i = formulaGroup.getChildCount() - 1
        while (i >= 0) {
            val child: View = formulaGroup.getChildAt(i)
            if (child.getVisibility() == VISIBLE) {
                val x0: Float = formulaGroup.getScrollX() + x - child.left
                val pts = mappedPoint
                pts[0] = x0
                pts[1] = formulaGroup.getScrollY() + y - child.top
                val matrix: Matrix = child.getMatrix()
                val isIdentity: Boolean = matrix.isIdentity()
                if (!isIdentity) {
                    matrix.invert(this.inverseMatrix)
                    this.inverseMatrix.mapPoints(pts)
                }
                val xInChild = pts[0]
                val yInChild = pts[1]

                if (xInChild >= 0 && yInChild >= 0
                    && xInChild < child.getWidth()
                    && yInChild < child.getHeight()
                ) {
                    return child
                }
                --i
                continue
            }
            --i
        }
        return null
    }


    /**
     * Returns 1 when x falls in the right half of the child and 0 otherwise, with only the x axis
     * taken into account. Example: width 80 gives mid 40, so xInChild 50 gives 1, 30 gives 0 and
     * 90 (past the edge) gives 0. Odd widths round mid down: width 81 also gives 40.
     */
    fun getDropSide(@NonNull formulaGroup: CCFormulaViewGroup, @NonNull child: View, x: Float): Int {
        var x = x
        x += formulaGroup.getScrollX() - child.left
        val pts = mappedPoint
        pts[0] = x

        val viewMatrix = child.matrix
        val isIdentity: Boolean = viewMatrix.isIdentity()
        if (!isIdentity) {
            viewMatrix.invert(this.inverseMatrix)
            this.inverseMatrix.mapPoints(pts)
        }

        val xInChild = pts[0]
        val mid = child.width /  2
        return if (xInChild < child.width && !(xInChild < mid)) 1 else 0
    }

    //region API
    fun getDropIndex(x: Float, y: Float): Int {
        // Inserts before the child under the point when the left half is hit and after it when the
        // right half is hit. Example: child at index 2 hit on its right half gives 3. With no
        // child under the point, it appends at childCount.
        val child: View? = findChildAt(this, x, y)
        if (child != null) {
            val parentGroup: ViewGroup? = child.parent as ViewGroup?
            var index = -1
            if (parentGroup != null) {
                index = parentGroup.indexOfChild(child)
            }
            // indexOfChild gives -1 only when the child isn't in that parent; the drop then falls
            // back to appending.
            if (index == -1) return getChildCount()
            val side = getDropSide(this, child, x)
            return if (side == 0) {
                index
            } else {
                index + 1
            }
        } else {
            return getChildCount()
        }
    }


    /**
     * Clears every highlight and then marks where a drop would land, matching getDropIndex. Over a
     * child, that child's left or right side is marked. Over empty space, the right side of the
     * last child is marked, because getDropIndex appends there. event must not be null, and the
     * last child must be a FormulaItemView for the cast to succeed.
     */
    fun updateDragHighlight(view: View?, event: DragEvent?) {

        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            if (childView is FormulaItemView) childView.hideHighlights()
        }

        val child = findChildAt(this, event!!.x, event.y)

        if (child != null && child is FormulaItemView) {
            val side = getDropSide(this, child, event.x)
            child.setHighlight(side)
        } else if (child == null && childCount != 0) {
            val last = getChildAt(childCount -  1) as FormulaItemView?
            last?.setHighlight(1)
        }
    }

    /**
     * Null until an activity has been set.
     */
    fun getApplicationContext(): Context? {
        return activity?.applicationContext
    }

    //endregion

    internal fun handleChildDoubleClick(item: Condition?, @NonNull listener: ResultCallback) {
        // Turns a double-click on a child into a selection request to uiListener, which answers
        // through listener. Only parameter conditions and the && / || operators lead to a request.
        Logger2.debug(TAG, String.format("onChildDoubleClick: item=%s", ccFormula))

        if (item is ParameterCondition) {
            // Parameter conditions need canEdit(editMode) to be true. Otherwise a toast is shown
            // (only when an activity exists) and nothing else happens; a null activity also lands
            // here.
            if (activity?.let { it.canEdit(it.editMode) } != true) {
                activity?.let { ToastUtils.showToast( it, it.getString(R.string.ccd_parameter_cannot_be_automatic)) }
                return
            }
            // The existing parameter, operator and value are copied into a fresh CdssParam so the
            // selection starts from the current choice. A null unitId ends up as the text null
            // through toString.
            if (item.parameter != null) {
                val param = item.parameter!!

                val cdssParam = CdssParam()
                cdssParam.unitName = param?.unitName
                cdssParam.paramName = param?.paramName
                cdssParam.paramId = param?.paramId
                cdssParam.unitId = param?.unitId.toString()
                cdssParam.value = item.value
                cdssParam.type = param?.type
                cdssParam.category = param?.category
                uiListener?.selectDeviceParameter(cdssParam, item.operator, listener)
            } else {
                // A condition with no parameter yet opens the selection with nothing preselected.
                uiListener?.selectDeviceParameter(null, item.operator, listener)
            }
        } else if (item is OperatorCondition) {
            // Operators check canEdit() without an edit mode, unlike parameter conditions.
            if (activity?.canEdit() != true) {
                activity?.let { ToastUtils.showToast( it, it.getString(R.string.ccd_parameter_cannot_be_automatic)) }
                return
            }

            // Parentheses open nothing; only the join operators can be swapped.
            if (item.symbol == "&&" || item.symbol == "||") {
                uiListener?.selectFormulaElement(item.type, listener)
            }

        }
    }

    /**
     * Places the laid-out children left to right and starts a new row when the next child plus
     * right padding would pass the width. Example: width 300, padding 10 on each side, three
     * children 120 wide: x goes 10, 130, then 250+120+10=380>300 wraps the third child to x 10
     * below the tallest child of the first row. The loop runs one step past the last index, where
     * getChildAt returns null and child?.let skips it.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        var xpos = paddingLeft
        var ypos = paddingTop

        var currentRowHeight = 0
        val childCount = this.childCount
        for (i in 0..childCount) {
            val child = getChildAt(i)
            child?.let {
                if (it.visibility != GONE) {
                    if (xpos + it.measuredWidth + paddingRight > width) {
                        xpos = paddingLeft
                        ypos += currentRowHeight
                        currentRowHeight = it.measuredHeight
                    }
                    currentRowHeight = max(it.measuredHeight, currentRowHeight)
                    // Perform layout for the child
                    it.layout(xpos, ypos, xpos + it.measuredWidth, ypos + it.measuredHeight)
                    xpos += it.measuredWidth
                }
            }
        }
    }

    /**
     * Repeats the wrapping rules of onLayout so the measured height matches the rows that onLayout
     * will produce. When a child wraps, xpos becomes paddingLeft plus its width, because it now
     * opens the new row.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var measuredWidth = 0
        var measuredHeight = 0

        val width = View.resolveSize(measuredWidth, widthMeasureSpec)

        var xpos = paddingLeft
        var ypos = paddingTop
        var currentRowHeight = 0
        val childCount = this.childCount
        for (i in 0..childCount) {
            val child = getChildAt(i)
            child?.let {
                if (it.visibility != GONE) {
                    measureChild(it, widthMeasureSpec, heightMeasureSpec)
                    if (xpos + it.measuredWidth + paddingRight > width) {
                        xpos = paddingLeft + it.measuredWidth
                        ypos += currentRowHeight
                        currentRowHeight = it.measuredHeight
                    } else {
                        currentRowHeight = max(it.measuredHeight, currentRowHeight)
                        xpos += it.measuredWidth
                    }
                }
            }
            // Tracks the bottom of the current row. Example: paddingTop 8 and rows 40 and 50 tall
            // give 8+40+50=98; adding paddingBottom 8 gives 106 before it is resolved against the
            // height spec.
            measuredHeight = ypos + currentRowHeight
        }
        setMeasuredDimension(
            width,
            View.resolveSize(measuredHeight + paddingBottom, heightMeasureSpec))
    }

    /**
     * Any insertion clears all highlights, so no side mark survives a drop.
     */
    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        val childCount = childCount
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            if (childView is FormulaItemView) childView.hideHighlights()
        }
    }

    /**
     * Removal also clears highlights, for the same reason as onViewAdded.
     */
    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
        val childCount = childCount
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            if (childView is FormulaItemView) childView.hideHighlights()
        }
    }

    /**
     * Updates the title first, then, only once a formula has finished loading, rebuilds
     * ccFormula's code and parameter list from the children in their on-screen order.
     */
    fun refreshFormula() {
        formulaAdpListener?.let {
            val text = this.getCCFormulaText()
            (it as FormulaViewHolder).titleText.setText(text)
        }

        if (formulaLoaded == false) {
            return
        }

        ccFormula?.let { ccdFormula ->
            val numberOfChild = this.childCount

            var argumentIndex = 0
            // Maps each distinct ParamInfo to its [_argN] name so a parameter used twice is
            // written with one name and listed once.
            val parameterByName: MutableMap<ParamInfo, String> = HashMap<ParamInfo, String>()
            val parameters: MutableList<ParamInfo> = ArrayList<ParamInfo>()

            val buffer = StringBuilder()
            var lastArg: ParamInfo? = null
            var conditionExpr = ""

            var i = 0
            while (i < numberOfChild) {
                conditionExpr = ""
                val view: View = getChildAt(i)
                if (view is FormulaItemView) {
                    val item: Condition? = view.formulaItem
                    if (item is ParameterCondition) {
                        lastArg = item.parameter

                        if (lastArg != null) {
                            if (parameterByName.containsKey(lastArg) == false) {
                                parameters.add(lastArg)

                                // Numbering starts at 1 and follows the order in which a parameter
                                // first appears; the ParamInfo's own name is overwritten, which is
                                // the name setFormula later matches.
                                argumentIndex++
                                lastArg?.name = "[_arg$argumentIndex]"
                                parameterByName[lastArg] = "[_arg$argumentIndex]"
                            } else {
                                lastArg?.name = parameterByName[lastArg]!!
                            }
                            val param = item.parameter!!

                            // Each condition is written as $name operator value$. Example: a
                            // numeric parameter with value 100,5 and an operator whose symbol() is
                            // > becomes $[_arg1]>100.5$.
                            when (param.category) {
                                // String values are wrapped in single quotes.
                                ParameterTypes.STRING -> {
                                    conditionExpr =
                                        String.format(
                                            "$%s%s'%s'$",
                                            param.name,
                                            item.operator.symbol(),
                                            item.value)
                                }
                                // Numeric values have commas turned into dots so a comma decimal
                                // is stored as a dot decimal.
                                ParameterTypes.NUMERIC -> {
                                    conditionExpr =
                                        String.format(
                                            "$%s%s%s$",
                                            param.name,
                                            item.operator.symbol(),
                                            item.value?.let { if (it.contains(",")) it.replace(",", ".") else it })
                                }
                                ParameterTypes.DATE -> {
                                    // A DATE condition must have a non-null value, or this throws.
                                    var valueStr: String = item.value!!
                                    var value: Any?

                                    try {
                                        // Test if the value for the argument is a number
                                        value = valueStr.toDouble()
                                    } catch (exception: Exception) {
                                        // Try to parse the number manually
                                        try {
                                            // Cross-check for EU double format
                                            if (valueStr.contains(",")) {
                                                // A comma decimal such as 12,5 becomes 12.5 before
                                                // the locale-independent parse below.
                                                valueStr = valueStr.replace(",", ".")
                                            }
                                            // Try to parse to double
                                            val decimalParserEN = DecimalFormat(
                                                "#.#", DecimalFormatSymbols(Locale.getDefault()).apply {
                                                    // The separators are forced so '.' is always the
                                                    // decimal mark whatever the device locale, and
                                                    // grouping is turned off.
                                                    decimalSeparator = '.'
                                                    groupingSeparator = ','
                                                }).apply {
                                                isGroupingUsed = false
                                            }
                                            // The parse result counts only if the whole string was
                                            // consumed. Example: 12.5abc parses 12.5 but stops at
                                            // index 4 of 7, so the value is treated as text.
                                            val parsePos = ParsePosition(0)
                                            value = decimalParserEN.parse(valueStr, parsePos)
                                                ?.takeIf { parsePos.index == valueStr.length }?.toDouble()
                                        } catch (exception: Exception) {
                                            // Definitely not a number, concatenate text
                                            value = null
                                        }
                                    }


                                    // A DATE value that isn't a number is quoted like a string;
                                    // one that is a number is written bare with commas turned into
                                    // dots.
                                    conditionExpr =
                                        if (value == null) {
                                            String.format(
                                                "$%s%s'%s'$",
                                                param.name,
                                                item.operator.symbol(),
                                                item.value)
                                        } else {
                                            String.format(
                                                "$%s%s%s$",
                                                param.name,
                                                item.operator.symbol(),
                                                item.value?.let { if (it.contains(",")) it.replace(",", ".") else it })
                                        }
                                }
                                // An unknown category writes an empty expression, so the condition
                                // adds only a space.
                                ParameterTypes.UNKNOWN -> {}
                            }
                        }
                        // Every parameter condition adds a trailing space, including one with no
                        // parameter.
                        buffer.append(conditionExpr + " ")
                    } else if (item is OperatorCondition) {
                        // Operators ( ) && || are written by their symbol.
                        buffer.append(item.symbol + " ")
                    }
                }
                i++
            }

            // Trims trailing whitespace. Example: "$[_arg1]>1$ && $[_arg2]<2$ " loses its last
            // space; an empty or all-space buffer ends with endWord at -1 and gives "".
            conditionExpr = buffer.toString()
            var endWord = conditionExpr.length
            while (--endWord >= 0) {
                if (!conditionExpr[endWord].isWhitespace() && conditionExpr[endWord] != ' ') {
                    break
                }
            }
            conditionExpr = conditionExpr.subSequence(0, endWord + 1).toString()

            ccdFormula.code = conditionExpr
            // The list is replaced rather than merged, so it holds exactly the parameters still in
            // use, in [_argN] order.
            ccdFormula.parameters.clear()
            ccdFormula.parameters.addAll(parameters)
        }
    }

    fun setActivity(ccActivity: CCActivity) {
        this.activity = ccActivity
    }

    fun setDragNDropActionListener(dragNDropAction: DragNDropAction) {
        this.dragNDropActionListener = dragNDropAction
    }
    /**
     * Rebuilds all children from ccFormula.code. dragNDropActionListener must already be set, or
     * the !! below throws once a token produces a view.
     */
    internal fun setFormula(ccFormula: AlarmFormula) {
        this.ccFormula = ccFormula

        // Keeps refreshFormula from writing the code back while views are added one by one.
        this.formulaLoaded = false
        this.removeAllViews()

        if (this.ccFormula != null) {
            // The token position shown as selected; -1 when there is no device, so nothing is
            // selected.
            val deviceIndex = ccFormula.device?.index ?: -1
            // A $...$ span stays one token even with spaces inside; anything else splits on
            // whitespace. Example: "$[_arg1]>1$ && ( $[_arg2]='a b'$ )" gives five tokens.
            val tokenizer = Regex("\\$[^\\$]*\\$|\\S+").findAll(ccFormula.code).map { it.value }.toList()

            var index = 0
            for (token in tokenizer) {
                // Only these four exact tokens count as operators; every other token is parsed as
                // a condition.
                val isOperator = "(" == token || ")" == token || "&&" == token || "||" == token

                if (isOperator) {
                    val isSelected = index == deviceIndex
                    // A null item or a null view skips the token without a message.
                    val item = createFormulaItem(token)
                    if (item != null) {
                        val view = AppUtils.createTokenHandler(context, token)
                        if (view != null) {
                            view.setDragNDropActionListener(dragNDropActionListener!!)
                            view.setChildListener(this)
                            view.formulaItem = item

                            this.addView(view)
                            view.dispatchDrop()

                            if (isSelected == false) {
                                view.setNormalBackground()
                            } else {
                                view.setSelectedBackground()
                            }
                        }
                    }
                } else {

                    // The two-character operators come first in the alternation so >= is matched
                    // whole instead of as > followed by =.
                    val operatorRegex = Regex("(>=)|(<=)|(!=)|(<)|(>)|(=)")
                    // A saved condition keeps the $ delimiters that refreshFormula writes.
                    val parts = operatorRegex.split(token.removeSurrounding("$"), 0)
                    // Only tokens with exactly one operator are kept; anything else is dropped
                    // without a warning. Kotlin's split keeps trailing empty parts, so $[_arg1]=$
                    // gives an empty value.
                    if (parts.size == 2) {
                        val operatorTokenStr = operatorRegex.find(token)?.value ?: ""
                        val operator: ComparisonOperator =
                            when (operatorTokenStr) {
                                "<" -> ComparisonOperator.LOWER
                                "=" -> ComparisonOperator.EQUAL
                                ">" -> ComparisonOperator.GREATER
                                ">=" -> ComparisonOperator.GREATER_EQUAL
                                "<=" -> ComparisonOperator.LOWER_EQUAL
                                "!=" -> ComparisonOperator.DIFFERENT
                                else -> {
                                    // Unrecognized operator: warn and fall back to EQUAL
                                    androidx.savedstate.SavedStateHelpers.logWarnLocalized(
                                        arrayOf<Any?>(operatorTokenStr), 1, Locale.getDefault(),
                                        "fromString: WARN: '%s' not recognized!", "FormulaOperatorType")
                                    ComparisonOperator.EQUAL
                                }
                            }

                        // The left side is matched against the parameter names written by
                        // refreshFormula, and the first match wins.
                        val parameterName = parts[0]
                        val parameters = ccFormula.parameters
                        val matchingParameters = parameters.filter { it.name == parameterName }.toMutableList()
                        val param = (if ((matchingParameters.size > 0)) matchingParameters[0] else null)
                        if (param != null) {
                            var value: String = parts[1]
                            // Compared with the token index, not the child index, so skipped
                            // tokens still count.
                            val isSelected = index == deviceIndex
                            val item = createFormulaItem("PARAM")

                            // A DATE parameter is reclassified from its saved value: quoted
                            // becomes STRING, parsable as a double becomes NUMERIC. This changes
                            // the shared ParamInfo itself. Example: '12' makes it STRING with
                            // value 12.
                            when(param.category) {
                                ParameterTypes.DATE -> {
                                    if(value.contains("'")) {
                                        param.category = ParameterTypes.STRING
                                        value = value.replace("'","")
                                    } else if (value.toDoubleOrNull() != null) {
                                        param.category = ParameterTypes.NUMERIC
                                        value = value.replace(",",".")
                                    }
                                }
                                ParameterTypes.STRING -> {
                                    // All single quotes are removed, not just the outer pair.
                                    value = value.replace("'","")
                                }
                                ParameterTypes.NUMERIC -> {
                                    value = value.replace(",",".")
                                }
                                ParameterTypes.UNKNOWN -> {}
                            }

                            // The new item is filled only if createFormulaItem("PARAM") returns a
                            // ParameterCondition; otherwise the token is skipped.
                            if(item != null && item is ParameterCondition) {
                                item.parameter = param
                                item.operator = operator
                                item.value = value

                                val view = AppUtils.createTokenHandler(context, "PARAM")
                                if (view != null) {
                                    view.setDragNDropActionListener(dragNDropActionListener!!)
                                    view.setChildListener(this)
                                    view.formulaItem = item

                                    this.addView(view)
                                    view.dispatchDrop()

                                    if (isSelected == false) {
                                        view.setNormalBackground()
                                    } else {
                                        view.setSelectedBackground()
                                    }
                                }
                            }
                        } else {
                            // A condition whose name matches no parameter is logged and left out
                            // of the view.
                            val msg = java.lang.String.format(
                                Locale.getDefault(),
                                "initializeFormula: WARN: CCDasParameter not found for name=%s !",
                                parts[0])
                            Logger2.warn(TAG, msg)
                        }
                    }
                }
                // Advances for every token, including those skipped above.
                index++
            }
        }

        formulaAdpListener?.let {
            val text = getCCFormulaText()
            (it as FormulaViewHolder).titleText.setText(text)
        }

        // From here on, refreshFormula writes child edits back into ccFormula.
        this.formulaLoaded = true
    }

}
