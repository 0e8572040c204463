/*
 * Builds barcode matrices and handles click, resource-result and interval callbacks, with each
 * instance's behaviour chosen by the integer kind it was created with. encode either hands the
 * request to a format-specific ZXing writer (kind 22) or builds a Data Matrix symbol itself in
 * five steps: high-level encoding, symbol lookup, error correction, module placement, then drawing
 * region borders into a byte matrix that is copied to a BitMatrix. onClick and onResult switch on
 * kind to log or act on the object they receive. The companion object holds stateless helpers:
 * tab-indicator geometry for TabLayout, bed-based filters over DomainItemContainer lists,
 * code-to-enum mappers that log unknown input, and two kotlin-reflect helpers. Apart from kind, no
 * state is shared between calls.
 */
package app.util

import android.animation.ValueAnimator
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.barcode.MatrixWriter
import app.cdss.model.ComparisonOperator
import app.cdss.model.ItemType
import app.cdss.model.ParameterTypes
import app.collect.dialog.OnIntervalSelectedListener
import app.collections.ExhaustiveStateException
import types.DatasetType
import app.error.ErrorInfo
import app.form.MediaPage
import app.model.NotesType
import app.reflect.kinds.FunctionKind
import app.reflect.kinds.KindWithArity
import app.reflect.model.BitmapSaver
import app.ui.dispatch.DeviceInfo
import app.ui.rows.MediaRow
import app.vitals.row.CallbackDispatcher
import app.bytes.ByteMatrix
import com.google.android.material.internal.ViewUtils
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.EncodeHintType
import com.google.zxing.Writer
import com.google.zxing.aztec.AztecWriter
import com.google.zxing.datamatrix.encoder.DefaultPlacement
import com.google.zxing.datamatrix.encoder.ErrorCorrection
import com.google.zxing.datamatrix.encoder.HighLevelEncoder
import com.google.zxing.datamatrix.encoder.SymbolInfo
import com.google.zxing.datamatrix.encoder.SymbolShapeHint
import com.google.zxing.oned.CodaBarWriter
import com.google.zxing.oned.Code128Writer
import com.google.zxing.oned.Code39Writer
import com.google.zxing.oned.Code93Writer
import com.google.zxing.oned.EAN13Writer
import com.google.zxing.oned.EAN8Writer
import com.google.zxing.oned.ITFWriter
import com.google.zxing.oned.UPCAWriter
import com.google.zxing.oned.UPCEWriter
import com.google.zxing.pdf417.PDF417Writer
import com.google.zxing.qrcode.QRCodeWriter
import com.dorsaza.commonlib.IGenericClickListener
import core.DomainItemContainer
import java.util.Locale
import resource.ResourceInfo
import resource.ResourceResultListener
import com.google.android.material.animation.AnimationUtils
import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor
import kotlin.reflect.jvm.internal.impl.load.java.lazy.types.JavaTypeAttributes
import kotlin.reflect.jvm.internal.impl.load.java.lazy.types.JavaTypeFlexibility
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.resolve.descriptorUtil.DescriptorUtilsKt
import kotlin.reflect.jvm.internal.impl.types.KotlinType
import kotlin.reflect.jvm.internal.impl.types.TypeParameterUpperBoundEraser
import kotlin.reflect.jvm.internal.impl.types.TypeProjection
import kotlin.reflect.jvm.internal.impl.types.TypeProjectionImpl
import kotlin.reflect.jvm.internal.impl.types.TypeUtils
import kotlin.reflect.jvm.internal.impl.types.Variance

/**
 * kind is fixed at construction and is the only instance state; encode, onClick and onResult pick
 * their branch from it, while the other members ignore it.
 */
class MultiHandler(@JvmField val kind: Int) : IGenericClickListener, ResourceResultListener, MatrixWriter, OnIntervalSelectedListener {

    constructor(values: IntArray, animator: ValueAnimator) : this(26)

