package app.util

import android.animation.ValueAnimator
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import androidx.savedstate.a_2
import app.access.BarcodeCallbackHandler
import app.archive.Logger2
import app.barcode.DecodeHint
import app.barcode.MatrixWriter
import app.barcode.encoding.EncoderContext
import app.barcode.encoding.ErrorCorrection
import app.barcode.encoding.SymbolShape
import app.barcode.encoding.SymbolSize
import app.barcode.encoding.TextModeEncoder
import app.barcode.writers.AztecWriter
import app.barcode.writers.CodaBarWriter
import app.barcode.writers.EanWriter
import app.barcode.writers.LinearCodeWriter
import app.cdss.model.ComparisonOperator
import app.cdss.model.ItemType
import app.cdss.model.ParameterTypes
import app.collect.dialog.OnIntervalSelectedListener
import app.collections.ExhaustiveStateException
import app.dataset.AttachmentTypeMapper
import types.DatasetType
import app.dgm.util.DgmDispatcher
import app.enums.IntEnums
import app.error.ErrorInfo
import app.files.FileTypeResolver
import app.form.MediaPage
import app.model.NotesType
import app.reflect.functions.FunctionTypes
import app.reflect.kinds.FunctionKind
import app.reflect.kinds.KindWithArity
import app.reflect.model.BitmapSaver
import app.reflect.names.FqName
import app.types.ErrorProjection
import app.types.KotlinTypeRef
import app.types.TypeProjection
import app.types.TypeUtils
import app.types.attributes.TypeAttributes
import app.types.descriptors.TypeParameterDescriptor
import app.animation.InterpolationUtil
import app.ui.dispatch.DeviceInfo
import app.ui.rows.MediaRow
import app.vitals.row.CallbackDispatcher
import app.bytes.ByteMatrix
import com.google.android.material.internal.ViewUtils
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.m_2
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.dorsaza.commonlib.IGenericClickListener
import core.DomainItemContainer
import java.util.Locale
import resource.ResourceInfo
import resource.ResourceResultListener
import tabs.TabItemView

class MultiHandler(@JvmField val kind: Int) : IGenericClickListener, ResourceResultListener, MatrixWriter, OnIntervalSelectedListener {

    constructor(values: IntArray, animator: ValueAnimator) : this(26)

