package app.diary.generated

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDeleteReqDTO
import com.dorsaza.commonlib.analytics.schema.Tag
import com.dorsaza.commonlib.exception.CodedError
import com.dorsaza.commonlib.exception.UMSError
import com.dorsaza.commonlib.network.http.CallbackDispatcher

import analytics.Analytics
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationDescriptorImpl as AnnotationInfo
import app.diary.NoteRequestCallback as DiaryApiCallback
import kotlin.reflect.jvm.internal.impl.builtins.StandardNames as BuiltInNames
import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns as BuiltInTypes
import app.dialog.ErrorCallback
import app.data.RecordStore
import app.dialog.ResultCallback
import kotlin.reflect.jvm.internal.impl.types.checker.KotlinTypeChecker.TypeConstructorEquality as EqualityAxioms
import kotlin.reflect.jvm.internal.impl.types.checker.TypeIntersector as IntersectionBuilder
import version.Scheduler
import checker.TypeChecks
import checker.TypeHolder
import kotlin.reflect.jvm.internal.impl.types.model.CaptureStatus as TypeRenderInfo
import kotlin.reflect.jvm.internal.impl.resolve.constants.AnnotationValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.ArrayValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.ByteValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.CharValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.KClassValue as ClassLiteralValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.EnumValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.ErrorValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.IntValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.LongValue
import constants.ScalarValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.ShortValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.StringValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.TypedArrayValue
import constants.UnsignedValue
import app.reflect.model.BitmapSaver
import kotlin.reflect.KClass as ClassRef
import app.reflect.model.TypeRef
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor as ClassInfo
import kotlin.reflect.jvm.internal.impl.descriptors.FindClassInModuleKt as ClassLookup
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor as ModuleInfo
import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement as SourceElements
import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor as TypeParameter
import kotlin.reflect.jvm.internal.impl.resolve.DescriptorUtils as DescriptorChecks
import kotlin.reflect.jvm.internal.impl.types.error.ErrorTypeKind as ErrorKind
import kotlin.reflect.jvm.internal.impl.types.error.ErrorUtils as ErrorTypes
import app.analytics.events.AnalyticsEvent
import functions.SerializerFactory
import galois.GaloisField
import galois.GaloisPoly
import grid.GridChartView
import grid.GridRenderCallback
import griddata.GridRow
import kotlin.reflect.jvm.internal.impl.resolve.calls.inference.CapturedType
import inference.ProjectionHolder
import jvmtypes.FlaggedType
import keys.NameKey
import listeners.RowClickListener
import app.archive.Logger2 as AppLog
import kotlin.reflect.jvm.internal.impl.descriptors.NotFoundClasses as LookupEntry
import mapping.PatientMapper
import kotlin.reflect.jvm.internal.impl.types.model.ArgumentList
import kotlin.reflect.jvm.internal.impl.types.model.TypeArgumentListMarker as ArgumentListMarker
import kotlin.reflect.jvm.internal.impl.types.model.CapturedTypeMarker
import kotlin.reflect.jvm.internal.impl.types.model.TypeConstructorMarker as ConstructorMarker
import kotlin.reflect.jvm.internal.impl.types.model.SimpleTypeMarker
import kotlin.reflect.jvm.internal.impl.types.model.KotlinTypeMarker as TypeMarker
import app.form.ui.MediaGroupViewHolder as MediaViewer
import app.dialog.ConfirmCallback
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.Flags
import app.diary.model2.DiaryNote
import galois.GaloisField as ModulusField
import kotlin.reflect.jvm.internal.impl.name.Name
import app.diary.ui.PatientNotesFragment as NoteDetailFragment
import app.callbacks.ObjectCallback as JsonResponseParser
import patients.PatientItem
import picture.PictureView
import presenters.BasePresenter
import presenters.SearchPresenter
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.Annotation as ProtoAnnotation
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.Annotation.Argument.Value as ProtoValue
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.Annotation.Argument.Value.Type as ProtoValueType
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.QualifiedNameTable
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.StringTable
import kotlin.reflect.jvm.internal.impl.protobuf.GeneratedMessageLite.ExtendableMessage
import kotlin.reflect.jvm.internal.impl.protobuf.GeneratedMessageLite.ExtensionDescriptor as FieldDescriptor
import protowire.FieldSet
import kotlin.reflect.jvm.internal.impl.protobuf.MessageLite as ProtoMessage
import kotlin.reflect.jvm.internal.impl.protobuf.WireFormat.FieldType as WireFieldType
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.NameResolverUtilKt as NameResolvers
import search.SearchItemHolder
import state.MediaTypeResolver as NoteStatus
import app.ui.attachment.NoteAttachmentImageView as ThumbnailView
import kotlin.reflect.jvm.internal.impl.types.KotlinType as BaseType
import kotlin.reflect.jvm.internal.impl.types.KotlinType as DeclaredType
import kotlin.reflect.jvm.internal.impl.types.FlexibleType
import kotlin.reflect.jvm.internal.impl.types.SimpleType
import kotlin.reflect.jvm.internal.impl.types.TypeProjection as TypeArgument
import kotlin.reflect.jvm.internal.impl.types.TypeConstructor
import types.TypeDetail
import kotlin.reflect.jvm.internal.impl.types.KotlinTypeFactory as TypeFactory
import kotlin.reflect.jvm.internal.impl.types.TypeUtils
import kotlin.reflect.jvm.internal.impl.types.WrappedType
import app.util.ToastUtils
import units.Dimensions
import variance.VarianceMapping