    override fun encode(
        contents: String?,
        format: BarcodeFormat?,
        width: Int,
        height: Int,
        hints: MutableMap<*, *>?
    ): BitMatrix {
        // Kind 22 dispatches on format; every other kind skips this block and runs the built-in
        // Data Matrix path, which accepts only DATA_MATRIX.
        if (kind == 22) {
            if (format == BarcodeFormat.DATA_MATRIX) {
                // A fresh instance of kind 27 is not 22, so it falls through to the built-in
                // encoder below instead of re-entering this dispatch.
                return MultiHandler(27).encode(contents, format, width, height, hints)
            }
            // A null format throws NullPointerException here before any writer is chosen;
            // MAXICODE, RSS_14, RSS_EXPANDED, UPC_EAN_EXTENSION and any other format with no
            // writer throw IllegalArgumentException naming the format.
            val encoder: Writer = when (format!!) {
                BarcodeFormat.AZTEC -> AztecWriter()
                BarcodeFormat.CODABAR -> CodaBarWriter()
                BarcodeFormat.CODE_39 -> Code39Writer()
                BarcodeFormat.CODE_93 -> Code93Writer()
                BarcodeFormat.CODE_128 -> Code128Writer()
                BarcodeFormat.EAN_8 -> EAN8Writer()
                BarcodeFormat.EAN_13 -> EAN13Writer()
                BarcodeFormat.ITF -> ITFWriter()
                BarcodeFormat.MAXICODE -> throw IllegalArgumentException("No encoder available for format " + format)
                BarcodeFormat.PDF_417 -> PDF417Writer()
                BarcodeFormat.QR_CODE -> QRCodeWriter()
                BarcodeFormat.RSS_14 -> throw IllegalArgumentException("No encoder available for format " + format)
                BarcodeFormat.RSS_EXPANDED -> throw IllegalArgumentException("No encoder available for format " + format)
                BarcodeFormat.UPC_A -> UPCAWriter()
                BarcodeFormat.UPC_E -> UPCEWriter()
                BarcodeFormat.UPC_EAN_EXTENSION -> throw IllegalArgumentException("No encoder available for format " + format)
                else -> throw IllegalArgumentException("No encoder available for format " + format)
            }
            // The cast to the writer's hint-map type is unchecked, so the map is handed on without
            // its keys or values being checked here.
            @Suppress("UNCHECKED_CAST")
            return encoder.encode(contents, format, width, height, hints as Map<EncodeHintType, *>?)
        }
        // Checks run in order: null contents throw NullPointerException and empty contents
        // IllegalArgumentException before the format or the sizes are looked at.
        if (contents!!.isEmpty()) {
            throw IllegalArgumentException("Found empty contents")
        }
        if (format != BarcodeFormat.DATA_MATRIX) {
            throw IllegalArgumentException("Can only encode DATA_MATRIX, but got $format")
        }
        // Only negative sizes are rejected; width and height are not read after this check, so the
        // result has one bit per symbol module whatever size was requested.
        if (width < 0 || height < 0) {
            throw IllegalArgumentException("Requested dimensions are too small: $width$height")
        }
        // FORCE_NONE lets the symbol lookup choose a square or rectangular size; a
        // DATA_MATRIX_SHAPE hint replaces it, and a hint value of another type makes the cast
        // throw ClassCastException.
        var shape = SymbolShapeHint.FORCE_NONE
        if (hints != null) {
            val requestedShape = hints[EncodeHintType.DATA_MATRIX_SHAPE] as SymbolShapeHint?
            if (requestedShape != null) {
                shape = requestedShape
            }
            // Size hints are not supported: any value fails the cast
            if (hints[EncodeHintType.MIN_SIZE] != null) {
                throw ClassCastException()
            }
            if (hints[EncodeHintType.MAX_SIZE] != null) {
                throw ClassCastException()
            }
        }

        //1. step: Data encodation
        val encoded = HighLevelEncoder.encodeHighLevel(contents, shape, null, null)
        // The length of the encoded string is the data codeword count; passing true makes lookup
        // throw rather than return null when no symbol of the allowed shape can hold that many.
        val symbolSize = SymbolInfo.lookup(encoded.length, shape, null, null, true)

        //2. step: ECC generation
        val codewords = ErrorCorrection.encodeECC200(encoded, symbolSize)

        //3. step: Module placement in matrix
        val placement = DefaultPlacement(codewords, symbolSize.symbolDataWidth, symbolSize.symbolDataHeight)
        // place() must run before the loop below reads getBit, since it fills the data-only grid
        // of symbolDataWidth by symbolDataHeight modules.
        placement.place()

        //4. step: low-level encoding
        val regionWidth = symbolSize.matrixWidth
        val regionHeight = symbolSize.matrixHeight
        val matrixWidth = symbolSize.symbolDataWidth
        val matrixHeight = symbolSize.symbolDataHeight
        val fullWidth = symbolSize.symbolWidth
        val fullHeight = symbolSize.symbolHeight
        val placedMatrix: ByteMatrix = ByteMatrix(fullWidth, fullHeight, 0)

        // matrixY is the output row; it runs ahead of the data row y because border rows are
        // inserted.
        var matrixY = 0

        var y = 0
        while (y < matrixHeight) {
            // Fill the top edge with alternate 0 / 1
            var symbolY = y % regionHeight
            // True on the first data row of every region, so a region of 8 rows gets its top row
            // inserted before data rows 0, 8, 16 and so on.
            if (symbolY == 0) {
                var x = 0
                while (x < fullWidth) {
                    placedMatrix.setBit(x, matrixY, (x % 2 == 0))
                    x++
                }
                matrixY++
            }
            // matrixX is the output column and restarts on every data row. In a 10-wide symbol,
            // data column 0 is written at column 1 after the left border at 0, and data column 7
            // at column 8 before the right border at 9, giving exactly fullWidth columns.
            var matrixX = 0
            var x = 0
            while (x < matrixWidth) {
                // Fill the left edge with full 1
                val symbolX = x % regionWidth
                if (symbolX == 0) {
                    placedMatrix.setBit(matrixX, matrixY, true)
                    matrixX++
                }
                placedMatrix.setBit(matrixX, matrixY, placement.getBit(x, y))
                matrixX++

                // Fill the right edge with alternate 0 / 1
                if (symbolX == regionWidth - 1) {
                    // The right edge alternates by the parity of the data row y, not of the output
                    // row matrixY.
                    placedMatrix.setBit(matrixX, matrixY, y % 2 == 0)
                    matrixX++
                }
                x++
            }
            matrixY++

            // Fill the bottom edge with full 1
            if (symbolY == regionHeight - 1) {
                var xp = 0
                while (xp < fullWidth) {
                    placedMatrix.setBit(xp, matrixY, true)
                    xp++
                }
                matrixY++
            }
            y++
        }
        //5. step: BitMatrix generation
        val output = BitMatrix(placedMatrix.width, placedMatrix.height)
        // The loop only sets bits for modules equal to 1, so every other cell must start unset.
        output.clear()
        for (x in 0 until placedMatrix.width) {
            for (y in 0 until placedMatrix.height) {
                // Zero is white in the byte matrix
                if (placedMatrix.get(x, y).toInt() == 1) {
                    output.set(x, y)
                }
            }
        }
        return output
    }