    override fun encode(
        contents: String?,
        format: BarcodeFormat?,
        width: Int,
        height: Int,
        hints: MutableMap<DecodeHint, *>?
    ): BitMatrix {
        if (kind == 22) {
            val encoder: MatrixWriter = when (format!!) {
                BarcodeFormat.AZTEC -> AztecWriter()
                BarcodeFormat.CODABAR -> CodaBarWriter()
                BarcodeFormat.CODE_39 -> LinearCodeWriter(2)
                BarcodeFormat.CODE_93 -> LinearCodeWriter(3)
                BarcodeFormat.CODE_128 -> LinearCodeWriter(1)
                BarcodeFormat.DATA_MATRIX -> MultiHandler(27)
                BarcodeFormat.EAN_8 -> EanWriter(1)
                BarcodeFormat.EAN_13 -> EanWriter(0)
                BarcodeFormat.ITF -> LinearCodeWriter(0)
                BarcodeFormat.MAXICODE -> throw IllegalArgumentException("No encoder available for format " + format)
                BarcodeFormat.PDF_417 -> FileTypeResolver(3)
                BarcodeFormat.QR_CODE -> FileTypeResolver(10)
                BarcodeFormat.RSS_14 -> throw IllegalArgumentException("No encoder available for format " + format)
                BarcodeFormat.RSS_EXPANDED -> throw IllegalArgumentException("No encoder available for format " + format)
                BarcodeFormat.UPC_A -> BarcodeCallbackHandler(6)
                BarcodeFormat.UPC_E -> EanWriter(2)
                BarcodeFormat.UPC_EAN_EXTENSION -> throw IllegalArgumentException("No encoder available for format " + format)
                else -> throw IllegalArgumentException("No encoder available for format " + format)
            }
            return encoder.encode(contents, format, width, height, hints)
        }
        if (contents!!.isEmpty()) {
            throw IllegalArgumentException("Found empty contents")
        }
        if (format != BarcodeFormat.DATA_MATRIX) {
            throw IllegalArgumentException("Can only encode DATA_MATRIX, but got $format")
        }
        if (width < 0 || height < 0) {
            throw IllegalArgumentException("Requested dimensions are too small: $width$height")
        }
        var shape = SymbolShape.FORCE_NONE
        if (hints != null) {
            val requestedShape = hints[DecodeHint.DATA_MATRIX_SHAPE] as SymbolShape?
            if (requestedShape != null) {
                shape = requestedShape
            }
            // Size hints are not supported: any value fails the cast
            if (hints[DecodeHint.MIN_SIZE] != null) {
                throw ClassCastException()
            }
            if (hints[DecodeHint.MAX_SIZE] != null) {
                throw ClassCastException()
            }
        }

        //1. step: Data encodation
        val encoderVector: Array<AttachmentTypeMapper> = arrayOf(
            AttachmentTypeMapper(3),
            AttachmentTypeMapper(5),
            TextModeEncoder(0),
            TextModeEncoder(1),
            AttachmentTypeMapper(6),
            AttachmentTypeMapper(4)
        )
        var encoderInfo = EncoderContext(contents)
        encoderInfo.shape = shape

        if (contents.startsWith("") && contents.endsWith("")) {
            encoderInfo.appendChar(236.toChar())
            encoderInfo.segmentMode = 2

            encoderInfo.position += 7
        } else if (contents.startsWith("") &&
            contents.endsWith("")
        ) {
            encoderInfo.appendChar(237.toChar())
            encoderInfo.segmentMode = 2
            encoderInfo.position += 7
        }

        var encodingMode = 0 //Default mode
        while (encoderInfo.hasMore()) {
            encoderVector[encodingMode].encodeInto(encoderInfo)
            if (encoderInfo.pendingMode >= 0) {
                encodingMode = encoderInfo.pendingMode
                encoderInfo.pendingMode = -1
            }
        }

        val encodedData = encoderInfo.codewords

        var encodedLength = encodedData.length

        encoderInfo.updateSymbolInfo(encodedData.length)
        val capacity = ( encoderInfo.symbolLimit!!.capacity )

        if (( encodedLength < capacity) &&
            (encodingMode != 0 && encodingMode != 5)
        ) {
            encoderInfo.appendChar(254.toChar())
        }

        // Padding
        if (encodedData.length < capacity) {
            encodedData.append(129.toChar())
        }
        while (encodedData.length < capacity) {
            val pseudoRandom = (encodedData.length + 1) * 149 % 253
            val temp = pseudoRandom + 130
            val randomCodeword = if (temp <= 254) temp else pseudoRandom - 124
            encodedData.append(randomCodeword.toChar())
        }

        val encodedString = encodedData.toString()
        val symbolSize = SymbolSize.forSize(encodedString.length, shape)

        //2. step: ECC generation
        val table: IntArray = ErrorCorrection.table
        if (encodedString.length != symbolSize.dataCodewords ) {
            throw IllegalArgumentException(
                "The number of codewords does not match the selected symbol"
            )
        }
        val sb = StringBuilder(symbolSize.dataCodewords + symbolSize.ecCodewords )
            .append(encodedString)
        var blockCount: Int = symbolSize.blockCount()

        if (blockCount == 1) {
            val ecc: String = ErrorCorrection.compute(symbolSize.ecCodewords , encodedString)
            sb.append(ecc)
        } else {
            sb.setLength(sb.capacity())
            val dataSizes = IntArray(blockCount)
            val errorSizes = IntArray(blockCount)
            val startPos = IntArray(blockCount)
            for (i in 0 until blockCount) {
                dataSizes[i] = symbolSize.blockDataLength(i + 1)
                errorSizes[i] = symbolSize.eccPerBlock
                startPos[i] = 0
                if (i > 0) {
                    startPos[i] = startPos[i - 1] + dataSizes[i]
                }
            }
            for (block in 0 until blockCount) {
                val temp = StringBuilder(dataSizes[block])
                var d = block
                while (d < symbolSize.dataCodewords ) {
                    temp.append(encodedString[d])
                    d += blockCount
                }
                val blockPart: String = ErrorCorrection.compute(errorSizes[block], temp.toString())
                var e = 0
                var index = block
                while (index < errorSizes[block] * blockCount) {
                    sb.setCharAt(symbolSize.dataCodewords  + index, blockPart[e])
                    index += blockCount
                    e++
                }
            }
        }
        val codewords = sb.toString()

        //3. step: Module placement in matrix
        val cmatrix: m_2 =
            m_2(codewords, symbolSize.symbolDataWidth * symbolSize.regionsCols, symbolSize.symbolDataHeight * symbolSize.regionsRows)
        val numrows = cmatrix.b
        val numcols = cmatrix.a
        var codewordPosition = 0
        var row = 4
        var col = 0
        val grid: ByteArray = cmatrix.d as ByteArray

        do {
            if (row == numcols && col == 0) {
                cmatrix.j(numcols - 1, 0, codewordPosition, 1)
                cmatrix.j(numcols - 1, 1, codewordPosition, 2)
                cmatrix.j(numcols - 1, 2, codewordPosition, 3)
                cmatrix.j(0, numrows - 2, codewordPosition, 4)
                cmatrix.j(0, numrows - 1, codewordPosition, 5)
                cmatrix.j(1, numrows - 1, codewordPosition, 6)
                cmatrix.j(2, numrows - 1, codewordPosition, 7)
                cmatrix.j(3, numrows - 1, codewordPosition, 8)
                codewordPosition++
            }
            if (row == numcols - 2 && col == 0 && numrows % 4 != 0) {
                cmatrix.j(numcols - 3, 0, codewordPosition, 1)
                cmatrix.j(numcols - 2, 0, codewordPosition, 2)
                cmatrix.j(numcols - 1, 0, codewordPosition, 3)
                cmatrix.j(0, numrows - 4, codewordPosition, 4)
                cmatrix.j(0, numrows - 3, codewordPosition, 5)
                cmatrix.j(0, numrows - 2, codewordPosition, 6)
                cmatrix.j(0, numrows - 1, codewordPosition, 7)
                cmatrix.j(1, numrows - 1, codewordPosition, 8)
                codewordPosition++
            }
            if (row == numcols - 2 && col == 0 && numrows % 8 == 4) {
                cmatrix.j(numcols - 3, 0, codewordPosition, 1)
                cmatrix.j(numcols - 2, 0, codewordPosition, 2)
                cmatrix.j(numcols - 1, 0, codewordPosition, 3)
                cmatrix.j(0, numrows - 2, codewordPosition, 4)
                cmatrix.j(0, numrows - 1, codewordPosition, 5)
                cmatrix.j(1, numrows - 1, codewordPosition, 6)
                cmatrix.j(2, numrows - 1, codewordPosition, 7)
                cmatrix.j(3, numrows - 1, codewordPosition, 8)
                codewordPosition++
            }
            if (row == numcols + 4 && col == 2 && numrows % 8 == 0) {
                cmatrix.j(numcols - 1, 0, codewordPosition, 1)
                cmatrix.j(numcols - 1, numrows - 1, codewordPosition, 2)
                cmatrix.j(0, numrows - 3, codewordPosition, 3)
                cmatrix.j(0, numrows - 2, codewordPosition, 4)
                cmatrix.j(0, numrows - 1, codewordPosition, 5)
                cmatrix.j(1, numrows - 3, codewordPosition, 6)
                cmatrix.j(1, numrows - 2, codewordPosition, 7)
                cmatrix.j(1, numrows - 1, codewordPosition, 8)
                codewordPosition++
            }
            do {
                if (row < numcols && col >= 0 && grid[row * numrows + col] < 0) {
                    cmatrix.m(row, col, codewordPosition++)
                }
                row -= 2
                col += 2
            } while (row >= 0 && col < numrows)
            row++
            col += 3
            do {
                if (row >= 0 && col < numrows && grid[row * numrows + col] < 0) {
                    cmatrix.m(row, col, codewordPosition++)
                }
                row += 2
                col -= 2
            } while (row < numcols && col >= 0)
            row += 3
            col++
        } while (row < numcols || col < numrows)
        if (grid[numcols * numrows - 1] < 0) {
            grid[numcols * numrows - 1] = 1.toByte()
            grid[(numcols - 2) * numrows + numrows - 2] = 1.toByte()
        }

        //4. step: low-level encoding
        val matrixWidth = symbolSize.symbolDataWidth * symbolSize.regionsCols
        val matrixHeight = symbolSize.symbolDataHeight * symbolSize.regionsRows
        val fullWidth = symbolSize.symbolDataWidth * symbolSize.regionsCols +
                (symbolSize.regionsCols * 2)
        val fullHeight = symbolSize.symbolDataHeight * symbolSize.regionsRows +
                (symbolSize.regionsRows * 2)
        val placedMatrix: ByteMatrix = ByteMatrix(fullWidth, fullHeight, 0)

        var matrixY = 0

        var y = 0
        while (y < matrixHeight) {
            // Fill the top edge with alternate 0 / 1
            var symbolY = y % symbolSize.symbolDataHeight 
            if (symbolY == 0) {
                var x = 0
                while (x < fullWidth) {
                    placedMatrix.setBit(x, matrixY, (x % 2 == 0))
                    x++
                }
                matrixY++
            }
            var matrixX = 0
            var x = 0
            while (x < matrixWidth) {
                // Fill the left edge with full 1
                val symbolX = x % symbolSize.symbolDataWidth 
                if (symbolX == 0) {
                    placedMatrix.setBit(matrixX, matrixY, true)
                    matrixX++
                }
                placedMatrix.setBit(matrixX, matrixY, grid[y * numrows + x].toInt() == 1)
                matrixX++

                // Fill the right edge with alternate 0 / 1
                if (symbolX == symbolSize.symbolDataWidth  - 1) {
                    placedMatrix.setBit(matrixX, matrixY, y % 2 == 0)
                    matrixX++
                }
                x++
            }
            matrixY++

            // Fill the bottom edge with full 1
            if (symbolY == symbolSize.symbolDataHeight - 1) {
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
        output.clear()
        for (x in 0 until placedMatrix.width) {
            for (y in 0 until placedMatrix.height) {
                // Zero is white in the byte matrix
                if (placedMatrix.get(x, y) == 1) {
                    output.set(x, y)
                }
            }
        }
        return output
    }

    override fun onClick(device: Any?) {
        when (kind) {
            2 -> Logger2.debug("", "VSDatasetListEditRow: onClick")
            3 -> {
                val mediaRow = device as MediaRow
                mediaRow.setMode(2)
                Logger2.verbose("", "takePicture")
                mediaRow.item.dispatch(mediaRow.mediaId, CallbackDispatcher(13, mediaRow))
            }
            else -> {
                val deviceInfo = device as DeviceInfo
                Logger2.verbose(
                    "",
                    java.lang.String.format("onClick: UnassignedDevices: device=%s", deviceInfo)
                )
            }
        }
    }

    override fun onIntervalSelected(dateIndex: Int, interval: Int) {
        Logger2.verbose(
            "", String.format(
                Locale.getDefault(),
                "onScheduleCompleted: interval=%d, duration=%d", dateIndex, interval
            )
        )
    }

    override fun onResult(resInfo: ResourceInfo, error: ErrorInfo?) {
        when (kind) {
            5 -> {
                error?.let { Logger2.warn(MediaPage.TAG, String.format("onResourceUploaded: WARN: %s", error)) }
            }
            6 -> {
                if (error == null) {
                    val bitmap = BitmapSaver.loadBitmap(resInfo.size!!)
                    bitmap.recycle()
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
                    bitmap.recycle()
                } else {
                    Logger2.error("", error.formatMessage())
                }
            }
        }

    }

    fun updateIndicatorBounds(tabLayout: TabLayout, startTab: View?, endTab: View?, fraction: Float, indicator: Drawable) {
        val startBounds = getTabBounds(tabLayout, startTab)
        val endBounds = getTabBounds(tabLayout, endTab)
        indicator.setBounds(
            InterpolationUtil.lerp(fraction, startBounds.left.toInt(), endBounds.left.toInt()), indicator.bounds.top,
            InterpolationUtil.lerp(fraction, startBounds.right.toInt(), endBounds.right.toInt()), indicator.bounds.bottom
        )
    }
    companion object {

        @JvmStatic fun getTabBounds(tabLayout: TabLayout, tab: View?): RectF {
            if (tab == null) {
                return RectF()
            }
            if (tabLayout.isTabIndicatorFullWidth || tab !is TabItemView) {
                return RectF(tab.left.toFloat(), tab.top.toFloat(), tab.right.toFloat(), tab.bottom.toFloat())
            }
            val tabItemView = tab
            val tabLeft = tabItemView.left
            val contentWidth = tabItemView.getContentWidth()
            val contentHeight = tabItemView.getContentHeight()
            val minSize: Int = ViewUtils.dpToPx(tabItemView.context, 24).toInt()

            val layoutWidth = if (contentWidth < minSize) minSize else contentWidth
            val tabLeft2: Int = tabLeft + tabItemView.right
            val tabCenterY: Int = tabItemView.top + tabItemView.bottom
            val layoutHalfWidth: Int = layoutWidth / 2
            return RectF((tabLeft2 / 2 - layoutHalfWidth).toFloat(), (tabCenterY / 2 - contentHeight / 2).toFloat(),
                (tabLeft2 / 2 + layoutHalfWidth).toFloat(), (tabCenterY / 2 + contentHeight / 2).toFloat())
        }

        @JvmStatic fun hasAssignedToMe(list: List<DomainItemContainer>?): Boolean {
            return filterAssignedToMe(list, null).size > 0
        }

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
                if (domainItem.item.hasDevice() && domainItem.item.device!!.assignedToMe) {
                    list.add(domainItem)
                }
            }
            return list
        }
        @JvmStatic fun hasDisconnected(list: List<DomainItemContainer>?): Boolean {
            return filterDisconnected(list, null).size > 0
        }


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
                if (domainItem.item.hasDevice() && domainItem.item.device!!.isDisconnected) {
                    list.add(domainItem)
                }
            }
            return list
        }

        @JvmStatic fun hasUnassigned(list: List<DomainItemContainer>?): Boolean {
            return filterUnassigned(list, null).size > 0
        }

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
                if (domainItem.item.hasDevice() && domainItem.item.device!!.isUnassigned) {
                    list.add(domainItem)
                }
            }
            return list
        }
        
        @JvmStatic fun notesTypeFromInt(i: Int): NotesType {
            return when (i) {
                1 -> NotesType.BCMAExecutionNotes
                2 -> NotesType.BCMAScanNotes
                else -> NotesType.BCMAGenericNotes
            }
        }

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
                    a_2.n(arrayOf<Any>(i), 1, locale, "fromInt: WARN: '%d' not recognized!", "CDSSRuleOptionType")
                    ItemType.UNKNOWN
                }
            }
        }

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
                    a_2.n(arrayOf<Any>(i), 1, locale, "fromInt: WARN: '%d' not recognized!", "FormulaOperatorType")
                    ComparisonOperator.EQUAL
                }
            }
        }

        @JvmStatic fun parameterValueTypeFromString(str: String): ParameterTypes {
            return when (str) {
                "STRING" -> ParameterTypes.STRING
                "NUMERIC" -> ParameterTypes.NUMERIC
                else -> {
                    val locale = Locale.getDefault()
                    a_2.n(arrayOf<Any>(str), 1, locale, "fromString: WARN: '%s' not recognized!", "ParameterValueType")
                    ParameterTypes.UNKNOWN
                }
            }
        }

        @JvmStatic fun operatorTypeFromString(str: String?): DatasetType {
            return when (str) {
                "Simple" -> DatasetType.SIMPLE
                "Score" -> DatasetType.SCORE
                else -> {
                    val typeName = DatasetType.typeName
                    val locale = Locale.getDefault()
                    a_2.n(arrayOf<Any?>(str), 1, locale, "fromInt: WARN: '%s' not recognized!", typeName)
                    DatasetType.UNKNOWN
                }
            }
        }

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

        @JvmStatic fun projectTypeParameter(
            p: TypeParameterDescriptor,
            attr: TypeAttributes,
            eraser: DgmDispatcher,
            erasedUpperBound: KotlinTypeRef
        ): TypeProjection {
            var attr = attr
            var baseProjection = true

            if (!attr.isRawType) {
                attr = attr.withFlags(1)
            }
            return when (IntEnums.decrementChecked(attr.flags)) {
                0, 1 -> {
                    when (p.getVariance()) {
                        1, 3 -> {}
                        2 -> baseProjection = false
                        else -> throw NullPointerException()
                    }
                    if (!baseProjection) {
                        ErrorProjection(1, FunctionTypes.of(p).defaultType())
                    } else if (erasedUpperBound.constructor.parameters.isNotEmpty()) {
                        ErrorProjection(3, erasedUpperBound)
                    } else {
                        TypeUtils.defaultType(p, attr)
                    }
                }
                2 -> ErrorProjection(1, erasedUpperBound)
                else -> throw ExhaustiveStateException(0)
            }
        }
    }
}
