package app.common

import actions.ActionListener
import app.archive.Logger2
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.view.MotionEvent
import androidx.appcompat.content.res.AppCompatResources
import androidx.savedstate.a_2
import annotations.AnnotationEntry
import annotations.AnnotationSet
import annotations.CompositeAnnotationSet
import annotations.EmptyAnnotationSet
import audio.CompletionListener
import audio.PlaybackListener
import com.google.zxing.ChecksumException
import com.google.zxing.FormatException
import com.google.zxing.common.BitArray
import builtinlookup.BuiltInsLookup
import builtins.BuiltInNames
import builtins.PrimitiveKind
import builtins.ReflectionTypes
import app.dialog.ConfirmCallback
import app.dialog.ResultCallback
import calls.CallExchange
import app.chart.ChartController
import app.http.ExchangeCodec
import com.google.zxing.common.BitMatrix
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.commonlib.exception.UMSError
import socket.pool.ConnectionListener
import core.ParseBlockResult
import datamatrix.SymbolVersion
import decoded.DecodedChar
import decoded.DecodedInformation
import decoded.DecodedNumeric
import decoded.FieldParser
import descnames.DescriptorNames
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import descriptors.TypeParameterDescriptor
import devices.DeviceInfo
import app.diary.model2.DiaryMedia
import app.diary.ui.DiaryNoteFragment2
import erasure.TypeErasure
import errortypes.ErrorTypeKind
import errortypes.ErrorTypes
import exchange.ImageLoadCallback
import exchange.RequestBodySink
import exchange.ResponseBodySource
import handlers.SharedHandler
import helpers.Helpers
import holders.BitmapDispatch
import java.io.File
import okhttp3.Headers
import okhttp3.MultipartBody
import okio.ByteString.Companion.encodeUtf8
import java.io.FileInputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import javacontext.ResolverContext
import javamodel.JavaType
import javatypes.JavaArrayType
import javatypes.JavaClass
import javatypes.JavaClassifierType
import javatypes.JavaPrimitiveType
import javatypes.JavaTypeParameter
import javatypes.JavaWildcardType
import joined.JoinedLog
import jvmprimitives.JvmPrimitive
import kotlin.jvm.internal.Ref
import ktypes.KotlinType
import ktypes.LazyWrappedType
import ktypes.SimpleType
import ktypes.StarProjections
import ktypes.TypeAttributesFactory
import ktypes.TypeConstructor
import ktypes.TypeFactory
import ktypes.TypeProjection
import ktypes.TypeProjectionImpl
import ktypes.UnwrappedType
import lazyjava.LazyAnnotations
import lazyjava.ResolverComponents
import lazyjava.TypeParameterResolver
import lookup.LookupLocation
import mapping.ClassMapper
import mapping.ClassMappings
import app.content.model.MediaBase
import app.content.model.MediaItem
import ui.menu.MenuEntry
import messages.Messages
import names.ClassId
import names.FqName
import kotlin.reflect.jvm.internal.impl.name.Name
import net.NetError
import app.ui.attachment.NoteAttachmentImageView
import nullness.NullabilityNames
import parsing.ParsingState
import projections.ProjectionSupport
import reflection.MiscHelpers
import resources.ResourceRequest
import resource.ResourceResultListener
import resources.TransferResultListener
import scopes.MemberScope
import storelisteners.StoreListener
import stores.EntityStore
import streams.ButtonClickListener
import toolkit.Toolkit
import typeattrs.JavaTypeAttributes
import typeattrs.RawType
import typeattrs.TypeArgumentComputation
import typeattrs.TypeNames
import app.quareria.service.ZipUploadManager
import app.vitals.datasets.VitalsDatasetFragment
import vitals.DownloadRequest
import http.FileBody
import okhttp3.MediaType
import http.RequestPair
import widgets.AttachmentItemListItem

/**
 * A Bed plays one role, chosen by kind and set by its constructor. first, second and third hold
 * that role's state, and their types differ from role to role. Each member casts the slots to what
 * its role expects, so calling a member of another role fails with ClassCastException. action,
 * exception and toString branch on kind.
 */