    /**
     * Kind 2 only logs. Kind 3 needs data to be a MediaRow and sets its mode and media file info
     * before asking for a picture, with a kind-13 CallbackDispatcher holding the row to receive
     * the result. Every other kind needs data to be a DeviceInfo and only logs it; data of another
     * type makes the cast throw ClassCastException.
     */
    override fun onClick(data: Any?) {
        when (kind) {
            2 -> Logger2.debug("", "VSDatasetListEditRow: onClick")
            3 -> {
                val mediaRow = data as MediaRow
                mediaRow.setMode(2)
                mediaRow.generateMediaFileInfo(2)
                Logger2.verbose("", "takePicture")
                mediaRow.item.takePicture(mediaRow.mediaId, CallbackDispatcher(13, mediaRow))
            }
            else -> {
                val deviceInfo = data as DeviceInfo
                Logger2.verbose(
                    "",
                    java.lang.String.format("onClick: UnassignedDevices: device=%s", deviceInfo)
                )
            }
        }
    }

    /**
     * Logs the interval and duration whatever the kind; numbers are formatted with the default
     * locale.
     */
    override fun onIntervalSelected(intervalSeconds: Int, durationSeconds: Int) {
        Logger2.verbose(
            "", String.format(
                Locale.getDefault(),
                "onScheduleCompleted: interval=%d, duration=%d", intervalSeconds, durationSeconds
            )
        )
    }