import java.lang.ref.SoftReference
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap

// Roles of the holder that copy kotlin-reflect, protobuf, serialization and Reed-Solomon internals.
class VariantHolderRoles(
    val kind: Int,
    val owner: Any?,
    var state: Any?,
) : RecordStore, ConfirmCallback, ResultCallback, ErrorCallback, Scheduler {
    /**
     * A null map leaves areEquivalent with only the identity and axiom checks.
     */
    constructor(classesSet: HashMap<TypeConstructor, TypeConstructor>?, equalityAxioms: EqualityAxioms) : this(
        kind = 11,
        owner = classesSet,
        state = equalityAxioms,
    )

    constructor() : this(
        kind = 16,
        owner = Rect(),
        state = Rect(),
    )

    constructor(s: ExtendableMessage) : this(
        kind = 9,
        owner = s.extensions.fields.entries.iterator(),
        state = null,
    ) {
        // Primes state with the first extension entry so writeUntil can compare its number before
        // writing anything. It stays null when there are no extensions.
        val iterator = owner as Iterator<*>
        if (iterator.hasNext()) state = iterator.next()
    }

    constructor(mc: PatientMapper, _classes: HashMap<*, *>, _constructors: HashMap<*, *>) : this(
        kind = 4,
        owner = mc,
        state = _classes,
    )

    /**
     * The generator list is indexed by degree; encode extends it from this entry.
     */
    constructor(field: GaloisField) : this(
        kind = 5,
        owner = field,
        state = null,
    ) {
        // Start with deg-0 "1".
        state = arrayListOf(GaloisPoly(field, intArrayOf(1)))
    }

    constructor(ctx: SerializerFactory, flag: Int) : this(
        kind = flag,
        owner = ctx,
        state = null,
    ) {
        // getCached takes the CacheClassValue branch only for kind 0 and casts state to the map
        // for every other kind. Only flag 0 or 1 therefore matches state to the branch getCached
        // takes.
        state = if (flag == 1) ConcurrentHashMap<Class<*>, CacheEntry>() else CacheClassValue()
    }

    constructor(strings: StringTable, qualifiedNames: QualifiedNameTable) : this(
        kind = 6,
        owner = strings,
        state = qualifiedNames,
    )

    constructor(module: ModuleInfo, notFoundClasses: LookupEntry) : this(
        kind = 17,
        owner = module,
        state = notFoundClasses,
    )

    constructor(holder: SearchItemHolder, patient: PatientItem) : this(
        kind = 10,
        owner = patient,
        state = holder,
    )

    override fun onSuccess(s: Any?) {
        val actual = s as Bitmap
        val that = owner as PictureView
        AppLog.verbose(that.logTag, String.format("setRoundCornersBitmap::onSuccess (%dx%d)", actual.width, actual.height))
        val img = that.imgPictureView
        img.setImageDrawable(BitmapDrawable(that.context.resources, actual))
    }

    override fun onError(error: UMSError?) {
        val that = owner as PictureView
        AppLog.warn(that.logTag, String.format("setRoundCornersBitmap::onFailure: %s", error))
        val img = that.imgPictureView
        img.setImageDrawable(BitmapDrawable(that.context.resources, state as Bitmap))
    }

    override fun onConfirm() {
        // The holder is read from state and the patient from owner, matching the kind 10
        // constructor. Nothing happens when the presenter has no activity.
        val presenter: BasePresenter = (state as SearchItemHolder).presenter as SearchPresenter
        presenter.activity?.let {
            it.selectPatient(owner as PatientItem)
            it.finish()
            Analytics.track(AnalyticsEvent(5, 3).addTag(Tag.ORIGIN, "SEARCH"))
        }
    }

    override fun onCompleted(error: UMSError?) {
        val reference = owner as GridChartView
        val logTag = reference.logTag
        AppLog.verbose(logTag, "renderizeGrid::onCompleted")

        // Loading is cleared before the empty-data check, so both exits leave the view idle. The
        // callback gets null on both exits.
        GridChartView.clearLoading(reference)
        val gridData = reference.gridData
        val timestamps = gridData.getTimestamps()
        val callback = state as GridRenderCallback
        if (timestamps.isEmpty()) {
            androidx.savedstate.SavedStateHelpers.logInfo(
                "renderizeGrid: WARN: no data! searchKey=%s", 1, logTag,
                arrayOf<Any?>(reference.searchKey)
            )
            reference.contentView?.visibility = View.GONE
            callback.onCompleted(null)
            return
        }
        reference.contentView?.visibility = View.VISIBLE

        // Rebuild the column of parameter labels, one row per grid entry
        val rows = gridData.rows
        if (rows.isEmpty()) {
            androidx.savedstate.SavedStateHelpers.logWarn("addParamLabels: WARN: adding %d rows..", 1, logTag, arrayOf<Any?>(rows.size))
        } else {
            androidx.savedstate.SavedStateHelpers.logInfo("addParamLabels: adding %d rows..", 1, logTag, arrayOf<Any?>(rows.size))
        }
        // Without the labels container only the labels are skipped; the value columns below are
        // still refreshed.
        if (reference.labelsContainer == null) {
            AppLog.warn(logTag, "addParamLabels: FATAL ERROR! Some views are null!")
        } else {
            val context = reference.context
            val inflater = LayoutInflater.from(context)
            reference.labelsContainer!!.removeAllViews()
            val size = rows.size
            var rowIndex = 0
            for (i in 0 until size) {
                val row = rows[i] as GridRow
                androidx.savedstate.SavedStateHelpers.logInfo("addParamLabels: adding item #%d %s", 2, logTag, arrayOf<Any?>(i, row))
                val label = row.label
                if (row.isHeader) {
                    val view = inflater.inflate(2131493330, null)
                    val layout = view.findViewById<LinearLayout>(2131297541)
                    val cell = inflater.inflate(2131493327, layout)
                    val labelText = cell.findViewById<TextView>(2131297511)
                    labelText.text = label
                    labelText.layoutParams.height = context.resources.getDimension(2131166076).toInt()
                    (labelText.layoutParams as LinearLayout.LayoutParams).topMargin =
                        Dimensions.dpToPx(context, -1.0f).toInt()
                    (labelText.layoutParams as LinearLayout.LayoutParams).bottomMargin =
                        Dimensions.dpToPx(context, 1.0f).toInt()
                    labelText.textSize = 12.0f
                    reference.labelsContainer!!.addView(layout)
                    // Row striping restarts after each header
                    rowIndex = 0
                } else {
                    // Even rows counted from the last header get the stripe colour. Example:
                    // header, r, r, r colours the first and third rows.
                    val isEven = rowIndex % 2 == 0
                    rowIndex++
                    val view = inflater.inflate(2131493331, null)
                    val layout = view.findViewById<LinearLayout>(2131297539)
                    val labelLayout = view.findViewById<LinearLayout>(2131297541)
                    val markerLayout = view.findViewById<LinearLayout>(2131297543)
                    val labelCell = inflater.inflate(2131493327, labelLayout)
                    val markerCell = inflater.inflate(2131493327, markerLayout)
                    val labelText = labelCell.findViewById<TextView>(2131297511)
                    val valueText = labelCell.findViewById<TextView>(2131297513)
                    val markerText: View = markerCell.findViewById<TextView>(2131297513)
                    if (isEven) {
                        val color = context.resources.getColor(2131099868)
                        labelLayout.setBackgroundColor(color)
                        markerLayout.setBackgroundColor(color)
                    }
                    labelText.text = label
                    valueText.text = row.value
                    valueText.visibility = View.VISIBLE
                    markerText.visibility = View.VISIBLE
                    labelText.setTypeface(null, 0)
                    view.setOnClickListener(RowClickListener(1, reference, row))
                    (labelLayout.layoutParams as LinearLayout.LayoutParams).weight = 9.7f
                    (markerLayout.layoutParams as LinearLayout.LayoutParams).weight = 0.3f
                    reference.labelsContainer!!.addView(layout)
                }
            }
        }

        val element = reference.valuesAdapter
        val timestampSet = element.timestamps

        // Cleared before refilling so the adapter mirrors exactly the current keys of
        // valuesByTime.
        timestampSet.clear()
        timestampSet.addAll(element.gridData.valuesByTime.keys)
        AppLog.info(element.logTag, String.format("forceRefreshData: timestamps: %d %s", timestampSet.size, timestampSet))
        reference.valuesAdapter.notifyDataSetChanged()

        // Replaced before the notify and the scroll, because the scroll target is read from this
        // list's size.
        reference.headerTimestamps.clear()
        reference.headerTimestamps.addAll(timestamps)

        reference.headersTimeAdapter.notifyDataSetChanged()

        // Both lists scroll to the same last column to stay aligned.
        if (reference.headerTimestamps.size > 1) {
            reference.valuesRecyclerView.scrollToPosition(reference.headerTimestamps.size - 1)
            reference.listHeadersTime.scrollToPosition(reference.headerTimestamps.size - 1)
        }
        callback.onCompleted(null)
    }

    override fun fetchRecord(entity: TypeMarker): SimpleType? {
        return TypeChecks.fetchRecord(entity)
    }

    override fun loadDetails(main: SimpleTypeMarker, forInline: Boolean): SimpleType {
        return TypeChecks.loadDetails(main, forInline)
    }

    override fun getDetails(main: FlexibleType): SimpleType {
        return TypeChecks.getDetails(main)
    }

    override fun getParentRef(entity: TypeMarker): FlexibleType? {
        return TypeChecks.getParentRef(entity)
    }

    override fun getDetails2(main: FlexibleType): SimpleType {
        return TypeChecks.getDetails2(main)
    }

    override fun invalidateCache(entity: TypeMarker) {
        TypeChecks.getParentRef(entity)
    }

    override fun getEntryFor(e: SimpleTypeMarker): ArgumentListMarker {
        return TypeChecks.getEntryFor(e)
    }

    override fun merge(d: SimpleTypeMarker, other: SimpleTypeMarker): BaseType {
        return TypeChecks.merge(this, d, other)
    }

    override fun getRoot(d: SimpleTypeMarker): SimpleTypeMarker {
        // Falls back to d itself when it has no attributes.
        return TypeChecks.getAttributes(d)?.let { TypeChecks.getBound(it) } ?: d
    }

    override fun getDisplayName(d: SimpleTypeMarker): SimpleType {
        return TypeChecks.getDisplayName(d)
    }

    override fun getHolder(ctx: SimpleTypeMarker): TypeHolder {
        return TypeChecks.getHolder(this, ctx)
    }

    override fun getPriority(d: ConstructorMarker): Int {
        return TypeChecks.getPriority(d)
    }

    override fun indexOfEntry(entry: ArgumentListMarker): Int {
        return if (entry is SimpleTypeMarker) {
            TypeChecks.getCount(entry as TypeMarker)
        } else if (entry is ArgumentList) entry.size
        else error("unknown type argument list type: $entry, ${entry::class}")
    }

    override fun getCount(r: TypeMarker): Int {
        return TypeChecks.getCount(r)
    }

    override fun getAttributes(d: SimpleTypeMarker): WrappedType? {
        return TypeChecks.getAttributes(d)
    }

    override fun getAttributes2(d: TypeMarker): TypeMarker? {
        return TypeChecks.getAttributes2(this, d)
    }

    override fun getOwnerInfo(p: TypeMarker): TypeConstructor? {
        return TypeChecks.getMetadata(TypeChecks.fetchRecord(p) ?: resolveDetails(p))
    }

    override fun getMetadata(d: SimpleTypeMarker): TypeConstructor? {
        return TypeChecks.getMetadata(d)
    }

    override fun getString(idx: Int): String {
        return (owner as StringTable).getString(idx)
    }

    override fun getChildren(e: ConstructorMarker): Collection<*>? {
        return TypeChecks.getChildren(e)
    }

    override fun getBinding(c: TypeMarker): BaseType? {
        return TypeChecks.getBinding(c)
    }

    override fun copyOf(r: CapturedTypeMarker): BaseType? {
        return TypeChecks.copyOf(r)
    }

    override fun wrap(s: TypeArgument): BaseType? {
        return TypeChecks.wrap(s)
    }

    override fun countSlots(reg: CapturedTypeMarker): Int {
        return TypeChecks.countSlots(reg)
    }

    override fun getSlot(c: ConstructorMarker, args: Int): TypeParameter? {
        return TypeChecks.getSlot(c, args)
    }

    override fun isSameAs(m: SimpleTypeMarker, n: SimpleTypeMarker): Boolean {
        return TypeChecks.isSameAs(m, n)
    }

    override fun isAvailable(i: TypeArgument): Boolean {
        return TypeChecks.isAvailable(i)
    }

    override fun matches(r: TypeParameter, m: ConstructorMarker): Boolean {
        return TypeChecks.matches(r, m)
    }

    override fun refresh(w: SimpleTypeMarker) {
        TypeChecks.refresh(w)
    }

    override fun isSelected2(r: SimpleTypeMarker): Boolean {
        return TypeChecks.isVisible(TypeChecks.getMetadata(r))
    }

    override fun isSelected(e: SimpleTypeMarker): Boolean {
        return TypeChecks.isSelected(e)
    }

    override fun getPatient(ctx: TypeMarker): SimpleType {
        // A flexible type yields getDetails2 of it; otherwise fetchRecord must return non-null or
        // !! throws NullPointerException. resolveDetails follows the same rule with getDetails.
        return TypeChecks.getParentRef(ctx)?.let { TypeChecks.getDetails2(it) } ?: TypeChecks.fetchRecord(ctx)!!
    }

    override fun canEdit(w: ConstructorMarker): Boolean {
        return TypeChecks.canEdit(w)
    }

    override fun getTags(l: SimpleTypeMarker): Set<*>? {
        return TypeChecks.getTags(this, l)
    }

    override fun assignOwner(handle: SimpleTypeMarker, request: ConstructorMarker) {
    }

    override fun removeItem(w: SimpleTypeMarker) {
        TypeChecks.removeItem(w)
    }

    override fun resolveDetails(e: TypeMarker): SimpleType {
        return TypeChecks.getParentRef(e)?.let { TypeChecks.getDetails(it) } ?: TypeChecks.fetchRecord(e)!!
    }

    override fun getItemAt(e: SimpleTypeMarker, position: Int): TypeArgument? {
        // Out-of-range positions give null instead of throwing. getEntryAt does no such check.
        return if (position >= 0 && position < TypeChecks.getCount(e)) TypeChecks.getChildAt(e, position)
        else null
    }

    override fun getEntryAt(e: ArgumentListMarker, index: Int): TypeArgument? {
        return if (e is SimpleTypeMarker) TypeChecks.getChildAt(e as TypeMarker, index)
        else if (e is ArgumentList) e[index] as TypeArgument
        else error("unknown type argument list type: $e, ${e::class}")
    }

    override fun wrapList(types: ArrayList<BaseType>): BaseType {
        types.let {
            when (it.size) {
                0 -> error("Expected some types")
                1 -> return it.single()
            }
        }

        // Find out whether there are error types or flexible types in this list,
        // and unwrap the flexible ones to their lower bounds.

        var isSpecial = false
        var isClassListType = false
        // The map runs over the whole list before the error check, so every flexible type is also
        // noted.
        val underlyingTypeList = types.map {
            isSpecial = isSpecial || TypeUtils.isErrorType(it)
            when (it) {
                is SimpleType -> it
                is FlexibleType -> {
                    isClassListType = true
                    it.baseType
                }
                else -> throw NoWhenBranchMatchedException()
            }
        }

        // A single error type turns the whole intersection into an error type, named after the
        // full list.
        if (isSpecial) {
            return ErrorTypes.createErrorType(ErrorKind.INTERSECTION_OF_ERROR_TYPES, types.toString())
        }

        if (!isClassListType) return IntersectionBuilder.intersect(underlyingTypeList)

        // The lower and upper bounds are intersected separately, and the flexible result spans
        // both.
        val upperTypeList = types.map { TypeUtils.upperBoundOf(it) }
        return TypeFactory.flexibleType(
            IntersectionBuilder.intersect(underlyingTypeList),
            IntersectionBuilder.intersect(upperTypeList)
        )
    }

    override fun getSchedule(d: TypeMarker): TypeDetail {
        return TypeChecks.getSchedule(d)
    }

    fun buildNamedKey(name: Name, suffix: String): LookupEntry {
        // The suffix is appended without a separator: name "foo" with suffix "Impl" gives key
        // "fooImpl".
        val key = NameKey(name.asString() + suffix)
        return LookupEntry(this, key)
    }

    override fun convertToItem(n: ProjectionHolder): TypeArgument {
        return TypeChecks.convertToItem(n)
    }

    override fun getChildAt(p: TypeMarker, index: Int): TypeArgument? {
        return TypeChecks.getChildAt(p, index)
    }

    override fun canDelete(f: ConstructorMarker): Boolean {
        return TypeChecks.canDelete(f)
    }

    override fun isActive(m: ConstructorMarker): Boolean {
        return TypeChecks.isActive(m)
    }

    override fun isLinked(c: SimpleTypeMarker): Boolean {
        return TypeChecks.isLinked(c)
    }

    override fun isReadOnly(e: SimpleTypeMarker): Boolean {
        return TypeChecks.isActive(TypeChecks.getMetadata(e))
    }

    override fun isRequired(reg: CapturedTypeMarker): Boolean {
        return TypeChecks.isRequired(reg)
    }

    override fun isExpanded2(cid: SimpleTypeMarker): Boolean {
        return TypeChecks.canDelete(getOwnerInfo(cid)) && !TypeChecks.isFlagged(cid)
    }

    override fun isDirty(
        charSeq: SimpleTypeMarker
    ): Boolean {
        return TypeChecks.fetchRecord(charSeq)?.let { TypeChecks.findTypeMarker(this, it) } != null
    }

    override fun isSealed(category: ConstructorMarker): Boolean {
        return TypeChecks.isSealed(category)
    }

    override fun isLocalClassName(index: Int): Boolean {
        return resolveQualifiedName(index).third
    }

    override fun isSupported(`$receiver`: TypeMarker): Boolean {
        return `$receiver` is FlaggedType
    }

    override fun isHidden(m: ConstructorMarker): Boolean {
        return TypeChecks.isHidden(m)
    }

    override fun isVisible(
        d: ConstructorMarker
    ): Boolean {
        return TypeChecks.isVisible(d)
    }

    override fun getQualifiedClassName(index: Int): String {
        val names = resolveQualifiedName(index)
        val packageParts = names.first
        val qName = names.second.joinToString(".")
        // Package parts are joined with "/" and class parts with "." For the chain above this
        // gives "pkg/Outer.Inner", and just "Outer.Inner" with no package.
        return if (packageParts.isEmpty()) qName else "${packageParts.joinToString("/")}/$qName"
    }

    // Walks the parent chain of a qualified name: package parts, class name parts, and whether it is local.
    fun resolveQualifiedName(index: Int): Triple<List<String>, List<String>, Boolean> {
        val klasspackageName = LinkedList<String>()
        val klassfullName = LinkedList<String>()
        var isLocal = false
        var localName: Int = index
        // -1 marks the top of the parent chain. The walk goes from the innermost name outward, so
        // addFirst restores outer-to-inner order. Example: Inner(class) → Outer(class) →
        // pkg(package) gives (["pkg"], ["Outer", "Inner"], false). A null kind throws
        // NullPointerException.
        while (localName != -1) {
            val qualifiedName = (state as QualifiedNameTable).getQualifiedName(localName)
            val shortName = qualifiedName.shortName
            val packageName = (owner as StringTable).getString(shortName)
            val kind = qualifiedName.kind!!
            when (kind.ordinal) {
                0 -> klassfullName.addFirst(packageName)
                1 -> klasspackageName.addFirst(packageName)
                2 -> {
                    klassfullName.addFirst(packageName)
                    isLocal = true
                }
            }
            localName = qualifiedName.parentQualifiedName
        }
        return Triple(klasspackageName, klassfullName, isLocal)
    }

    override fun getRenderer(p: CapturedTypeMarker): TypeRenderInfo {
        return TypeChecks.getRenderer(p)
    }

    override fun isCompatible(reg2: BaseType): Boolean {
        return TypeChecks.isSelected(resolveDetails(reg2)) != TypeChecks.isSelected(getPatient(reg2))
    }

    override fun getVariance(`$receiver`: TypeParameter): Int {
        val variance = `$receiver`.variance
        androidx.savedstate.SavedStateHelpers.checkNotNullExpressionValue(variance, "this.variance")
        return VarianceMapping.toIndex(variance)
    }

    override fun isWrapped(`$receiver`: CapturedTypeMarker): Boolean {
        return `$receiver` is CapturedType
    }

    override fun isLocked(m: ConstructorMarker): Boolean {
        return TypeChecks.isLocked(m)
    }

    override fun getBound(o: WrappedType): SimpleType {
        return TypeChecks.getBound(o)
    }

    override fun hasAttributes(c: TypeMarker): Boolean {
        return TypeChecks.fetchRecord(c)?.let { TypeChecks.getAttributes(it) } != null
    }

    /**
     * Checks run from cheapest to the map lookup: same constructor, then the axioms, then the
     * matching map in either direction. Example: with {A → B}, both (A, B) and (B, A) are
     * equivalent. A null map skips that last check. Non-TypeConstructor arguments throw
     * IllegalArgumentException.
     */
    override fun areEquivalent(c1: ConstructorMarker, c2: ConstructorMarker): Boolean {
        require(c1 is TypeConstructor)
        require(c2 is TypeConstructor)
        if (TypeChecks.areSame(c1, c2)) return true
        if ((state as EqualityAxioms).areEqual(c1, c2)) return true
        @Suppress("UNCHECKED_CAST")
        val matching = owner as HashMap<TypeConstructor, TypeConstructor>?
        if (matching != null) {
            val image1 = matching[c1]
            val image2 = matching[c2]
            if (image1 != null && image1 == c2 || image2 != null && image2 == c1) {
                return true
            }
        }
        return false
    }

    override fun getSlotKind(s: TypeArgument): Int {
        return TypeChecks.getSlotKind(s)
    }

    override fun findTypeMarker(d: SimpleTypeMarker): CapturedTypeMarker? {
        return TypeChecks.findTypeMarker(this, d)
    }

    fun resolveValue(expectedType: DeclaredType, value: ProtoValue, nameResolver: ConfirmCallback): ConstantValue {
        val isUnsigned = Flags.IS_UNSIGNED.get(value.flags)
        when (value.type) {
            ProtoValueType.BYTE -> {
                // Values are stored as a long and narrowed to the declared width, keeping the low
                // bits. Example: 255 read as BYTE becomes -1. The unsigned flag wraps the same
                // narrowed bits.
                val byteValue = value.intValue.toInt().toByte()
                if (isUnsigned) return UnsignedValue(byteValue)
                return ByteValue(byteValue)
            }
            ProtoValueType.CHAR -> return CharValue(value.intValue.toInt().toChar())
            ProtoValueType.SHORT -> {
                val shortValue = value.intValue.toInt().toShort()
                if (isUnsigned) return UnsignedValue(shortValue)
                return ShortValue(shortValue)
            }
            ProtoValueType.INT -> {
                val intValue = value.intValue.toInt()
                if (isUnsigned) return UnsignedValue(intValue)
                return IntValue(intValue)
            }
            ProtoValueType.LONG -> {
                val longValue = value.intValue
                if (isUnsigned) return UnsignedValue(longValue)
                return LongValue(longValue)
            }
            ProtoValueType.FLOAT -> return ScalarValue(value.floatValue)
            ProtoValueType.DOUBLE -> return ScalarValue(value.doubleValue)
            // Any non-zero value is true.
            ProtoValueType.BOOLEAN -> return ScalarValue(value.intValue != 0L)
            ProtoValueType.STRING -> return StringValue(nameResolver.getString(value.stringValue))
            ProtoValueType.CLASS -> return ClassLiteralValue(
                NameResolvers.classIdOf(nameResolver, value.classId),
                value.arrayDimensionCount
            )
            ProtoValueType.ENUM -> return EnumValue(
                NameResolvers.classIdOf(nameResolver, value.classId),
                NameResolvers.nameOf(nameResolver, value.enumValueId)
            )
            ProtoValueType.ANNOTATION -> return AnnotationValue(deserializeAnnotation(value.annotation, nameResolver))
            ProtoValueType.ARRAY -> {
                // Elements are resolved against the Any type here and checked against the real
                // element type later in matchesExpectedType.
                val elements = value.arrayElementList.map {
                    resolveValue((owner as ModuleInfo).builtIns.anyType, it, nameResolver)
                }
                return TypedArrayValue(elements, expectedType)
            }
            else -> error("Unsupported annotation argument type: ${value.type} (expected $expectedType)")
        }
    }

    fun deserializeAnnotation(proto: ProtoAnnotation, nameResolver: ConfirmCallback): AnnotationInfo {
        val annotationClass = ClassLookup.resolveClass(
            owner as ModuleInfo,
            NameResolvers.classIdOf(nameResolver, proto.id),
            state as LookupEntry
        )
        var arguments: Map<Name, ConstantValue> = emptyMap()
        // Arguments are read only when there are some, the class resolved without error, and it
        // passes the kind check. Otherwise the annotation keeps an empty argument map.
        if (proto.argumentList.size != 0 && !ErrorTypes.isError(annotationClass) &&
            DescriptorChecks.isKind(annotationClass, 5)
        ) {
            val constructor = annotationClass.constructors.singleOrNull()
            if (constructor != null) {
                val parameterByName = constructor.valueParameters.associateBy { it.name }
                // Arguments that name no constructor parameter are dropped. Values of the wrong
                // type become ErrorValue, so the annotation is still built. For duplicate names,
                // toMap keeps the last one.
                arguments = proto.argumentList.mapNotNull { argument ->
                    val parameter = parameterByName[NameResolvers.nameOf(nameResolver, argument.nameId)]
                    if (parameter == null) {
                        null
                    } else {
                        val name = NameResolvers.nameOf(nameResolver, argument.nameId)
                        val expectedType = parameter.type
                        val argumentValue = argument.value
                        val resolved = resolveValue(expectedType, argumentValue, nameResolver)
                        val checked = if (matchesExpectedType(resolved, expectedType, argumentValue)) resolved else null
                        Pair(
                            name,
                            checked ?: ErrorValue(
                                "Unexpected argument value: actual type ${argumentValue.type} != expected type $expectedType"
                            )
                        )
                    }
                }.toMap()
            }
        }
        return AnnotationInfo(annotationClass.defaultType, arguments, SourceElements.NONE)
    }

    fun matchesExpectedType(result: ConstantValue, expectedType: DeclaredType, value: ProtoValue): Boolean {
        when (value.type) {
            ProtoValueType.CLASS -> {
                // An expected type whose declaration is not a ClassInfo accepts any class literal.
                val expectedClass = expectedType.typeConstructor.declaration as? ClassInfo ?: return true
                return BuiltInTypes.isClassOf(expectedClass, BuiltInNames.CLASS_TYPE)
            }
            ProtoValueType.ARRAY -> {
                val module = owner as ModuleInfo
                // Throws IllegalStateException unless the result is an ArrayValue with the same
                // element count. Otherwise each element is checked recursively against the array's
                // element type.
                if (result is ArrayValue && result.value.size == value.arrayElementList.size) {
                    val elementType = module.builtIns.getArrayElementType(expectedType)
                    return result.value.indices.all { index ->
                        matchesExpectedType(result.value[index], elementType, value.getArrayElement(index))
                    }
                }
                error("Deserialized ArrayValue should have the same number of elements as the original array value: $result")
            }
            else -> return result.typeIn(owner as ModuleInfo) == expectedType
        }
    }

    // Reed-Solomon: appends the error correction codewords to the data in toEncode.
    fun encode(ecBytes: Int, toEncode: IntArray) {
        if (ecBytes == 0) throw IllegalArgumentException("No error correction bytes")
        val dataBytes = toEncode.size - ecBytes
        if (dataBytes <= 0) throw IllegalArgumentException("No data bytes provided")
        @Suppress("UNCHECKED_CAST")
        val generators = state as ArrayList<GaloisPoly>
        val field = owner as GaloisField
        if (ecBytes >= generators.size) {
            var lastGenerator = androidx.appcompat.widget.c.c(generators, 1) as GaloisPoly
            // generators[d] has degree d. Index 0 is the constant 1 set by the constructor, and
            // each missing degree up to ecBytes is added once and kept for later calls. Example:
            // with only "1" cached and ecBytes = 2, the loop adds degrees 1 and 2.
            for (d in generators.size..ecBytes) {
                val nextCoefficients = IntArray(2)
                nextCoefficients[0] = 1
                // The factor added for degree d has coefficients [1, expTable[d - 1 +
                // generatorBase]], highest degree first.
                nextCoefficients[1] = field.expTable[d - 1 + field.generatorBase]
                lastGenerator = lastGenerator.multiply(GaloisPoly(field, nextCoefficients))
                generators.add(lastGenerator)
            }
        }
        val generator = generators[ecBytes]
        var infoCoefficients = IntArray(dataBytes)
        System.arraycopy(toEncode, 0, infoCoefficients, 0, dataBytes)
        // Strip leading zero coefficients
        if (dataBytes == 0) throw IllegalArgumentException()
        // Example: [0, 0, 7, 1] becomes [7, 1], and all zeros become [0].
        if (dataBytes > 1 && infoCoefficients[0] == 0) {
            var firstNonZero = 1
            while (firstNonZero < dataBytes && infoCoefficients[firstNonZero] == 0) firstNonZero++
            if (firstNonZero == dataBytes) {
                infoCoefficients = intArrayOf(0)
            } else {
                val trimmed = IntArray(dataBytes - firstNonZero)
                System.arraycopy(infoCoefficients, firstNonZero, trimmed, 0, dataBytes - firstNonZero)
                infoCoefficients = trimmed
            }
        }
        // Shift the data up by ecBytes degrees
        if (ecBytes < 0) throw IllegalArgumentException()
        // The ecBytes trailing zero entries raise every data term by ecBytes degrees, leaving room
        // for the error correction terms.
        val size = infoCoefficients.size
        val shifted = IntArray(size + ecBytes)
        for (i in 0 until size) {
            shifted[i] = field.multiply(infoCoefficients[i], 1)
        }
        var remainder = GaloisPoly(field, shifted)
        // Polynomial division by the generator; only the remainder is kept
        if (field != generator.field) {
            throw IllegalArgumentException("GenericGFPolys do not have same GenericGF field")
        }
        if (generator.isZero()) throw IllegalArgumentException("Divide by 0")
        val inverseLeadingTerm = field.inverse(generator.getCoefficient(generator.getDegree()))
        var quotient = field.zero
        // Each step scales the generator so that the remainder's leading term cancels. The loop
        // ends once the remainder's degree is below ecBytes or the remainder is zero, so it has at
        // most ecBytes coefficients.
        while (remainder.getDegree() >= generator.getDegree() && !remainder.isZero()) {
            val degreeDifference = remainder.getDegree() - generator.getDegree()
            val scale = field.multiply(remainder.getCoefficient(remainder.getDegree()), inverseLeadingTerm)
            val term = generator.multiplyByMonomial(degreeDifference, scale)
            quotient = quotient.addOrSubtract(field.buildMonomial(degreeDifference, scale))
            remainder = remainder.addOrSubtract(term)
        }
        // Index 1 is the remainder.
        val coefficients = arrayOf(quotient, remainder)[1].coefficients
        // Short remainders are padded with zeros on the left. Example: toEncode of size 10 with
        // ecBytes 4 gives dataBytes 6. A 3-term remainder sets toEncode[6] to 0 and fills
        // toEncode[7..9]; entries 0..5 are never changed.
        val numZeroCoefficients = ecBytes - coefficients.size
        for (i in 0 until numZeroCoefficients) {
            toEncode[dataBytes + i] = 0
        }
        System.arraycopy(coefficients, 0, toEncode, dataBytes + numZeroCoefficients, coefficients.size)
    }

    // Writes the pending extension fields whose number is below end.
    fun writeUntil(end: Int, output: com.google.android.material.textfield.m_2) {
        // state holds the next pending extension entry, or null once the iterator in owner is used
        // up. The loop stops at the first entry whose number is at least end and leaves it in
        // state. Calls with increasing end values therefore write each entry exactly once.
        while (true) {
            val next = state as Map.Entry<*, *>?
            if (next == null || (next.key as FieldDescriptor).number >= end) return
            val descriptor = (state as Map.Entry<*, *>).key as FieldDescriptor
            val value = (state as Map.Entry<*, *>).value
            val type = descriptor.type
            val repeated = descriptor.isRepeated
            val number = descriptor.number
            if (repeated) {
                // Every element of a repeated field gets its own tag, so the elements are written
                // unpacked.
                for (element in value as List<*>) {
                    // A group is written between a start-group tag (wire type 3) and an end-group
                    // tag (wire type 4) with the same field number, not with a length prefix.
                    if (type == WireFieldType.GROUP) {
                        output.z(number, 3)
                        (element as ProtoMessage).writeTo(output)
                        output.z(number, 4)
                        continue
                    }
                    output.z(number, type.wireType)
                    FieldSet.writeElement(output, type, element)
                }
            } else if (type == WireFieldType.GROUP) {
                output.z(number, 3)
                (value as ProtoMessage).writeTo(output)
                output.z(number, 4)
            } else {
                output.z(number, type.wireType)
                FieldSet.writeElement(output, type, value)
            }
            val iterator = owner as Iterator<*>
            state = if (iterator.hasNext()) iterator.next() as Map.Entry<*, *> else null
        }
    }

    /**
     * Serializers are cached per Java class and then per list of type arguments. A failure thrown
     * by the factory is caught by runCatching and stored as a failed Result, so the same key list
     * gets that failure back instead of calling the factory again.
     */
    fun getCached(key: ClassRef, types: ArrayList<TypeRef>): Result<Any?> {
        when (kind) {
            0 -> {
                val slot = (state as CacheClassValue).get(key.java)
                var cached = slot.reference.get()
                if (cached == null) {
                    // Double-checked creation under the slot's lock. The slot holds only a
                    // SoftReference, so the garbage collector may clear it; a fresh CacheEntry is
                    // then created on the next lookup and earlier cached serializers are lost.
                    synchronized(slot) {
                        cached = slot.reference.get()
                        if (cached == null) {
                            val created = CacheEntry()
                            slot.reference = SoftReference(created)
                            cached = created
                        }
                    }
                }
                val entry = cached as CacheEntry
                val keys = types.map { TypeKey(it) }
                return entry.serializers.getOrPut(keys) {
                    runCatching<Any?> { (owner as SerializerFactory).invoke(key, types) }
                }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val classCache = state as ConcurrentHashMap<Class<*>, CacheEntry>
                // On a ConcurrentHashMap, getOrPut goes through putIfAbsent. Two threads may each
                // build a CacheEntry, but only one is kept and both get that one back.
                val entry = classCache.getOrPut(key.java) { CacheEntry() }
                val keys = types.map { TypeKey(it) }
                return entry.serializers.getOrPut(keys) {
                    runCatching<Any?> { (owner as SerializerFactory).invoke(key, types) }
                }
            }
        }
    }

}