class Bed : ActionListener, ResourceResultListener, TransferResultListener, ConfirmCallback,
    ConnectionListener, ButtonClickListener, ResultCallback {
    val kind: Int
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null

    constructor(kind: Int) {
        this.kind = kind
    }

    companion object {
        /**
         * Reads [end] bits starting at [offset] as an unsigned value, most significant bit first.
         */
        @JvmStatic
        fun readBits(offset: Int, end: Int, src: BitArray): Int {
            // end is a bit count, not an end index. Bounds are not checked here; callers compare
            // the width against src.size first. Example: bits 1, 0, 1 with end 3 give 4 + 1 = 5.
            var n = 0
            for (k in 0 until end) {
                if (src.get(offset + k)) {
                    n = n or (1 shl (end - k - 1))
                }
            }
            return n
        }
    }

    private fun ignoreError(e: UMSError?) {}

    // itemClick(item)
    override fun itemClick(item: Any?) {
        val g = first as NoteAttachmentImageView
        Logger2.debug(g.logTag, "setPicImage::onSuccess (A)")
        // Only a bitmap that is not recycled is applied; a recycled bitmap or any other item shows
        // the placeholder drawable.
        if (item is Bitmap) {
            if (!item.isRecycled) {
                NoteAttachmentImageView.applyBitmap(g, item)
                return
            }
        }
        g.imgPictureView.setImageDrawable(
            AppCompatResources.getDrawable(
                g.context,
                2131230841
            )
        )
    }

    // action()
    override fun action() {
        // kind 4 clears busy and ready before the upload starts, and passes the callback bundle
        // from second to the upload.
        if (kind == 4) {
            val zipMgr = third as ZipUploadManager
            val log = Logger2.getInstance(zipMgr.context)
            log.setStopLoggingIntoFile(false)
            zipMgr.ready.set(false)

            val zipFile = zipMgr.getSingleNameFilePath()
            val handler = second as CallbackBundle
            zipMgr.uploadZip(first as DGMService, zipFile, handler)
            return
        }
        // kind 14 sets the shared flag in first before saving, using the fragment's current
        // overwrite value.
        if (kind == 14) {
            (first as Ref.BooleanRef).element = true
            val dms = (second as VitalsDatasetFragment).overwrite
            (second as VitalsDatasetFragment).saveDatasetToServer(third as ArrayList<*>, dms)
            return
        }
        // Any other kind removes the attachment in third from the fragment in first, then notifies
        // the listener in second.
        val dnf = first as DiaryNoteFragment2
        val tag = dnf.logTag
        val listener = second as SharedHandler
        a_2.o(
            "onAttachmentDeleteRequest::onSuccess: listener%s", 1, tag,
            arrayOf<Any?>(
                listener::class.java.simpleName
            )
        )

        val f = third as DiaryMedia
        run {
            val args = arrayOf<Any?>(f)
            val msg = String.format("removeAttachment: %s", *args)
            Logger2.debug(dnf.logTag, msg)
        }

        // remove from the fragment's attachment list
        val removed = java.util.ArrayList<DiaryMedia>()
        for (d in dnf.noteAttachments) {
            val dd = d as DiaryMedia
            if (dd.uuid == f.uuid) {
                removed.add(dd)
            }
        }
        dnf.noteAttachments.removeAll(removed)

        // propagate the removal to the diary module
        val act = dnf.drActivity
        // When drActivity is null, the module lists and pendingRequests are left alone, but
        // removed entries still go into moduleAttachments.
        if (act != null) {
            for (md in removed) {
                val ddr = act.drModule
                val tag2 = act.logTag

                if (ddr != null) {
                    val mms = ddr.noteAttachments
                    val tmp = java.util.ArrayList<DiaryMedia>()
                    for (d in mms) {
                        val dd = d as DiaryMedia
                        if (dd.uuid == md.uuid) {
                            tmp.add(dd)
                        }
                    }
                    mms.removeAll(tmp)
                } else {
                    Logger2.warn(tag2, "removeNoteAttachment::WARN module is null")
                }

                val drm = act.drModule
                if (drm != null) {
                    drm.pendingRequests.add(md)
                } else {
                    Logger2.warn(tag2, "addNoteAttachmentDeleted::WARN module is null")
                }
            }
        }

        dnf.moduleAttachments.addAll(removed)

        val args2 = arrayOf<Any?>(dnf.noteAttachments.size)
        val remainingMsg = String.format("removeAttachment: remaining %d", *args2)
        Logger2.debug(dnf.logTag, remainingMsg)

        // The view is refreshed and marked edited both before and after listener.itemClick, so the
        // listener sees the updated list and its own changes are shown afterwards.
        dnf.refreshAttachments()
        dnf.isNoteEdited = true

        listener.itemClick(f)

        dnf.refreshAttachments()
        dnf.isNoteEdited = true
    }

    override fun onMessageReceived(message: String?) {
        JoinedLog.debugJoined("test_simulate_app_test_connection::messageReceived: ", message, "c")
        @Suppress("UNCHECKED_CAST")
        (first as AtomicReference<Any?>).set(message)
        MiscHelpers.release(second)
    }

    // exception(e)
    override fun exception(e: UMSError?) {
        // kind 4 clears the same flags as action, then passes the error to the callback bundle.
        if (kind == 4) {
            val zipMgr = third as ZipUploadManager
            val log = Logger2.getInstance(zipMgr.context)
            log.setStopLoggingIntoFile(false)
            zipMgr.ready.set(false)
            (second as CallbackBundle).exception(e)
            return
        } else if (kind == 14) {
        } else if (kind == 15) {
            val dnf = first as DiaryNoteFragment2
            val actionName = dnf.logTag
            val listener = second as SharedHandler
            a_2.o(
                "onAttachmentDeleteRequest::onFailure: reason=%s, listener%s", 2, actionName,
                arrayOf<Any?>(e, listener::class.java.simpleName)
            )
        } else {
            val piv = first as NoteAttachmentImageView

            a_2.m(
                "setPicImage::onFailure: (A) %s",
                1,
                piv.logTag,
                arrayOf<Any?>(e?.reason)
            )

            // The load is retried from the media's filePath only when the failed path does not
            // contain it. When it does, the placeholder drawable is shown instead.
            val imagePath = (second as Ref.ObjectRef<*>).element as String
            val f = third as DiaryMedia

            if (!imagePath.contains(f.filePath, false)) {
                MiscHelpers.loadImage(
                    f.filePath,
                    100,
                    100,
                    true,
                    ImageLoadCallback(16, piv)
                )
            } else {
                piv.imgPictureView.setImageDrawable(
                    AppCompatResources.getDrawable(
                        piv.context,
                        2131230841
                    )
                )
            }
        }
    }


    fun addPart(item: String, s: String?, w: FileBody?) {
        // Builds the Content-Disposition value: form-data with the quoted name and, when s is
        // given, a quoted filename. For example, "file" and "a.txt" give form-data; name="file";
        // filename="a.txt". The finished part is appended to the list in third.
        val sd = StringBuilder()
        sd.append("form-data; name=")
        Helpers.appendQuotedString(sd, item)
        if (s != null) {
            sd.append("; filename=")
            Helpers.appendQuotedString(sd, s)
        }
        val dispString = sd.toString()

        val cdHeader = Headers.Builder().addUnsafeNonAscii("Content-Disposition", dispString).build()
        // A part header must not declare Content-Type or Content-Length; either one throws
        // IllegalArgumentException.
        if (cdHeader.get("Content-Type") != null) {
            throw IllegalArgumentException("Unexpected header: Content-Type")
        }
        if (cdHeader.get("Content-Length") != null) {
            throw IllegalArgumentException("Unexpected header: Content-Length")
        }
        val part = RequestPair(cdHeader, w)
        @Suppress("UNCHECKED_CAST")
        (third as ArrayList<RequestPair?>).add(part)
    }

    fun build(): MenuEntry {

        // A media item of type 1 is rejected with a RuntimeException.
        if ((second as MediaItem).type == 1) {
            Logger2.warn("a", "build: WARN: undefined type found. Should check?")
            throw RuntimeException(
                "Missing or unsupported media type '" + JoinedLog.typeName((second as MediaItem).type) + "'"
            )
        }
        val mediaData = second as MediaBase

        val ctx = first as Context
        val icon = third as Drawable?

        val mi = MenuEntry(0)

        mi.label = ""
        mi.timeText = ""
        mi.folder = ""

        mi.duration = "00:00"
        mi.icon = null
        mi.selected = false
        mi.enabled = false

        mi.label = mediaData.mediaId
        mi.filename = mediaData.filename
        mi.icon = icon
        mi.type = mediaData.type
        mi.duration = ""

        try {
            mi.timeText = Helpers.resolvePath(
                ctx,
                ctx.getString(2131952731)
            )
            mi.folder = Helpers.resolvePath(
                ctx,
                ctx.getString(2131952732)
            )

            // rootPath is the filename up to its first dot; for example, "clip.mp4" gives "clip".
            val p = Pattern.compile("\\.").split(mediaData.filename)
            if (p.isNotEmpty()) {
                mi.rootPath = p[0]
            }
            val filePath = mi.getPath()
            // selected is true only when the file at getPath exists, and only then is the icon
            // loaded from that file.
            mi.selected = File(filePath).exists()
            if (mi.selected) {
                mi.loadIconFromPath(mi.getPath())
                return mi
            }
        } catch (e: Exception) {
            // Any failure leaves selected false, and the partly filled entry is still returned.
            e.printStackTrace()
            mi.selected = false
        }

        return mi

    }

    override fun cancel() {
        val encoder = (third as CallExchange).codec as ExchangeCodec
        encoder.cancel()
    }

    override fun onConnecting() {
        Logger2.debug("c", "test_simulate_app_test_connection::onConnecting")
    }

    /**
     * Resolves a Java classifier type to a simple type, or returns null when its constructor is unknown.
     */
    fun resolveClassType(javaType: JavaClassifierType, attributes: JavaTypeAttributes, lowerType: SimpleType?): SimpleType? {
        // resolveType asks for flexibility 3 for the lower bound and 2 for the upper bound. The
        // result is nullable unless flexibility is 3, the type is for an annotation, or usage is
        // 1. Null is returned only when a type parameter has no resolution; an unknown class
        // throws.
        val context = first as ResolverContext
        val components = context.components as ResolverComponents
        // When lowerType is given, its attributes are reused, so both bounds carry the same
        // annotations.
        val typeAttributes = lowerType?.getAttributes()
            ?: TypeAttributesFactory.fromAnnotations(LazyAnnotations(context, javaType, false))
        val classifier = javaType.classifier
            ?: throw UnsupportedOperationException("Type not found: " + javaType.reflectType)
        val usage = attributes.usage
        val flexibility = attributes.flexibility
        val forAnnotation = attributes.forAnnotation
        val constructor: TypeConstructor?
        if (classifier is JavaClass) {
            val fqName = classifier.getFqName()
            var descriptor: ClassDescriptor?
            if (forAnnotation && fqName == TypeNames.SPECIAL_CLASS) {
                val reflectionTypes = components.reflectionTypes
                val property = ReflectionTypes.PROPERTIES[0]
                val name = Name.identifier(Helpers.capitalize(property.getName()))
                val found = ((reflectionTypes.scope as Lazy<*>).value as MemberScope)
                    .getClassifier(name, LookupLocation.FROM_REFLECTION)
                descriptor = found as? ClassDescriptor
                if (descriptor == null) {
                    val classId = ClassId(BuiltInNames.REFLECT_PACKAGE, name)
                    val list = listOf(1)
                    descriptor = reflectionTypes.notFoundClasses.getClass(classId, list)
                }
            } else {
                descriptor = ClassMapper.mapToKotlin(fqName, components.module.builtIns)
                if (descriptor != null) {
                    val readOnlyByMutable = ClassMappings.READ_ONLY_BY_MUTABLE
                    // For a class whose name is a key of READ_ONLY_BY_MUTABLE, flexibility 3 or
                    // usage 1 always selects the mutable form. Otherwise the mutable form is
                    // selected only when the last argument is a bounded wildcard whose first
                    // reflected upper bound is Object, and the last parameter of the read-only
                    // class has a variance other than 0 or 3.
                    if (readOnlyByMutable.containsKey(DescriptorNames.unsafeNameOf(descriptor))) {
                        if (flexibility != 3 && usage != 1) {
                            val wildcard = javaType.getTypeArguments().lastOrNull() as? JavaWildcardType
                            if (wildcard != null && wildcard.getBound() != null) {
                                val upperBounds = wildcard.reflectType.upperBounds
                                if (upperBounds.firstOrNull() == Any::class.java) {
                                    val readOnlyName = readOnlyByMutable[DescriptorNames.unsafeNameOf(descriptor)] as FqName?
                                        ?: throw IllegalArgumentException("Given class $descriptor is not a read-only collection")
                                    val parameters = BuiltInsLookup.builtInsOf(descriptor).getBuiltInClass(readOnlyName)
                                        .typeConstructor().getParameters()
                                    val lastParameter = parameters.lastOrNull() as TypeParameterDescriptor?
                                    if (lastParameter != null) {
                                        val variance = lastParameter.getVariance()
                                        if (variance != 0 && variance != 3) {
                                            descriptor = ClassMapper.toMutable(descriptor)
                                        }
                                    }
                                }
                            }
                        } else {
                            descriptor = ClassMapper.toMutable(descriptor)
                        }
                    }
                }
            }
            // A class with no mapping falls back to the Java class resolver; if that also fails,
            // resolution throws.
            if (descriptor == null) {
                descriptor = components.resolverHolder.resolver.resolveClass(classifier)
            }
            constructor = descriptor?.typeConstructor()
                ?: throw UnsupportedOperationException("Type not found: " + javaType.reflectType)
        } else {
            if (classifier !is JavaTypeParameter) {
                throw IllegalStateException("Unknown classifier kind: $classifier")
            }
            constructor = (second as TypeParameterResolver).resolveTypeParameter(classifier)?.typeConstructor()
        }
        if (constructor == null) {
            return null
        }
        val nullable = !(flexibility == 3 || forAnnotation || usage == 1)
        // The upper bound reuses the lower bound made nullable when both have the same constructor
        // and the type is not raw, so the two halves share their arguments.
        if (lowerType != null && lowerType.getConstructor() == constructor && !javaType.isRaw() && nullable) {
            return lowerType.makeNullable(true)
        }
        // raw types and missing type arguments are filled from the constructor's parameters
        val eraseArguments = javaType.isRaw() ||
            (javaType.getTypeArguments().isEmpty() && !constructor.getParameters().isEmpty())
        val parameters = constructor.getParameters()
        val arguments: List<TypeProjection>
        // A parameter for which hasRecursiveBound reports a cycle against
        // attributes.visitedParameters gets a star projection. Every other parameter gets a
        // projection over a LazyWrappedType built from a TypeArgumentComputation that holds this
        // resolver.
        if (eraseArguments) {
            val size = parameters.size
            val projections = ArrayList<TypeProjection>(size)
            arguments = projections
            for (parameter in parameters) {
                val projection: TypeProjection
                if (Helpers.hasRecursiveBound(parameter, null, attributes.visitedParameters)) {
                    projection = StarProjections.starProjection(parameter, attributes)
                } else {
                    val storage = components.storageManager
                    val computation = TypeArgumentComputation(this, parameter, attributes, constructor, javaType)
                    val lazyType = LazyWrappedType(storage, computation)
                    projection = ProjectionSupport.computeProjection(
                        parameter,
                        JavaTypeAttributes.copy(attributes, 0, javaType.isRaw(), null, null, 59),
                        third as TypeErasure,
                        lazyType
                    )
                }
                projections.add(projection)
            }
        } else if (parameters.size == javaType.getTypeArguments().size) {
            // Written arguments are paired with parameters by index.
            val indexed = javaType.getTypeArguments().withIndex()
            val size = javaType.getTypeArguments().size
            val projections = ArrayList<TypeProjection>(size)
            val iterator = indexed.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next() as IndexedValue<*>
                val argument = entry.value as JavaType
                val parameter = parameters[entry.index] as TypeParameterDescriptor
                val argumentAttributes = Toolkit.typeAttributes(2, false, null, 7)
                val projection: TypeProjection
                if (argument is JavaWildcardType) {
                    val bound = argument.getBound()
                    val upperBounds = argument.reflectType.upperBounds
                    // A wildcard whose first upper bound is not Object gets variance 3, and
                    // otherwise 2. The bound is kept only when the parameter's variance is 1 or
                    // equals that value; any other wildcard becomes a star projection.
                    val variance = if (upperBounds.firstOrNull() != Any::class.java) 3 else 2
                    if (bound != null && (parameter.getVariance() == 1 || variance == parameter.getVariance())) {
                        if (argument.getBound() == null) {
                            throw IllegalArgumentException("Nullability annotations on unbounded wildcards aren't supported")
                        }
                        var found: Any? = null
                        // The first annotation on the wildcard whose name is in
                        // NullabilityNames.NAMES is added to the bound type's annotations.
                        search@ for (element in LazyAnnotations(context, argument, false)) {
                            val annotation = element as AnnotationEntry
                            for (name in NullabilityNames.NAMES) {
                                if (annotation.getFqName() == name) {
                                    found = element
                                    break@search
                                }
                            }
                        }
                        val nullabilityAnnotation = found as AnnotationEntry?
                        var boundType = resolveType(bound, Toolkit.typeAttributes(2, false, null, 7))
                        if (nullabilityAnnotation != null) {
                            val list = boundType.getAnnotations() + nullabilityAnnotation
                            boundType = Helpers.replaceAnnotations(
                                boundType,
                                if (list.isEmpty()) EmptyAnnotationSet.INSTANCE else CompositeAnnotationSet(list, 0)
                            )
                        }
                        projection = Helpers.createProjection(boundType, variance, parameter)
                    } else {
                        projection = StarProjections.starProjection(parameter, argumentAttributes)
                    }
                } else {
                    val type = resolveType(argument, argumentAttributes)
                    projection = TypeProjectionImpl(1, type)
                }
                projections.add(projection)
            }
            arguments = projections.toList()
        } else {
            // When the argument count differs from the parameter count, every parameter gets an
            // error type that names it. For example, two arguments written for a one-parameter
            // class give one error argument.
            val size = parameters.size
            val projections = ArrayList<TypeProjection>(size)
            val iterator = parameters.iterator()
            while (iterator.hasNext()) {
                val parameter = iterator.next() as TypeParameterDescriptor
                val names = arrayOf(parameter.getName().asString())
                val kind = ErrorTypeKind.MISSED_TYPE_ARGUMENT_FOR_TYPE_PARAMETER
                val errorType = ErrorTypes.create(kind, *names)
                projections.add(TypeProjectionImpl(1, errorType))
            }
            arguments = projections.toList()
        }
        return TypeFactory.simpleType(typeAttributes, constructor, arguments, nullable)
    }

    /**
     * Decodes segments starting at bit i, passes each one to FieldParser, and appends what it
     * returns to result. A digit left over by one segment becomes the start of the next. Decoding
     * stops when a segment ends where it began.
     */
    @Throws(FormatException::class, ChecksumException::class)
    fun decodeAll(result: StringBuilder, i: Int): String {
        var i = i
        var prev: String? = null
        while (true) {
            val h = this.decodeSegment(i, prev)
            val next = FieldParser.parseFields(h.newString)
            if (next != null) {
                result.append(next)
            }
            prev = if (h.isRemaining) h.remainingValue.toString() else null
            val e = h.newPosition
            if (i == e) {
                return result.toString()
            }
            i = e
        }
    }

    override fun getBody(): RequestBodySink {
        return first as RequestBodySink
    }

    override fun getSource(): ResponseBodySource {
        return second as ResponseBodySource
    }

    /**
     * Decodes from bit position i until a '$' marker or a digit terminator ends the data, or until
     * a block makes no progress. The text builder in third is cleared first, and start, when
     * given, is put in front of the decoded text. p.encoding selects the block: 2 is alphanumeric,
     * 3 is ISO/IEC 646, and any other value is numeric. A block may switch the encoding and return
     * unfinished, so the outer loop continues in the new encoding.
     */
    @Throws(FormatException::class)
    fun decodeSegment(i: Int, start: String?): DecodedInformation {
        val stringBuilder = third as StringBuilder
        stringBuilder.setLength(0)
        if (start != null) {
            stringBuilder
                .append(start)
        }
        val p = second as ParsingState
        p.position = i
        var startPosition = 0
        // Every branch assigns blockResult before leaving its inner loop, so it is set when the
        // do-while exits.
        lateinit var blockResult: ParseBlockResult
        var finished = false
        var endPosition = 0
        do {
            startPosition = p.position
            val opCode = p.encoding
            val src = first as BitArray
            if (opCode == 2) {
                // alphanumeric block
                while (true) {
                    val position = p.position
                    var isAlpha = false
                    // A character is alphanumeric when its first five bits are 5..15, or else when
                    // its first six bits are 16..62. Each width is read only if it fits in the
                    // buffer.
                    if (position + 5 <= src.size) {
                        val fiveBits = readBits(position, 5, src)
                        if (fiveBits >= 5 && fiveBits < 16) {
                            isAlpha = true
                        } else if (position + 6 <= src.size) {
                            val sixBits = readBits(position, 6, src)
                            isAlpha = sixBits >= 16 && sixBits < 63
                        }
                    }
                    if (isAlpha) {
                        var charPosition = p.position
                        val fiveBits = readBits(charPosition, 5, src)
                        val decoded: DecodedChar
                        // Value 15 is the '$' marker. Values 5..14 plus 43 give '0'..'9'; for
                        // example, 7 + 43 = 55, which is '7'.
                        if (fiveBits == 15) {
                            charPosition += 5
                            decoded = DecodedChar('$', charPosition)
                        } else if (fiveBits >= 5 && fiveBits < 15) {
                            charPosition += 5
                            decoded = DecodedChar((fiveBits + 43).toChar(), charPosition)
                        } else {
                            val sixBits = readBits(charPosition, 6, src)
                            // Six-bit values 32..57 plus 33 give 'A'..'Z'; for example, 32 + 33 =
                            // 65. The values 58..62 go through the fixed table below, and any
                            // other value throws.
                            if (sixBits >= 32 && sixBits < 58) {
                                charPosition += 6
                                decoded = DecodedChar((sixBits + 33).toChar(), charPosition)
                            } else {
                                val code = when (sixBits) {
                                    58 -> 42
                                    59 -> 44
                                    60 -> 45
                                    61 -> 46
                                    62 -> 47
                                    else -> throw IllegalStateException(
                                        Messages.withNumber(sixBits, "Decoding invalid alphanumeric value: ")
                                    )
                                }
                                charPosition += 6
                                decoded = DecodedChar(code.toChar(), charPosition)
                            }
                        }
                        val newPosition = decoded.newPosition
                        p.position = newPosition
                        val value = decoded.value
                        // '$' ends the segment as finished, and the marker itself is not appended.
                        if (value == '$') {
                            val contents = stringBuilder.toString()
                            blockResult = ParseBlockResult(DecodedInformation(newPosition, contents), true, 4)
                            break
                        }
                        stringBuilder.append(value)
                        continue
                    }
                    // Three zero bits, all inside the buffer, switch to numeric: they are skipped
                    // and encoding becomes 1.
                    var bitPosition = p.position
                    val latchEnd = bitPosition + 3
                    var latched = false
                    if (latchEnd <= src.size) {
                        while (true) {
                            if (bitPosition >= latchEnd) {
                                p.position += 3
                                p.encoding = 1
                                latched = true
                                break
                            }
                            if (src.get(bitPosition)) {
                                break
                            }
                            bitPosition++
                        }
                    }
                    // Without that switch, a terminator pattern skips five bits, clamped to the
                    // buffer end, and switches to ISO/IEC 646. The result stays unfinished so the
                    // outer loop goes on in the new encoding.
                    if (!latched && isTerminator(p.position)) {
                        val current = p.position
                        val size = src.size
                        if (current + 5 < size) {
                            p.position = current + 5
                        } else {
                            p.position = size
                        }
                        p.encoding = 3
                    }
                    blockResult = ParseBlockResult(null, false, 4)
                    break
                }
                finished = blockResult.finished
            } else if (opCode == 3) {
                // ISO/IEC 646 block
                while (true) {
                    val position = p.position
                    var isIso = false
                    // An ISO character is recognised by a five-bit value of 5..15, a seven-bit
                    // value of 64..115, or an eight-bit value of 232..252. Each width is tried
                    // only if its bits fit.
                    if (position + 5 <= src.size) {
                        val fiveBits = readBits(position, 5, src)
                        if (fiveBits >= 5 && fiveBits < 16) {
                            isIso = true
                        } else if (position + 7 <= src.size) {
                            val sevenBits = readBits(position, 7, src)
                            if (sevenBits >= 64 && sevenBits < 116) {
                                isIso = true
                            } else if (position + 8 <= src.size) {
                                val eightBits = readBits(position, 8, src)
                                isIso = eightBits >= 232 && eightBits < 253
                            }
                        }
                    }
                    if (isIso) {
                        var charPosition = p.position
                        val fiveBits = readBits(charPosition, 5, src)
                        val decoded: DecodedChar
                        if (fiveBits == 15) {
                            charPosition += 5
                            decoded = DecodedChar('$', charPosition)
                        } else if (fiveBits >= 5 && fiveBits < 15) {
                            charPosition += 5
                            decoded = DecodedChar((fiveBits + 43).toChar(), charPosition)
                        } else {
                            val sevenBits = readBits(charPosition, 7, src)
                            // Seven-bit values 64..89 plus 1 give 'A'..'Z' (64 + 1 = 65), and
                            // 90..115 plus 7 give 'a'..'z' (90 + 7 = 97). Eight-bit values use the
                            // fixed table below, and any value outside it raises FormatException.
                            if (sevenBits >= 64 && sevenBits < 90) {
                                charPosition += 7
                                decoded = DecodedChar((sevenBits + 1).toChar(), charPosition)
                            } else if (sevenBits >= 90 && sevenBits < 116) {
                                charPosition += 7
                                decoded = DecodedChar((sevenBits + 7).toChar(), charPosition)
                            } else {
                                val code = when (readBits(charPosition, 8, src)) {
                                    232 -> 33
                                    233 -> 34
                                    234 -> 37
                                    235 -> 38
                                    236 -> 39
                                    237 -> 40
                                    238 -> 41
                                    239 -> 42
                                    240 -> 43
                                    241 -> 44
                                    242 -> 45
                                    243 -> 46
                                    244 -> 47
                                    245 -> 58
                                    246 -> 59
                                    247 -> 60
                                    248 -> 61
                                    249 -> 62
                                    250 -> 63
                                    251 -> 95
                                    252 -> 32
                                    else -> throw FormatException.getFormatInstance()
                                }
                                charPosition += 8
                                decoded = DecodedChar(code.toChar(), charPosition)
                            }
                        }
                        val newPosition = decoded.newPosition
                        p.position = newPosition
                        val value = decoded.value
                        if (value == '$') {
                            val contents = stringBuilder.toString()
                            blockResult = ParseBlockResult(DecodedInformation(newPosition, contents), true, 4)
                            break
                        }
                        stringBuilder.append(value)
                        continue
                    }
                    var bitPosition = p.position
                    val latchEnd = bitPosition + 3
                    var latched = false
                    if (latchEnd <= src.size) {
                        while (true) {
                            if (bitPosition >= latchEnd) {
                                p.position += 3
                                p.encoding = 1
                                latched = true
                                break
                            }
                            if (src.get(bitPosition)) {
                                break
                            }
                            bitPosition++
                        }
                    }
                    // This is the same terminator rule as in the alphanumeric block, but it
                    // switches back to alphanumeric (encoding 2).
                    if (!latched && isTerminator(p.position)) {
                        val current = p.position
                        val size = src.size
                        if (current + 5 < size) {
                            p.position = current + 5
                        } else {
                            p.position = size
                        }
                        p.encoding = 2
                    }
                    blockResult = ParseBlockResult(null, false, 4)
                    break
                }
                finished = blockResult.finished
            } else {
                // numeric block
                while (true) {
                    val position = p.position
                    val size = src.size
                    var isNumeric: Boolean
                    // With seven bits available, the pair is numeric unless its first four bits
                    // are all zero. The loop stops at the first set bit among the first three;
                    // otherwise the fourth bit decides. With fewer than seven bits left, four
                    // remaining bits are enough.
                    if (position + 7 <= size) {
                        isNumeric = true
                        var bitPosition = position
                        while (true) {
                            val fourth = position + 3
                            if (bitPosition >= fourth) {
                                isNumeric = src.get(fourth)
                                break
                            }
                            if (src.get(bitPosition)) {
                                break
                            }
                            bitPosition++
                        }
                    } else {
                        isNumeric = position + 4 <= size
                    }
                    if (isNumeric) {
                        val numericStart = p.position
                        val numericEnd = numericStart + 7
                        val numeric: DecodedNumeric
                        // A short tail is read as four bits. A value of 0 gives two terminators
                        // (10, 10); any other value v gives digit v - 1 followed by a terminator.
                        // The position moves to the buffer end.
                        if (numericEnd > src.size) {
                            val fourBits = readBits(numericStart, 4, src)
                            if (fourBits == 0) {
                                numeric = DecodedNumeric(src.size, 10, 10)
                            } else {
                                numeric = DecodedNumeric(src.size, fourBits - 1, 10)
                            }
                        } else {
                            // Seven bits hold two base-11 digits offset by 8, where 10 is the
                            // terminator. For example, 20 - 8 = 12 gives digits 1 and 1, and 127 -
                            // 8 = 119 gives 10 and 9.
                            val value = readBits(numericStart, 7, src) - 8
                            numeric = DecodedNumeric(numericEnd, value / 11, value % 11)
                        }
                        val newPosition = numeric.newPosition
                        p.position = newPosition
                        val firstDigit = numeric.firstDigit
                        val secondDigit = numeric.secondDigit
                        // A leading terminator finishes the segment. A second digit that is not a
                        // terminator is kept as the remaining value rather than appended, so
                        // decodeAll can put it in front of the next segment.
                        if (firstDigit == 10) {
                            val information: DecodedInformation
                            if (secondDigit == 10) {
                                val contents = stringBuilder.toString()
                                information = DecodedInformation(newPosition, contents)
                            } else {
                                val contents = stringBuilder.toString()
                                information = DecodedInformation(newPosition, secondDigit, contents)
                            }
                            blockResult = ParseBlockResult(information, true, 4)
                        } else {
                            stringBuilder.append(firstDigit)
                            // When only the second digit is the terminator, the first digit is
                            // appended and the segment finishes.
                            if (secondDigit != 10) {
                                stringBuilder.append(secondDigit)
                                continue
                            }
                            val current = p.position
                            val contents = stringBuilder.toString()
                            blockResult = ParseBlockResult(DecodedInformation(current, contents), true, 4)
                        }
                    } else {
                        // Four zero bits switch to alphanumeric and advance the position by four.
                        // At the buffer end, the zero bits that remain are enough, and the
                        // four-bit advance is still taken. A set bit among them leaves the state
                        // unchanged.
                        val bitPosition = p.position
                        if (bitPosition + 1 <= src.size) {
                            var k = 0
                            while (true) {
                                if (k < 4) {
                                    val index = k + bitPosition
                                    if (index < src.size) {
                                        if (src.get(index)) {
                                            break
                                        }
                                        k++
                                        continue
                                    }
                                }
                                p.encoding = 2
                                p.position += 4
                                break
                            }
                        }
                        blockResult = ParseBlockResult(null, false, 4)
                    }
                    finished = blockResult.finished
                    break
                }
            }
            endPosition = p.position
        } while ((startPosition != endPosition || finished) && !finished)
        val information = blockResult.decodedInformation as DecodedInformation?
        if (information != null && information.isRemaining) {
            val contents = stringBuilder.toString()
            return DecodedInformation(endPosition, information.remainingValue, contents)
        } else {
            val contents = stringBuilder.toString()
            return DecodedInformation(endPosition, contents)
        }
    }


    /**
     * Matches the five-bit pattern 00100 starting at i. Bits past the end of the buffer are not
     * checked, so a cut-off prefix still matches: with only "00" or "001" left the result is true,
     * and with no bits left it is false.
     */
    fun isTerminator(i: Int): Boolean {
        val src = first as BitArray
        if (i + 1 > src.size) {
            return false
        }
        for (offset in 0 until 5) {
            if (offset + i >= src.size) {
                break
            }
            if (offset == 2) {
                if (!src.get(i + offset)) {
                    return false
                }
            } else {
                if (src.get(offset + i)) {
                    return false
                }
            }
        }
        return true
    }

    // onChartGestureEnd
    fun onChartGestureEnd(motion1: MotionEvent?, motion2: MotionEvent?, velocityX: Float, velocityY: Float) {
        val log = String.format(
            "onChartGestureEnd: id=%s, listener=%s, motion1=%s, motion1=%s, velocityX=%s, velocityY=%s,",
            third,
            first,
            motion1,
            motion2,
            velocityX,
            velocityY
        )
        Logger2.debug(second as String, log)

    }

    /**
     * Scale event.
     */
    // onChartScale
    fun onChartScale(motion: MotionEvent?, scaleX: Float, scaleY: Float) {
        val log = String.format("onChartScale: id=%s, listener=%s, motion=%s, scaleX=%s, scaleY=%s", third, first, motion, scaleX, scaleY)
        Logger2.debug(second as String, log)
    }

    /**
     * Disconnected from the server.
     */
    // onDisconnected
    override fun onDisconnected(r: NetError?) {

        Logger2.debug("c", String.format("test_simulate_app_test_connection::onDisconnected: %s", r))

        // When r is given, its message and code are copied into the NetError in third; a null r
        // leaves that error unchanged. second is released in both cases.
        if (r != null) {
            val s = r.formatMessage()
            val c = third as NetError
            c.desc = s
            c.code = r.code
        }

        MiscHelpers.release(second)
    }

    /**
     * Single-tap event.
     */
    // onChartSingleTapped
    fun onChartSingleTapped(motion: MotionEvent?) {
        val id = third as String
        val chartCtrl = first as ChartController
        var log = String.format("onChartSingleTapped: id=%s, listener=%s, motion=%s", id, chartCtrl, motion)
        Logger2.debug(second as String, log)
        a_2.o("onChartSingleTapped: widgetId=%s, motionEvent=%s", 2, "b", arrayOf<Any?>(id, motion))
        val m_ds = chartCtrl.dataSource
        if (m_ds != null) {
            val chartList = m_ds.widgets
            // m_index is the position of the widget with this id. When nothing matches, it ends
            // equal to the list size.
            var m_index = 0
            val iter: Iterator<*> = chartList.iterator()
            while (iter.hasNext()) {
                val next = iter.next() as AttachmentItemListItem
                if (next.widgetId == id) {
                    break
                } else {
                    m_index++
                }
            }
            log = String.format("onChartSingleTapped: widgetId=%s #%d", id, m_index)
            Logger2.info(m_ds.logTag, log)

            val ca = m_ds.getAdapter()
            // motion must not be null when a dataSource exists, because !! throws otherwise.
            val x = motion!!.x
            val y = motion.y
            log = String.format("dispatchClick: widget #%d  (%.0f,%.0f)", m_index, x, y)
            Logger2.debug(ca.logTag, log)
            ca.pendingClick = true
            ca.selectedPosition = m_index
            ca.touchX = x
            ca.touchY = y
            ca.notifyDataSetChanged()
        }
    }

    /**
     * Connected to the server.
     */
    // onConnected
    override fun onConnected() {
        Logger2.debug("c", "test_simulate_app_test_connection::onConnected")

        MiscHelpers.release(second)
    }

    // onDownloadResult
    override fun onDownloadResult(request: ResourceRequest?, error: NetError?) {
        try {
            // The file named by second is deleted whatever the result; a failed delete is only
            // logged.
            val file = File(second as String)
            if (!file.delete()) {
                Logger2.error("a", "_sendToServerAsync::cannot delete file")
            }
        } catch (ser: Exception) {
            Logger2.error("a", "_sendToServerAsync::cannot delete file: " + ser.message)
        }
        val listener = first as ConfirmCallback

        if (error == null) {
            listener.action()
        } else {
            listener.exception(UMSError(error.formatMessage()))
        }

        // uploading is cleared after the callback has run.
        val zipMgr = third as ZipUploadManager
        zipMgr.uploading.set(false)

    }

    // onResult
    override fun onResult(request: ResourceRequest?, error: NetError?) {
        Logger2.debug("C", String.format("downloadImageFile::onResourceDownloaded: err=%s", error))

        val m = third as DownloadRequest
        val fragment = m.fragment
        val aRef = m.activityRef

        // The message is shown and the runnable posted only while the activity is alive and the
        // fragment is not detached. The error is logged in every case.
        if (error !== null) {
            if (aRef != null) {
                if (aRef.get() != null) {
                    if (!fragment.isDetached) {
                        val alert = aRef.get() as VSActivity
                        Toolkit.showMessage(alert, error.formatMessage())
                        (aRef.get() as VSActivity).runOnUiThread(
                            IndexedRunnable(9, this))
                    }
                }
            }
            JoinedLog.infoJoined("downloadImageFile::onResourceDownloaded: ", error.formatMessage(), "C")
            return
        }

        if (aRef != null) {
            if (aRef.get() != null) {
                // The bitmap is decoded on the calling thread and handed to the UI thread in a
                // BitmapDispatch.
                val bitmap = MiscHelpers.decodeBitmap((first as MenuEntry).getFilePath())

                if (aRef != null) {
                    if (!fragment.isDetached) {
                        (aRef.get() as VSActivity).runOnUiThread(
                            BitmapDispatch(5, this, bitmap))
                    }
                }
            }
            // A cleared activity reference returns without logging; "detached" is logged only when
            // activityRef is null.
            return
        }

        Logger2.info("C", "detached")
    }

    fun playAudio(fileName: String, s: String?): Boolean {

        // A player that is already playing is stopped first, which reports its name to the
        // listener.
        if (first as MediaPlayer? != null)
            stopPlayer()

        try {
            first = MediaPlayer()
            if (File(fileName).exists()) {
                val fis = FileInputStream(fileName)
                (first as MediaPlayer).setDataSource(fis.fd)
                (first as MediaPlayer).prepare()
                (first as MediaPlayer).isLooping = false
                (first as MediaPlayer).setOnCompletionListener(
                    CompletionListener(
                        this
                    )
                )
                (first as MediaPlayer).start()
                // second keeps s so that stopPlayer can report it.
                second = s
                return true
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // Returns false when the file does not exist or any step throws.
        return false
    }

    /**
     * Wraps negative coordinates into the symbol, marks the bit as read and returns its value.
     */
    fun getMatrixBit(row: Int, column: Int, rows: Int, columns: Int): Boolean {
        var row = row
        var column = column
        val matrixBits: BitMatrix?
        if (row < 0) {
            // Negative coordinates wrap around, with a shift on the other axis. Infix and binds
            // looser than +, so the shift is 4 - ((rows + 4) and 7). Example with rows 10: row -1
            // becomes 9 and the column moves by 4 - 6 = -2. A column that is still negative then
            // wraps by columns.
            row += rows
            column += 4 - (rows + 4 and 7)
        }
        if (column < 0) {
            column += columns
            row += 4 - (columns + 4 and 7)
        }
        // Every bit read is also set in second, which has the size of the mapping, so second
        // records which modules have been read.
        matrixBits = second as BitMatrix
        matrixBits.set(
            column,
            row
        )
        return (first as BitMatrix).get(column, row)
    }

    /**
     * Reads eight bits around ([row], [column]) into one value, most significant bit first.
     */
    fun readCornerBits(row: Int, column: Int, rows: Int, columns: Int): Int {
        // Bits are read most significant first, in this order: (row-2,col-2), (row-2,col-1),
        // (row-1,col-2), (row-1,col-1), (row-1,col), (row,col-2), (row,col-1), (row,col). Each
        // read goes through getMatrixBit, so wrapping and read-marking apply. The first shift on
        // zero has no effect.
        var n = 0

        n = n shl 1
        if (getMatrixBit(
                row - 2,
                column - 2,
                rows,
                columns
            )
        ) {
            n = n or 1
        }
        n = n shl 1
        if (getMatrixBit(
                row - 2,
                column - 1,
                rows,
                columns
            )
        ) {
            n = n or 1
        }
        n = n shl 1
        if (getMatrixBit(
                row - 1,
                column - 2,
                rows,
                columns
            )
        ) {
            n = n or 1
        }
        n = n shl 1
        if (getMatrixBit(
                row - 1,
                column - 1,
                rows,
                columns
            )
        ) {
            n = n or 1
        }
        n = n shl 1
        if (getMatrixBit(
                row - 1,
                column,
                rows,
                columns
            )
        ) {
            n = n or 1
        }
        n = n shl 1
        if (getMatrixBit(
                row,
                column - 2,
                rows,
                columns
            )
        ) {
            n = n or 1
        }
        n = n shl 1
        if (getMatrixBit(
                row,
                column - 1,
                rows,
                columns
            )
        ) {
            n = n or 1
        }
        n = n shl 1
        if (getMatrixBit(
                row,
                column,
                rows,
                columns
            )
        ) {
            n = n or 1
        }

        return n
    }

    // toString
    override fun toString(): String {
        return when (kind) {
            8 -> {
                val bedValue = third as String?
                val bed = if (!bedValue.isNullOrEmpty()) third as String else ""
                val patValue = second as String?
                val pat = if (!patValue.isNullOrEmpty()) second as String else ""
                val device = first as DeviceInfo?
                "{" +
                        "bed=" + bed +
                        ", pat=" + pat +
                        ", device=" + device +
                        "}"
            }
            16 -> {
                String.format("{id: %s, patientID: %s, specimen: %s}", second, first, if (third == null) "null" else third.toString())
            }
            else -> super.toString()
        }
    }

    fun setContentType(contentType: MediaType) {
        // Only a type of "multipart" is accepted, for example multipart/form-data; it replaces the
        // MIXED default.
        if (!contentType.type.equals("multipart")) {
            throw IllegalArgumentException("multipart != $contentType")
        } else {
            second = contentType
        }
    }

    // stopPlayer
    fun stopPlayer() {
        if (first as MediaPlayer? == null) return

        (first as MediaPlayer).stop()
        first = null
        val listener = third as PlaybackListener
        // The listener receives the name of the stopped item, and second is then reset to "".
        listener.onStopped(second as String?)
        second = ""
    }

    /**
     * Resolves a Java array type, keeping primitive arrays as their dedicated array types.
     */
    fun resolveArrayType(arrayType: JavaArrayType, attributes: JavaTypeAttributes, isVararg: Boolean): UnwrappedType {
        val plainVariance = 1
        val component = arrayType.componentType
        val primitiveComponent = component as? JavaPrimitiveType
        var primitive: PrimitiveKind? = null
        if (primitiveComponent != null) {
            val reflectType = primitiveComponent.reflectType
            if (reflectType != Void.TYPE) {
                primitive = JvmPrimitive.get(reflectType.name).getPrimitiveKind()
            }
        }
        val context = first as ResolverContext
        val annotations = LazyAnnotations(context, arrayType, true)
        val components = context.components as ResolverComponents
        val forAnnotation = attributes.forAnnotation
        // A primitive array keeps its builtin annotations plus the Java ones. In annotation
        // context it is returned as it is; elsewhere it is flexible between the array and its
        // nullable form.
        if (primitive != null) {
            val type = components.module.builtIns.primitiveArrayType(primitive)
            val annotationSets = arrayOf<AnnotationSet>(type.getAnnotations(), annotations)
            val annotated = Helpers.replaceAnnotations(type, CompositeAnnotationSet(annotationSets))
            val simple = annotated as SimpleType
            if (forAnnotation) {
                return simple
            }
            return TypeFactory.flexibleType(simple, simple.makeNullable(true))
        }
        val componentType = resolveType(component, Toolkit.typeAttributes(2, forAnnotation, null, 6))
        // For a non-primitive array in annotation context, a vararg uses variance 3 and a plain
        // array uses 1. Elsewhere the type is flexible from a variance-1 array to a nullable
        // variance-3 array.
        if (forAnnotation) {
            val variance = if (isVararg) 3 else plainVariance
            return components.module.builtIns.arrayType(variance, componentType, annotations)
        }
        return TypeFactory.flexibleType(
            components.module.builtIns.arrayType(1, componentType, annotations),
            components.module.builtIns.arrayType(3, componentType, annotations).makeNullable(true)
        )
    }

    /**
     * Resolves any Java type to a Kotlin type.
     */
    fun resolveType(javaType: JavaType?, attributes: JavaTypeAttributes): KotlinType {
        val isPrimitive = javaType is JavaPrimitiveType
        var primitive: PrimitiveKind? = null
        val context = first as ResolverContext
        if (isPrimitive) {
            // A void primitive maps to Unit; every other primitive maps to its builtin type.
            val reflectType = (javaType as JavaPrimitiveType).reflectType
            if (reflectType != Void.TYPE) {
                primitive = JvmPrimitive.get(reflectType.name).getPrimitiveKind()
            }
            val builtIns = (context.components as ResolverComponents).module.builtIns
            return if (primitive != null) builtIns.primitiveType(primitive) else builtIns.unitType()
        }
        if (javaType is JavaClassifierType) {
            // Classifier types are flexible unless the type is for an annotation or usage is 1.
            val flexible = if (!attributes.forAnnotation && attributes.usage != 1) 1 else 0
            val isRaw = javaType.isRaw()
            val errorKind = ErrorTypeKind.UNRESOLVED_JAVA_CLASS
            val reflectType = javaType.reflectType
            // A type that is neither raw nor flexible is resolved once. An unresolved class
            // becomes an error type holding the reflected type's text.
            if (!isRaw && flexible == 0) {
                val type = resolveClassType(javaType, attributes, null)
                if (type != null) {
                    return type
                }
                return ErrorTypes.create(errorKind, reflectType.toString())
            }
            // The lower bound is resolved first because the upper bound receives it. A raw type
            // yields a RawType and any other type a flexible type.
            val lower = resolveClassType(javaType, attributes.withFlexibility(3), null)
                ?: return ErrorTypes.create(errorKind, reflectType.toString())
            val upper = resolveClassType(javaType, attributes.withFlexibility(2), lower)
                ?: return ErrorTypes.create(errorKind, reflectType.toString())
            if (isRaw) {
                return RawType(lower, upper)
            }
            return TypeFactory.flexibleType(lower, upper)
        }
        if (javaType is JavaArrayType) {
            return resolveArrayType(javaType, attributes, false)
        }
        // A wildcard resolves to its bound, and an unbounded wildcard resolves to nullable Any.
        if (javaType is JavaWildcardType) {
            val bound = javaType.getBound()
            if (bound != null) {
                return resolveType(bound, attributes)
            }
            return (context.components as ResolverComponents).module.builtIns.nullableAnyType()
        }
        // A null javaType gives nullable Any; any other unhandled kind throws.
        if (javaType != null) {
            throw UnsupportedOperationException("Unsupported type: $javaType")
        }
        return (context.components as ResolverComponents).module.builtIns.nullableAnyType()
    }

    constructor(thirdValue: Any?, firstValue: Any?, kind: Int, secondValue: Any?) {
        this.kind = kind
        third = thirdValue
        first = firstValue
        second = secondValue
    }

    constructor(firstValue: Any?, secondValue: Any?, thirdValue: Any?, kind: Int, flag: Boolean) {
        this.kind = kind
        first = firstValue
        second = secondValue
        third = thirdValue
    }

    constructor(store: EntityStore, listener: StoreListener) {
        kind = 6
        first = store
        second = listener
        third = ConcurrentHashMap<Any, Any>()
    }

    constructor(id: String, controller: ChartController) {
        kind = 0
        first = controller
        // second is the log tag used by the chart callbacks, and third is the widget id.
        second = Bed::class.java.simpleName
        third = id
    }

    /**
     * Accepts only a matrix with an even height of 8..144 and an even width, whose size matches
     * one of the first 30 SymbolVersion entries; anything else raises FormatException. first becomes
     * the data bits without their alignment patterns, second an empty matrix of the same size for
     * read marks, and third the version.
     */
    @Throws(FormatException::class)
    constructor(matrix: BitMatrix) {
        kind = 12
        val height = matrix.height
        var version: SymbolVersion? = null
        if (height >= 8 && height <= 144 && (height and 1) == 0) {
            val width = matrix.width
            if ((width and 1) == 0) {
                val versions = SymbolVersion.VERSIONS
                for (index in 0 until 30) {
                    val candidate = versions[index]
                    if (candidate.symbolRows == height && candidate.symbolColumns == width) {
                        version = candidate
                        break
                    }
                }
            }
        }
        if (version == null) {
            throw FormatException.getFormatInstance()
        }
        third = version
        val rows = version.symbolRows
        val columns = version.symbolColumns
        if (height != rows) {
            throw IllegalArgumentException("Dimension of bitMarix must match the version size")
        }
        // copy the data regions without their alignment patterns
        val regionRows = version.dataRegionRows
        // Example: a 10-row symbol with 8-row regions gives regionsY = 10 / 8 = 1, so the mapping
        // has 8 rows.
        val regionsY = rows / regionRows
        val regionColumns = version.dataRegionColumns
        val regionsX = columns / regionColumns
        val mapping = BitMatrix(regionsX * regionColumns, regionsY * regionRows)
        for (regionY in 0 until regionsY) {
            val rowOffset = regionY * regionRows
            for (regionX in 0 until regionsX) {
                val columnOffset = regionX * regionColumns
                for (r in 0 until regionRows) {
                    // Each data region is framed by one module on every side, so region y starts
                    // at row (regionRows + 2) * y + 1. Example: regionRows 8, regionY 1 and r 0
                    // read row 11 and write row 8.
                    val readRow = (regionRows + 2) * regionY + 1 + r
                    val writeRow = rowOffset + r
                    for (c in 0 until regionColumns) {
                        if (matrix.get((regionColumns + 2) * regionX + 1 + c, readRow)) {
                            mapping.set(columnOffset + c, writeRow)
                        }
                    }
                }
            }
        }
        first = mapping
        second = BitMatrix(mapping.width, mapping.height)
    }

    constructor(bits: BitArray) {
        kind = 17
        // Decoding starts at bit 0 in encoding 1, which is the numeric branch of decodeSegment.
        val state = ParsingState(3)
        state.position = 0
        state.encoding = 1
        second = state
        third = StringBuilder()
        first = bits
    }

    constructor(context: ResolverContext, resolver: TypeParameterResolver) {
        kind = 9
        first = context
        second = resolver
        val support = ProjectionSupport(23)
        third = TypeErasure(support)
    }

    constructor(listener: PlaybackListener) {
        kind = 7
        first = null
        second = ""
        third = listener
    }

    constructor(context: Context) {
        kind = 2
        first = context
    }

    constructor(exchange: CallExchange) {
        kind = 13
        third = exchange
        first = RequestBodySink(exchange, (exchange.codec as ExchangeCodec).connection().getBody(), -1L, true)
        second = ResponseBodySource(exchange, (exchange.codec as ExchangeCodec).connection().getSource(), -1L, true)
    }

    constructor(manager: ZipUploadManager, path: String, callback: ConfirmCallback) {
        kind = 3
        third = manager
        second = path
        first = callback
    }

    constructor() {
        kind = 11
        // first holds a random UUID string as UTF-8. second starts as MIXED, and third collects
        // the parts added by addPart.
        val s = UUID.randomUUID().toString()
        first = s.encodeUtf8()
        second = MultipartBody.MIXED
        third = ArrayList<Any?>()
    }
}