    /**
     * Kinds 5 and 8 only warn when an error is present and differ just in the log tag. Kind 6 and
     * all other kinds share one behaviour: on success they load a bitmap from resInfo.size and
     * recycle it straight away, and on error they log the formatted message. A null size on the
     * success path throws NullPointerException.
     */
    override fun onResult(resInfo: ResourceInfo, error: ErrorInfo?) {
        when (kind) {
            5 -> {
                error?.let { Logger2.warn(MediaPage.TAG, String.format("onResourceUploaded: WARN: %s", error)) }
            }
            6 -> {
                if (error == null) {
                    val bitmap = BitmapSaver.loadBitmap(resInfo.size!!)
                    bitmap?.recycle()
                } else {
                    Logger2.error("", error.formatMessage())
                }
            }
            8 -> {
                error?.let { Logger2.warn("", String.format("onResourceUploaded: WARN: %s", error)) }
            }
            else -> {
                if (error == null) {
                    val bitmap = BitmapSaver.loadBitmap(resInfo.size!!)
                    bitmap?.recycle()
                } else {
                    Logger2.error("", error.formatMessage())
                }
            }
        }

    }

    /**
     * The indicator keeps its current top and bottom; its left and right edges move linearly from
     * the start tab's bounds to the end tab's as fraction goes from 0 to 1. With start left 0, end
     * left 200 and fraction 0.25 the new left is 50. A null tab gives an empty RectF, so that
     * side's edges are taken as 0.
     */
    fun updateIndicatorBounds(tabLayout: TabLayout, startTab: View?, endTab: View?, fraction: Float, indicator: Drawable) {
        val startBounds = getTabBounds(tabLayout, startTab)
        val endBounds = getTabBounds(tabLayout, endTab)
        indicator.setBounds(
            AnimationUtils.lerp(startBounds.left.toInt(), endBounds.left.toInt(), fraction), indicator.bounds.top,
            AnimationUtils.lerp(startBounds.right.toInt(), endBounds.right.toInt(), fraction), indicator.bounds.bottom
        )
    }
    companion object {

        /**
         * With a full-width indicator, or a view that is not a TabView, the tab's own rectangle is
         * used; otherwise the result is a box of the content's size centred on the tab.
         */
        @JvmStatic fun getTabBounds(tabLayout: TabLayout, tab: View?): RectF {
            if (tab == null) {
                return RectF()
            }
            if (tabLayout.isTabIndicatorFullWidth || tab !is TabLayout.TabView) {
                return RectF(tab.left.toFloat(), tab.top.toFloat(), tab.right.toFloat(), tab.bottom.toFloat())
            }
            val tabItemView = tab
            val tabLeft = tabItemView.left
            // The content is the span of the tab's visible children.
            val shown = (0 until tabItemView.childCount).map { tabItemView.getChildAt(it) }
                .filter { it.visibility == View.VISIBLE }
            // The content box spans every visible child, gaps included; with no visible child both
            // sizes are 0.
            val contentWidth = if (shown.isEmpty()) 0 else shown.maxOf { it.right } - shown.minOf { it.left }
            val contentHeight = if (shown.isEmpty()) 0 else shown.maxOf { it.bottom } - shown.minOf { it.top }
            // Only the width is raised to 24dp; the height stays the content height, even when
            // that is 0.
            val minSize: Int = ViewUtils.dpToPx(tabItemView.context, 24).toInt()

            val layoutWidth = if (contentWidth < minSize) minSize else contentWidth
            // Both values are edge sums that are halved below to give the centre. With left 100,
            // right 300 and a 72 px width, the centre is 200 and the box runs from 164 to 236;
            // halving uses integer division, so odd sums round down.
            val tabLeft2: Int = tabLeft + tabItemView.right
            val tabCenterY: Int = tabItemView.top + tabItemView.bottom
            val layoutHalfWidth: Int = layoutWidth / 2
            return RectF((tabLeft2 / 2 - layoutHalfWidth).toFloat(), (tabCenterY / 2 - contentHeight / 2).toFloat(),
                (tabLeft2 / 2 + layoutHalfWidth).toFloat(), (tabCenterY / 2 + contentHeight / 2).toFloat())
        }

        /**
         * Null or empty input returns false after the filter logs a warning; a new list is built
         * just to be counted.
         */
        @JvmStatic fun hasAssignedToMe(list: List<DomainItemContainer>?): Boolean {
            return filterAssignedToMe(list, null).size > 0
        }

        /**
         * Matches are appended to the list passed in, or to a new one when null, and that same
         * list is returned, so earlier entries stay and one list can collect results from several
         * calls. hasBed is checked before bed is read with !!, so items with no bed are skipped;
         * an item given twice is added twice.
         */
        @JvmStatic fun filterAssignedToMe(domainActionList: List<DomainItemContainer>?, list: ArrayList<DomainItemContainer>?): ArrayList<DomainItemContainer> {
            var list = list
            if (list == null) {
                list = ArrayList<DomainItemContainer>()
            }
            if (domainActionList == null || domainActionList.size == 0) {
                Logger2.warn("", "filterOnAssignedToMe: WARN: domain is null or empty")
                return list
            }
            for (domainItem in domainActionList) {
                if (domainItem.item.hasBed() && domainItem.item.bed!!.assignedToMe) {
                    list.add(domainItem)
                }
            }
            return list
        }
        /**
         * True when at least one item has a bed that is disconnected; null or empty input gives
         * false.
         */
        @JvmStatic fun hasDisconnected(list: List<DomainItemContainer>?): Boolean {
            return filterDisconnected(list, null).size > 0
        }


        /**
         * Appends items whose bed is disconnected to the list passed in, or to a new list when
         * null, and returns that list; hasBed guards the !! on bed.
         */
        @JvmStatic fun filterDisconnected(domainActionList: List<DomainItemContainer>?, list: ArrayList<DomainItemContainer>?): ArrayList<DomainItemContainer> {
            var list = list
            if (list == null) {
                list = ArrayList<DomainItemContainer>()
            }
            if (domainActionList == null || domainActionList.size == 0) {
                Logger2.warn("", "filterOnDisconnected: WARN: domain is null or empty")
                return list
            }
            for (domainItem in domainActionList) {
                if (domainItem.item.hasBed() && domainItem.item.bed!!.isDisconnected) {
                    list.add(domainItem)
                }
            }
            return list
        }

        /**
         * True when at least one item has an unassigned bed; null or empty input gives false.
         */
        @JvmStatic fun hasUnassigned(list: List<DomainItemContainer>?): Boolean {
            return filterUnassigned(list, null).size > 0
        }

        /**
         * Appends items whose bed is unassigned, keeping the caller's list as the target when one
         * is given; items with no bed are skipped.
         */
        @JvmStatic fun filterUnassigned(domainActionList: List<DomainItemContainer>?, list: ArrayList<DomainItemContainer>?): ArrayList<DomainItemContainer> {
            var list = list
            if (list == null) {
                list = ArrayList<DomainItemContainer>()
            }
            if (domainActionList == null || domainActionList.size == 0) {
                Logger2.warn("", "filterOnUnassigned: WARN: domain is null or empty")
                return list
            }
            for (domainItem in domainActionList) {
                if (domainItem.item.hasBed() && domainItem.item.bed!!.isUnassigned) {
                    list.add(domainItem)
                }
            }
            return list
        }
        
        /**
         * Every value but 1 and 2, including 0 and negative values, maps to BCMAGenericNotes, and
         * unlike the other mappers no warning is logged.
         */
        @JvmStatic fun notesTypeFromInt(i: Int): NotesType {
            return when (i) {
                1 -> NotesType.BCMAExecutionNotes
                2 -> NotesType.BCMAScanNotes
                else -> NotesType.BCMAGenericNotes
            }
        }

        /**
         * Codes 0 to 5 map in order; any other code logs a localized warning naming the type and
         * returns UNKNOWN.
         */
        @JvmStatic fun ruleOptionTypeFromInt(i: Int): ItemType {
            return when (i) {
                0 -> ItemType.TEXT
                1 -> ItemType.LIST
                2 -> ItemType.INTEGER
                3 -> ItemType.DECIMAL
                4 -> ItemType.XML
                5 -> ItemType.BOOLEAN
                else -> {
                    val locale = Locale.getDefault()
                    SavedStateHelpers.logWarnLocalized(arrayOf<Any>(i), 1, locale, "fromInt: WARN: '%d' not recognized!", "CDSSRuleOptionType")
                    ItemType.UNKNOWN
                }
            }
        }

        /**
         * An unknown code logs a warning and falls back to EQUAL, so it cannot be told apart from
         * code 2 by the result.
         */
        @JvmStatic fun formulaOperatorFromInt(i: Int): ComparisonOperator {
            return when (i) {
                0 -> ComparisonOperator.GREATER
                1 -> ComparisonOperator.GREATER_EQUAL
                2 -> ComparisonOperator.EQUAL
                3 -> ComparisonOperator.LOWER_EQUAL
                4 -> ComparisonOperator.LOWER
                5 -> ComparisonOperator.DIFFERENT
                else -> {
                    val locale = Locale.getDefault()
                    SavedStateHelpers.logWarnLocalized(arrayOf<Any>(i), 1, locale, "fromInt: WARN: '%d' not recognized!", "FormulaOperatorType")
                    ComparisonOperator.EQUAL
                }
            }
        }

        /**
         * Matching is exact and case-sensitive, so "string" is logged and mapped to UNKNOWN.
         */
        @JvmStatic fun parameterValueTypeFromString(str: String): ParameterTypes {
            return when (str) {
                "STRING" -> ParameterTypes.STRING
                "NUMERIC" -> ParameterTypes.NUMERIC
                else -> {
                    val locale = Locale.getDefault()
                    SavedStateHelpers.logWarnLocalized(arrayOf<Any>(str), 1, locale, "fromString: WARN: '%s' not recognized!", "ParameterValueType")
                    ParameterTypes.UNKNOWN
                }
            }
        }

        /**
         * null matches neither case and takes the warning path; the warning names the type by its
         * class's simple name.
         */
        @JvmStatic fun operatorTypeFromString(str: String?): DatasetType {
            return when (str) {
                "Simple" -> DatasetType.SIMPLE
                "Score" -> DatasetType.SCORE
                else -> {
                    val typeName = DatasetType::class.java.simpleName
                    val locale = Locale.getDefault()
                    SavedStateHelpers.logWarnLocalized(arrayOf<Any?>(str), 1, locale, "fromInt: WARN: '%s' not recognized!", typeName)
                    DatasetType.UNKNOWN
                }
            }
        }

        /**
         * Takes the first FunctionKind, in values() order, whose descriptorType equals
         * descriptorType and whose simpleName begins str, then reads the rest of str as a decimal
         * arity. For a kind named Function, "Function12" gives arity 12, while "Function" and
         * "Function1x" give null, as does a str no kind matches. A very long digit run wraps
         * around, as Int arithmetic does.
         */
        @JvmStatic fun parseLevelFromName(str: String, descriptorType: FqName): KindWithArity? {
            var funcOrNull: FunctionKind? = null
            val values = FunctionKind.values()
            var n = 0
            while (true) {
                if (n >= values.size) {
                    break
                }
                val functionClassKind2 = values[n]
                if (functionClassKind2.descriptorType == descriptorType && str.startsWith(functionClassKind2.simpleName, false)
                ) {
                    funcOrNull = functionClassKind2
                    break
                }
                ++n
            }
            val kind: FunctionKind = funcOrNull ?: return null
            val substring = str.substring(kind.simpleName.length)
            var arity: Int? = null
            if (substring.length != 0) {
                var value = 0
                var valid = true
                for (arityChar in substring) {
                    // Subtracting one Char from another gives an Int, so any character outside '0'
                    // to '9' gives a value below 0 or above 9.
                    val digit = arityChar - '0'
                    if (digit < 0 || digit >= 10) {
                        valid = false
                        break
                    }
                    value = value * 10 + digit
                }
                if (valid) {
                    arity = value
                }
            }
            return arity?.let { KindWithArity(kind, it) }
        }

        /**
         * Builds the projection that stands in for a type parameter when it is erased. In or
         * upper-bound flexibility gives Nothing for an in-variant parameter, an out projection of
         * erasedUpperBound when its constructor takes parameters, or a star projection otherwise;
         * lower-bound flexibility gives erasedUpperBound unchanged and invariant.
         */
        @JvmStatic fun projectTypeParameter(
            typeParameter: TypeParameterDescriptor,
            attr: JavaTypeAttributes,
            eraser: TypeParameterUpperBoundEraser,
            erasedUpperBound: KotlinType
        ): TypeProjection {
            var attr = attr
            var baseProjection = true

            // Only raw attributes keep their flexibility, so the FLEXIBLE_LOWER_BOUND branch below
            // is reached only for raw types.
            if (!attr.isRaw) {
                attr = attr.withFlexibility(JavaTypeFlexibility.INFLEXIBLE)
            }
            return when (attr.flexibility) {
                JavaTypeFlexibility.INFLEXIBLE, JavaTypeFlexibility.FLEXIBLE_UPPER_BOUND -> {
                    when (typeParameter.variance) {
                        Variance.INVARIANT, Variance.OUT_VARIANCE -> {}
                        Variance.IN_VARIANCE -> baseProjection = false
                        else -> throw NullPointerException()
                    }
                    // baseProjection is false only for an in-variant parameter, which is projected
                    // to the built-in Nothing type.
                    if (!baseProjection) {
                        TypeProjectionImpl(Variance.INVARIANT, DescriptorUtilsKt.getBuiltIns(typeParameter).nothingType)
                    } else if (erasedUpperBound.constructor.parameters.isNotEmpty()) {
                        TypeProjectionImpl(Variance.OUT_VARIANCE, erasedUpperBound)
                    } else {
                        TypeUtils.makeStarProjection(typeParameter)
                    }
                }
                JavaTypeFlexibility.FLEXIBLE_LOWER_BOUND -> TypeProjectionImpl(Variance.INVARIANT, erasedUpperBound)
                else -> throw ExhaustiveStateException(0)
            }
        }
    }
}
