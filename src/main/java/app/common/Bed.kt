/*
 * Gathers many unrelated callbacks and helpers in one class, and the constructor used decides how
 * an instance behaves. Each constructor sets kind and fills the untyped slots first, second and
 * third, and each method casts those slots back to the types that constructor stored, so calling a
 * method on an instance built for another purpose fails at the cast. The slots also hold state
 * shared between calls: the bit decoder keeps its bits, parsing state and text builder there, the
 * audio path keeps the player and current media id, and the multipart path keeps the boundary,
 * content type and parts. onConfirm, onError and toString serve several purposes and branch on
 * kind before casting.
 */
package app.common

import actions.ActionListener
import app.archive.Logger2
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.view.MotionEvent
import androidx.appcompat.content.res.AppCompatResources
import androidx.savedstate.SavedStateHelpers
import audio.CompletionListener
import audio.PlaybackListener
import com.google.zxing.ChecksumException
import com.google.zxing.FormatException
import com.google.zxing.common.BitArray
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
import com.google.zxing.datamatrix.decoder.Version
import decoded.DecodedChar
import decoded.DecodedInformation
import decoded.DecodedNumeric
import decoded.FieldParser
import devices.DeviceInfo
import app.diary.model2.DiaryMedia
import app.diary.ui.DiaryNoteFragment2
import exchange.RequestBodySink
import exchange.ResponseBodySource
import helpers.Helpers
import java.io.File
import okhttp3.Headers
import okhttp3.MultipartBody
import okio.ByteString.Companion.encodeUtf8
import okio.sink
import okio.source
import java.io.FileInputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import app.content.model.MediaBase
import app.content.model.MediaItem
import ui.menu.MenuEntry
import app.error.ErrorInfo
import app.ui.attachment.NoteAttachmentImageView
import parsing.ParsingState
import reflection.MiscHelpers
import resource.ResourceInfo
import resource.ResourceResultListener
import resource.ResourceDownloadListener
import storelisteners.StoreListener
import stores.EntityStore
import streams.ButtonClickListener
import app.quareria.service.ZipUploadManager
import app.vitals.datasets.VitalsDatasetFragment
import app.vitalsigns.dataset.MediaPagerAdapter
import android.view.View
import android.widget.ImageView
import app.util.ToastUtils
import com.dorsaza.app.digistatmobile.R
import http.FileBody
import okhttp3.MediaType
import http.RequestPair
import app.diary.model.WidgetPatientData
import kotlin.reflect.jvm.internal.impl.builtins.jvm.JavaToKotlinClassMapper
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationsImpl
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.CompositeAnnotations
import kotlin.reflect.jvm.internal.impl.load.java.lazy.LazyJavaAnnotations
import kotlin.reflect.jvm.internal.impl.load.java.lazy.LazyJavaResolverContext
import kotlin.reflect.jvm.internal.impl.load.java.lazy.TypeParameterResolver
import kotlin.reflect.jvm.internal.impl.load.java.lazy.types.JavaTypeAttributes
import kotlin.reflect.jvm.internal.impl.load.java.lazy.types.JavaTypeFlexibility
import kotlin.reflect.jvm.internal.impl.load.java.lazy.types.RawProjectionComputer
import kotlin.reflect.jvm.internal.impl.load.java.lazy.types.RawTypeImpl
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaArrayType
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaClass
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaClassifierType
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaPrimitiveType
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaType
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaTypeParameter
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaWildcardType
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.types.KotlinType
import kotlin.reflect.jvm.internal.impl.types.KotlinTypeFactory
import kotlin.reflect.jvm.internal.impl.types.LazyWrappedType
import kotlin.reflect.jvm.internal.impl.types.SimpleType
import kotlin.reflect.jvm.internal.impl.types.StarProjectionImpl
import kotlin.reflect.jvm.internal.impl.types.TypeConstructor
import kotlin.reflect.jvm.internal.impl.types.TypeParameterErasureOptions
import kotlin.reflect.jvm.internal.impl.types.TypeParameterUpperBoundEraser
import kotlin.reflect.jvm.internal.impl.types.TypeProjection
import kotlin.reflect.jvm.internal.impl.types.TypeProjectionImpl
import kotlin.reflect.jvm.internal.impl.types.TypeUsage
import kotlin.reflect.jvm.internal.impl.types.UnwrappedType
import kotlin.reflect.jvm.internal.impl.types.Variance
import kotlin.reflect.jvm.internal.impl.load.java.JvmAnnotationNamesKt
import kotlin.reflect.jvm.internal.impl.load.java.lazy.types.JavaTypeAttributesKt
import kotlin.reflect.jvm.internal.impl.types.TypeAttributesKt
import kotlin.reflect.jvm.internal.impl.types.typeUtil.TypeUtilsKt
import kotlin.reflect.jvm.internal.impl.types.error.ErrorTypeKind
import kotlin.reflect.jvm.internal.impl.types.error.ErrorUtils
import com.github.mikephil.charting.listener.OnChartGestureListener

/**
 * One instance can be passed wherever any of these listener interfaces is expected, but only the
 * methods that match the constructor used will find the right objects in the slots.
 */
class Bed : ActionListener, ResourceResultListener, ResourceDownloadListener, ConfirmCallback,
    ConnectionListener, ButtonClickListener, ResultCallback, OnChartGestureListener {
    /**
     * Set exactly once, by whichever constructor runs. The secondary constructors fix it at 0, 2,
     * 3, 6, 7, 9, 11, 12, 13 or 17, while the primary constructor and the two general constructors
     * take it from the caller. onConfirm, onError and toString compare it against specific values.
     */
    val kind: Int
    /**
     * The three slots are public JVM fields with no getters or setters, so Java code reads and
     * writes them directly. What each slot holds depends entirely on the constructor, and some
     * methods, such as playAudio and stopPlayer, replace the contents later.
     */
    @JvmField
    var first: Any? = null
    @JvmField var second: Any? = null
    @JvmField var third: Any? = null

    /**
     * Leaves all three slots null, so code using this constructor has to fill them before it calls
     * any method that casts them.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    companion object {
        /**
         * resolveClassType compares a class's fully qualified name against this to turn
         * java.lang.Class, when used in an annotation parameter, into the reflection KClass
         * descriptor.
         */
        private val JAVA_LANG_CLASS = FqName("java.lang.Class")

        /**
         * Reads [end] bits starting at [offset] as an unsigned value, most significant bit first.
         */
        @JvmStatic
        fun readBits(offset: Int, end: Int, src: BitArray): Int {
            // Example with end 3 and the bits 1, 0, 1 from offset: k = 0 sets 1 shl 2 = 4 and k =
            // 2 sets 1 shl 0 = 1, giving 5. decodeSegment checks that offset + end fits within src
            // before each read.
            var value = 0
            for (k in 0 until end) {
                if (src.get(offset + k)) {
                    value = value or (1 shl (end - k - 1))
                }
            }
            return value
        }
    }

    private fun ignoreError(e: UMSError?) {}

    /**
     * Success callback for an image load, for an instance whose first slot is a
     * NoteAttachmentImageView. A usable bitmap is shown directly. Any other result, including
     * null, a non-bitmap object or a recycled bitmap, falls through to the fixed fallback
     * drawable.
     */
    override fun onSuccess(item: Any?) {
        val attachmentView = first as NoteAttachmentImageView
        Logger2.debug(attachmentView.logTag, "setPicImage::onSuccess (A)")
        if (item is Bitmap) {
            // A recycled bitmap has lost its pixels and Android throws when it is drawn, so it is
            // treated like a failed load.
            if (!item.isRecycled) {
                attachmentView.picView.setImageBitmap(item)
                return
            }
        }
        attachmentView.picView.setImageDrawable(
            AppCompatResources.getDrawable(
                attachmentView.context,
                2131230841
            )
        )
    }

    /**
     * Three confirmation paths share this callback, chosen by kind: 4 starts a zip upload, 14
     * saves a vitals dataset, and every other kind confirms deletion of a diary note attachment.
     * That last path expects the fragment in first, a ResultCallback in second and the DiaryMedia
     * in third.
     */
    override fun onConfirm() {
        // Kind 4 holds the DGMService in first, the ConfirmCallback that receives the upload
        // outcome in second and the ZipUploadManager in third. The stop-logging-into-file flag and
        // the ready flag are both cleared before the upload starts, the same cleanup onError does
        // for this kind.
        if (kind == 4) {
            val zipMgr = third as ZipUploadManager
            val log = Logger2.getInstance(zipMgr.context)
            log.setStopLoggingIntoFile(false)
            zipMgr.ready.set(false)

            // The path comes from the manager, not from this instance, so the zip uploaded is
            // whatever getSingleNameFilePath returns at confirm time.
            val zipFile = zipMgr.getSingleNameFilePath()
            val handler = second as ConfirmCallback
            zipMgr.uploadZip(first as DGMService, zipFile, handler)
            return
        }
        // Kind 14 expects a Ref.BooleanRef in first, the VitalsDatasetFragment in second and the
        // dataset list in third. The flag is set before saving, so a caller holding the same
        // BooleanRef sees true even if saveDatasetToServer throws.
        if (kind == 14) {
            (first as Ref.BooleanRef).element = true
            val dms = (second as VitalsDatasetFragment).actualMode
            (second as VitalsDatasetFragment).saveDatasetToServer(third as ArrayList<*>, dms)
            return
        }
        // The remaining kinds take the confirmed attachment out of the note and the diary module,
        // record it as deleted, and then tell the listener.
        val dnf = first as DiaryNoteFragment2
        val tag = dnf.logTag
        val listener = second as ResultCallback
        SavedStateHelpers.logInfo(
            "onAttachmentDeleteRequest::onSuccess: listener%s", 1, tag,
            arrayOf<Any?>(
                listener::class.java.simpleName
            )
        )

        val media = third as DiaryMedia
        run {
            val args = arrayOf<Any?>(media)
            val msg = String.format("removeAttachment: %s", *args)
            Logger2.debug(dnf.logTag, msg)
        }

        // remove from the fragment's attachment list
        val removed = java.util.ArrayList<DiaryMedia>()
        // Attachments are matched by uuid, so every attachment that shares the uuid of media is
        // removed, not only the object passed in. Matches are gathered first and removed
        // afterwards, which keeps the list unchanged while it is being iterated.
        for (attachment in dnf.noteAttachments) {
            if (attachment.uuid == media.uuid) {
                removed.add(attachment)
            }
        }
        dnf.noteAttachments.removeAll(removed)

        // propagate the removal to the diary module
        val act = dnf.drActivity
        // With no activity the module lists are left untouched, but the removed items are still
        // added to moduleAttachments below and the listener is still called.
        if (act != null) {
            // For each removed attachment, matching entries leave the module's noteAttachments and
            // the attachment is queued in the module's pendingRequests. If the module is null,
            // each of the two steps logs its own warning for every attachment instead.
            for (md in removed) {
                val ddr = act.drModule
                val activityTag = act.logTag

                if (ddr != null) {
                    val mms = ddr.noteAttachments
                    val tmp = java.util.ArrayList<DiaryMedia>()
                    for (attachment in mms) {
                        if (attachment.uuid == md.uuid) {
                            tmp.add(attachment)
                        }
                    }
                    mms.removeAll(tmp)
                } else {
                    Logger2.warn(activityTag, "removeNoteAttachment::WARN module is null")
                }

                val drm = act.drModule
                if (drm != null) {
                    drm.pendingRequests.add(md)
                } else {
                    Logger2.warn(activityTag, "addNoteAttachmentDeleted::WARN module is null")
                }
            }
        }

        // Everything removed from the fragment also lands in moduleAttachments, whether or not the
        // module was reached.
        dnf.moduleAttachments.addAll(removed)

        val args2 = arrayOf<Any?>(dnf.noteAttachments.size)
        val remainingMsg = String.format("removeAttachment: remaining %d", *args2)
        Logger2.debug(dnf.logTag, remainingMsg)

        // The view is rebuilt and the note flagged as edited before the listener hears of the
        // deletion.
        dnf.initAttachmentsView()
        dnf.isNoteEdited = true

        // The listener receives the media object from third, not the copies removed from the
        // lists.
        listener.onSuccess(media)

        dnf.initAttachmentsView()
        dnf.isNoteEdited = true
    }

    /**
     * Message callback for the test connection. first is an AtomicReference that takes the
     * message, and second is passed to MiscHelpers.release only afterwards, so the message is
     * already stored when that call runs.
     */
    override fun onMessage(message: String?) {
        Logger2.debug("c", "test_simulate_app_test_connection::messageReceived: $message")
        @Suppress("UNCHECKED_CAST")
        (first as AtomicReference<Any?>).set(message)
        MiscHelpers.release(second)
    }

    /**
     * Failure callback shared by several kinds. Kind 4 repeats the upload cleanup of onConfirm,
     * kind 14 ignores the error, and kind 15 only logs it with the listener's class name. Any
     * other kind is treated as a failed attachment image load, with the view, the image path and
     * the DiaryMedia in first, second and third.
     */
    override fun onError(e: UMSError?) {
        if (kind == 4) {
            // After the same cleanup onConfirm does for this kind, the error goes unchanged to the
            // ConfirmCallback in second, the handler onConfirm would have given to uploadZip.
            val zipMgr = third as ZipUploadManager
            val log = Logger2.getInstance(zipMgr.context)
            log.setStopLoggingIntoFile(false)
            zipMgr.ready.set(false)
            (second as ConfirmCallback).onError(e)
            return
        } else if (kind == 14) {
        } else if (kind == 15) {
            val dnf = first as DiaryNoteFragment2
            val actionName = dnf.logTag
            val listener = second as ResultCallback
            SavedStateHelpers.logInfo(
                "onAttachmentDeleteRequest::onFailure: reason=%s, listener%s", 2, actionName,
                arrayOf<Any?>(e, listener::class.java.simpleName)
            )
        } else {
            val piv = first as NoteAttachmentImageView

            SavedStateHelpers.logWarn(
                "setPicImage::onFailure: (A) %s",
                1,
                piv.logTag,
                arrayOf<Any?>(e?.message)
            )

            val imagePath = second as String
            val media = third as DiaryMedia
            val filePath = media.filePath ?: ""

            // A failed load is retried once through MiscHelpers.loadImage on the media's own file,
            // with a new kind 18 instance whose second slot is that file path. For example, a
            // failure on "/cache/t_a.jpg" for the media file "/data/a.jpg" retries "/data/a.jpg".
            // If that also fails, its path contains itself, so the fallback drawable is shown
            // instead of another retry.
            if (!imagePath.contains(filePath, false)) {
                MiscHelpers.loadImage(filePath, 100, 100, true, Bed(piv, filePath, media, 18, false))
            } else {
                piv.picView.setImageDrawable(
                    AppCompatResources.getDrawable(
                        piv.context,
                        2131230841
                    )
                )
            }
        }
    }


    fun addPart(name: String, filename: String?, fileBody: FileBody?) {
        // Builds the Content-Disposition value: form-data with the quoted name and, when filename is
        // given, a quoted filename. For example, "file" and "a.txt" give form-data; name="file";
        // filename="a.txt". The finished part is appended to the list in third.
        val disposition = StringBuilder()
        disposition.append("form-data; name=")
        Helpers.appendQuotedString(disposition, name)
        if (filename != null) {
            disposition.append("; filename=")
            Helpers.appendQuotedString(disposition, filename)
        }
        val dispString = disposition.toString()

        // addUnsafeNonAscii keeps non-ASCII characters in the value, so a name or filename outside
        // ASCII is sent as given rather than rejected by the header builder.
        val cdHeader = Headers.Builder().addUnsafeNonAscii("Content-Disposition", dispString).build()
        if (cdHeader.get("Content-Type") != null) {
            throw IllegalArgumentException("Unexpected header: Content-Type")
        }
        if (cdHeader.get("Content-Length") != null) {
            throw IllegalArgumentException("Unexpected header: Content-Length")
        }
        // fileBody may be null and is stored as given. Parts collect in third in call order, and
        // the no-argument constructor creates that list empty.
        val part = RequestPair(cdHeader, fileBody)
        @Suppress("UNCHECKED_CAST")
        (third as ArrayList<RequestPair?>).add(part)
    }

    /**
     * Builds a menu entry for the MediaItem in second, using the Context in first and the optional
     * Drawable in third as its icon.
     */
    fun build(): MenuEntry {

        // mediaType 1 is rejected with a warning before anything else is built.
        if ((second as MediaItem).mediaType == 1) {
            Logger2.warn("a", "build: WARN: undefined type found. Should check?")
            throw RuntimeException(
                "Missing or unsupported media type '" + (second as MediaItem).mediaType + "'"
            )
        }
        val mediaData = second as MediaBase

        val ctx = first as Context
        val icon = third as Drawable?

        val entry = MenuEntry(0)

        // Every field gets a default before the media values are copied, so an exception in the
        // try block below still returns a fully filled entry. For example, rootPath and folder
        // stay empty if resolving them throws.
        entry.label = ""
        entry.rootPath = ""
        entry.folder = ""

        entry.timeText = "00:00"
        entry.icon = null
        entry.selected = false
        entry.enabled = false

        // label starts as the media id and is replaced by the filename stem only if the try block
        // reaches that point.
        entry.label = mediaData.mediaId
        entry.filename = mediaData.filename
        entry.icon = icon
        entry.mediaType = mediaData.mediaType
        entry.timeText = ""

        try {
            // Both folders come from string resources passed through Helpers.resolvePath with the
            // context.
            entry.rootPath = Helpers.resolvePath(
                ctx,
                ctx.getString(2131952731)
            )
            entry.folder = Helpers.resolvePath(
                ctx,
                ctx.getString(2131952732)
            )

            // label is the filename up to its first dot; for example, "clip.mp4" gives "clip".
            val parts = Pattern.compile("\\.").split(mediaData.filename)
            // Pattern.split drops trailing empty strings. A filename made only of dots, such as
            // "..", therefore yields no parts and the label stays the media id, while ".mp4"
            // yields "" and "mp4" and leaves an empty label.
            if (parts.isNotEmpty()) {
                entry.label = parts[0]
            }
            val filePath = entry.getPath()
            // selected is true only when a file exists at the entry's path, and only then is the
            // icon loaded from that path.
            entry.selected = File(filePath).exists()
            if (entry.selected) {
                entry.loadIconFromPath(entry.getPath())
                return entry
            }
        } catch (e: Exception) {
            // Any exception, for example from resolving a path or loading the icon, is printed and
            // leaves selected false. The partly filled entry is still returned and the error is
            // not rethrown.
            e.printStackTrace()
            entry.selected = false
        }

        return entry

    }

    /**
     * Uses the CallExchange stored in third by the kind 13 constructor and cancels that exchange's
     * codec.
     */
    override fun cancel() {
        (third as CallExchange).codec.cancel()
    }

    /**
     * Only logs. Unlike onConnected and onDisconnected, it does not release second.
     */
    override fun onConnecting() {
        Logger2.debug("c", "test_simulate_app_test_connection::onConnecting")
    }

    /**
     * Resolves a Java classifier type to a simple type, or returns null when its constructor is unknown.
     */
    fun resolveClassType(javaType: JavaClassifierType, attributes: JavaTypeAttributes, lowerType: SimpleType?): SimpleType? {
        // The result is nullable unless it is the flexible lower bound, the type is for an
        // annotation, or it is used as a supertype. Null is returned only when a type parameter
        // has no resolution; an unknown class throws.
        val context = first as LazyJavaResolverContext
        // components supplies the class mapper inputs, reflection types, module class resolver and
        // storage manager used below.
        val components = context.components
        // When a lower bound is given, the upper bound reuses its attributes, so both bounds of a
        // flexible pair carry the same annotations and no new LazyJavaAnnotations is built.
        val typeAttributes = lowerType?.getAttributes()
            ?: TypeAttributesKt.toDefaultAttributes(LazyJavaAnnotations(context, javaType, false))
        // If the classifier of a classifier type cannot be found, this throws rather than yielding
        // null or an error type.
        val classifier = javaType.classifier
            ?: throw UnsupportedOperationException("Type not found: " + javaType.presentableText)
        val flexibility = attributes.flexibility
        val forAnnotation = attributes.isForAnnotationParameter
        val supertype = attributes.howThisTypeIsUsed == TypeUsage.SUPERTYPE
        val constructor: TypeConstructor?
        if (classifier is JavaClass) {
            val fqName = classifier.fqName
            var descriptor: ClassDescriptor?
            if (forAnnotation && fqName == JAVA_LANG_CLASS) {
                // Inside an annotation parameter, java.lang.Class maps straight to the KClass
                // descriptor from reflectionTypes and skips the Java-to-Kotlin mapper.
                descriptor = components.reflectionTypes.kClass
            } else {
                val mapper = JavaToKotlinClassMapper.INSTANCE
                // The mapper turns a Java platform class into its Kotlin built-in, for example
                // java.util.List into the read-only kotlin.collections.List. A null fqName or an
                // unmapped class leaves descriptor null.
                descriptor = if (fqName != null) mapper.mapJavaToKotlin(fqName, components.module.builtIns, null) else null
                if (descriptor != null && mapper.isReadOnly(descriptor)) {
                    // A read-only collection becomes mutable for the flexible lower bound or a
                    // supertype, and otherwise only when the last argument is a super-bounded
                    // wildcard and the mutable class's last parameter is not an out parameter.
                    if (flexibility != JavaTypeFlexibility.FLEXIBLE_LOWER_BOUND && !supertype) {
                        // Example: a Java List<? super Foo> used as an ordinary type has a
                        // super-bounded last argument, and MutableList's element parameter is
                        // invariant, so it becomes MutableList. List<? extends Foo> stays
                        // read-only.
                        val wildcard = javaType.typeArguments.lastOrNull() as? JavaWildcardType
                        if (wildcard != null && wildcard.bound != null && !wildcard.isExtends) {
                            val lastParameter = mapper.convertReadOnlyToMutable(descriptor)
                                .typeConstructor.parameters.lastOrNull()
                            if (lastParameter != null && lastParameter.variance != Variance.OUT_VARIANCE) {
                                descriptor = mapper.convertReadOnlyToMutable(descriptor)
                            }
                        }
                    } else {
                        // For the flexible lower bound and for supertypes, any read-only mapped
                        // class becomes mutable. A plain Java List therefore gets MutableList as
                        // its lower bound and List as its upper.
                        descriptor = mapper.convertReadOnlyToMutable(descriptor)
                    }
                }
            }
            if (descriptor == null) {
                // Classes the mapper does not cover, such as ordinary Java classes, are looked up
                // through the module class resolver. If that also fails, the type is reported as
                // not found.
                descriptor = components.moduleClassResolver.resolveClass(classifier)
            }
            constructor = descriptor?.typeConstructor
                ?: throw UnsupportedOperationException("Type not found: " + javaType.presentableText)
        } else {
            // Only class and type-parameter classifiers are handled, and any other kind of
            // classifier throws.
            if (classifier !is JavaTypeParameter) {
                throw IllegalStateException("Unknown classifier kind: $classifier")
            }
            // Type parameters are resolved through the TypeParameterResolver in second. An
            // unresolved parameter leaves the constructor null, and that is the only case in which
            // this method returns null.
            constructor = (second as TypeParameterResolver).resolveTypeParameter(classifier)?.typeConstructor
        }
        if (constructor == null) {
            return null
        }
        val nullable = !(flexibility == JavaTypeFlexibility.FLEXIBLE_LOWER_BOUND || forAnnotation || supertype)
        // For an upper bound whose constructor matches the lower bound, the lower bound is reused
        // as a nullable copy instead of rebuilding its arguments. For Foo<Bar> the upper bound is
        // Foo<Bar>?. A mapped List has MutableList below and List above, so its constructors
        // differ and the upper bound is rebuilt.
        if (lowerType != null && lowerType.constructor == constructor && !javaType.isRaw && nullable) {
            return lowerType.makeNullableAsSpecified(true)
        }
        // raw types and missing type arguments are filled from the constructor's parameters
        val eraseArguments = javaType.isRaw ||
            (javaType.typeArguments.isEmpty() && constructor.parameters.isNotEmpty())
        // Example: a raw Java Comparable, or Comparable written with no arguments, takes the
        // erased path because its constructor has one parameter. Comparable<String>, with one
        // argument, takes the matching path below.
        val parameters = constructor.parameters
        val arguments: List<TypeProjection>
        // A parameter with a recursive bound against attributes.visitedTypeParameters gets a star
        // projection. Every other parameter gets a projection over its lazily erased upper bound.
        if (eraseArguments) {
            val eraser = third as TypeParameterUpperBoundEraser
            val projections = ArrayList<TypeProjection>(parameters.size)
            arguments = projections
            for (parameter in parameters) {
                val projection: TypeProjection
                if (TypeUtilsKt.hasTypeParameterRecursiveBounds(parameter, null, attributes.visitedTypeParameters)) {
                    projection = StarProjectionImpl(parameter)
                } else {
                    val rawAttributes = attributes.markIsRaw(javaType.isRaw)
                    // LazyWrappedType defers the erasure through the storage manager, so the
                    // erased upper bound is computed only when the type is first used, not while
                    // the argument list is being built.
                    val lazyType = LazyWrappedType(components.storageManager) {
                        eraser.getErasedUpperBound(parameter, rawAttributes.withDefaultType(constructor.declarationDescriptor?.defaultType))
                    }
                    projection = RawProjectionComputer().computeProjection(parameter, rawAttributes, eraser, lazyType)
                }
                projections.add(projection)
            }
        } else if (parameters.size == javaType.typeArguments.size) {
            val projections = ArrayList<TypeProjection>(parameters.size)
            for ((index, argument) in javaType.typeArguments.withIndex()) {
                val parameter = parameters[index]
                val argumentAttributes = JavaTypeAttributesKt.toAttributes(TypeUsage.COMMON, false, false, null)
                val projection: TypeProjection
                if (argument is JavaWildcardType) {
                    val bound = argument.bound
                    // extends gives an out projection and super gives an in projection. For a
                    // parameter declared out T, ? extends Number keeps out Number while ? super
                    // Number becomes a star projection. An invariant parameter keeps either one.
                    val variance = if (argument.isExtends) Variance.OUT_VARIANCE else Variance.IN_VARIANCE
                    // The bound is kept only when the parameter is invariant or has the same
                    // variance; any other wildcard becomes a star projection.
                    if (bound != null && (parameter.variance == Variance.INVARIANT || variance == parameter.variance)) {
                        // The first annotation on the wildcard that names a nullability annotation
                        // is added to the bound type's annotations.
                        val nullabilityAnnotation = LazyJavaAnnotations(context, argument, false)
                            .firstOrNull { annotation -> annotation.fqName in JvmAnnotationNamesKt.getNULLABLE_ANNOTATIONS() }
                        // The bound is resolved through resolveType with plain common attributes,
                        // so a class bound comes back as a flexible type.
                        var boundType = resolveType(bound, JavaTypeAttributesKt.toAttributes(TypeUsage.COMMON, false, false, null))
                        if (nullabilityAnnotation != null) {
                            val list = boundType.annotations + nullabilityAnnotation
                            boundType = TypeUtilsKt.replaceAnnotations(
                                boundType,
                                AnnotationsImpl(list)
                            )
                        }
                        projection = TypeUtilsKt.createProjection(boundType, variance, parameter)
                    } else {
                        projection = StarProjectionImpl(parameter)
                    }
                } else {
                    // A non-wildcard argument becomes an invariant projection of its resolved
                    // type, for example String in List<String>.
                    projection = TypeProjectionImpl(Variance.INVARIANT, resolveType(argument, argumentAttributes))
                }
                projections.add(projection)
            }
            arguments = projections.toList()
        } else {
            // When the argument count differs from the parameter count, every parameter gets an
            // error type naming it. For example, a two-parameter class written with one argument
            // gets two error arguments, and the given argument is dropped.
            val projections = ArrayList<TypeProjection>(parameters.size)
            for (parameter in parameters) {
                val errorType = ErrorUtils.createErrorType(
                    ErrorTypeKind.MISSED_TYPE_ARGUMENT_FOR_TYPE_PARAMETER, parameter.name.asString()
                )
                projections.add(TypeProjectionImpl(Variance.INVARIANT, errorType))
            }
            arguments = projections.toList()
        }
        return KotlinTypeFactory.simpleType(typeAttributes, constructor, arguments, nullable)
    }

    /**
     * Decodes one segment after another from bit position i, appends the text of each segment as
     * parsed by FieldParser.parseFields to result, and returns the whole of result. A null parse
     * adds nothing. Exceptions from decodeSegment or the parser are not caught here.
     */
    @Throws(FormatException::class, ChecksumException::class)
    fun decodeAll(result: StringBuilder, i: Int): String {
        var i = i
        var prev: String? = null
        while (true) {
            val segment = this.decodeSegment(i, prev)
            val next = FieldParser.parseFields(segment.newString)
            if (next != null) {
                result.append(next)
            }
            // A segment that ends on a single leftover digit reports it as remaining, and that
            // digit is passed in as the start of the next segment's text. For example, a remaining
            // 7 makes the next segment begin with "7".
            prev = if (segment.isRemaining) segment.remainingValue.toString() else null
            val newPosition = segment.newPosition
            // The loop ends only when a segment returns the position it was given, so a segment
            // that moves the position always leads to another call.
            if (i == newPosition) {
                return result.toString()
            }
            i = newPosition
        }
    }

    /**
     * Body and source come from the kind 13 constructor, which wraps the sink and source of the
     * exchange connection's socket.
     */
    override fun getBody(): RequestBodySink {
        return first as RequestBodySink
    }

    override fun getSource(): ResponseBodySource {
        return second as ResponseBodySource
    }

    /**
     * Decodes from bit position i until a '$' marker or a digit terminator ends the data, or until
     * a block makes no progress. The text builder in third is cleared first, and start, when
     * given, is put in front of the decoded text. state.encoding selects the block: 2 is alphanumeric,
     * 3 is ISO/IEC 646, and any other value is numeric. A block may switch the encoding and return
     * unfinished, so the outer loop continues in the new encoding.
     */
    @Throws(FormatException::class)
    fun decodeSegment(i: Int, start: String?): DecodedInformation {
        val stringBuilder = third as StringBuilder
        // third is reused on every call, so the previous segment's text is cleared first, and the
        // start text goes in before any decoded character.
        stringBuilder.setLength(0)
        if (start != null) {
            stringBuilder
                .append(start)
        }
        val state = second as ParsingState
        // Only the position is set. state.encoding is kept from the previous call, so a segment
        // continues in the encoding the last one switched to. The kind 17 constructor starts it at
        // 1, which selects the numeric block.
        state.position = i
        var startPosition = 0
        lateinit var blockResult: ParseBlockResult
        var finished = false
        var endPosition = 0
        // Each pass runs one block in the current encoding. The loop repeats only while that block
        // moved the position and did not finish, so a block that neither reads, latches nor skips
        // ends the segment.
        do {
            startPosition = state.position
            val opCode = state.encoding
            val src = first as BitArray
            if (opCode == 2) {
                // alphanumeric block
                while (true) {
                    val position = state.position
                    var isAlpha = false
                    // A character counts as alphanumeric when five bits give 5..15, or else when
                    // six bits give 16..62. If fewer than five bits remain, nothing here counts.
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
                        var charPosition = state.position
                        val fiveBits = readBits(charPosition, 5, src)
                        val decoded: DecodedChar
                        // A five-bit value of 15 is the '$' marker that ends the data. Five-bit
                        // values 5..14 plus 43 give '0'..'9' (5 + 43 = 48).
                        if (fiveBits == 15) {
                            charPosition += 5
                            decoded = DecodedChar('$', charPosition)
                        } else if (fiveBits >= 5 && fiveBits < 15) {
                            charPosition += 5
                            decoded = DecodedChar((fiveBits + 43).toChar(), charPosition)
                        } else {
                            val sixBits = readBits(charPosition, 6, src)
                            // Six-bit values 32..57 plus 33 give 'A'..'Z' (32 + 33 = 65). The
                            // remaining six-bit values go through the fixed table below, and any
                            // value outside it throws IllegalStateException.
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
                                        "Decoding invalid alphanumeric value: $sixBits"
                                    )
                                }
                                charPosition += 6
                                decoded = DecodedChar(code.toChar(), charPosition)
                            }
                        }
                        val newPosition = decoded.newPosition
                        state.position = newPosition
                        val value = decoded.value
                        // The '$' marker finishes the segment with the text read so far, without
                        // the marker itself, and with the position just past it.
                        if (value == '$') {
                            val contents = stringBuilder.toString()
                            blockResult = ParseBlockResult(DecodedInformation(newPosition, contents), true, 4)
                            break
                        }
                        stringBuilder.append(value)
                        continue
                    }
                    // Three zero bits latch to encoding 1, the numeric block, and are consumed. A
                    // set bit among them, or fewer than three bits left, skips the latch.
                    var bitPosition = state.position
                    val latchEnd = bitPosition + 3
                    var latched = false
                    if (latchEnd <= src.size) {
                        while (true) {
                            if (bitPosition >= latchEnd) {
                                state.position += 3
                                state.encoding = 1
                                latched = true
                                break
                            }
                            if (src.get(bitPosition)) {
                                break
                            }
                            bitPosition++
                        }
                    }
                    // If there is no latch, a terminator pattern at the position is skipped, five
                    // bits or up to the end, and the encoding switches to 3, ISO/IEC 646. If
                    // neither applies, the position stays put and the outer loop stops.
                    if (!latched && isTerminator(state.position)) {
                        val current = state.position
                        val size = src.size
                        if (current + 5 < size) {
                            state.position = current + 5
                        } else {
                            state.position = size
                        }
                        state.encoding = 3
                    }
                    // The block returns unfinished after a latch or a switch, so the outer loop
                    // goes on in the new encoding.
                    blockResult = ParseBlockResult(null, false, 4)
                    break
                }
                finished = blockResult.finished
            } else if (opCode == 3) {
                // ISO/IEC 646 block
                while (true) {
                    val position = state.position
                    var isIso = false
                    // ISO/IEC 646 characters are recognised by five bits in 5..15, else seven bits
                    // in 64..115, else eight bits in 232..252. Each width is tried only if enough
                    // bits remain.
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
                        var charPosition = state.position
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
                        state.position = newPosition
                        val value = decoded.value
                        if (value == '$') {
                            val contents = stringBuilder.toString()
                            blockResult = ParseBlockResult(DecodedInformation(newPosition, contents), true, 4)
                            break
                        }
                        stringBuilder.append(value)
                        continue
                    }
                    // The latch and terminator checks match the alphanumeric block, except that a
                    // terminator here switches to encoding 2, the alphanumeric block.
                    var bitPosition = state.position
                    val latchEnd = bitPosition + 3
                    var latched = false
                    if (latchEnd <= src.size) {
                        while (true) {
                            if (bitPosition >= latchEnd) {
                                state.position += 3
                                state.encoding = 1
                                latched = true
                                break
                            }
                            if (src.get(bitPosition)) {
                                break
                            }
                            bitPosition++
                        }
                    }
                    if (!latched && isTerminator(state.position)) {
                        val current = state.position
                        val size = src.size
                        if (current + 5 < size) {
                            state.position = current + 5
                        } else {
                            state.position = size
                        }
                        state.encoding = 2
                    }
                    blockResult = ParseBlockResult(null, false, 4)
                    break
                }
                finished = blockResult.finished
            } else {
                // numeric block
                while (true) {
                    val position = state.position
                    val size = src.size
                    var isNumeric: Boolean
                    // With seven or more bits left, the position holds a digit pair unless its
                    // first four bits are all zero. With four to six bits left, it is always
                    // treated as one. Example: 0001101 is a pair and 0000101 is not.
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
                        val numericStart = state.position
                        val numericEnd = numericStart + 7
                        val numeric: DecodedNumeric
                        // With fewer than seven bits left, only four bits are read and the
                        // position jumps to the end. A value of 0 gives two 10s, and any other
                        // value v gives the single digit v - 1 followed by 10. For example, 0110
                        // (6) gives the digit 5.
                        if (numericEnd > src.size) {
                            val fourBits = readBits(numericStart, 4, src)
                            if (fourBits == 0) {
                                numeric = DecodedNumeric(src.size, 10, 10)
                            } else {
                                numeric = DecodedNumeric(src.size, fourBits - 1, 10)
                            }
                        } else {
                            // Here value is at least 8, because the first four of the seven bits
                            // are not all zero, so it stays non-negative. The pair is value / 11
                            // and value % 11, with 10 meaning no digit. For example, 100 - 8 = 92
                            // gives 8 and 4, and 126 - 8 = 118 gives 10 and 8.
                            val value = readBits(numericStart, 7, src) - 8
                            numeric = DecodedNumeric(numericEnd, value / 11, value % 11)
                        }
                        val newPosition = numeric.newPosition
                        state.position = newPosition
                        val firstDigit = numeric.firstDigit
                        val secondDigit = numeric.secondDigit
                        // A first value of 10 finishes the segment without adding a digit. If the
                        // second value is also 10, nothing is left over. Any other second digit is
                        // returned as the remaining value, and decodeAll carries it into the next
                        // segment.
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
                            // A full pair keeps reading in this block. A lone first digit, with a
                            // second value of 10, finishes the segment after it is appended.
                            if (secondDigit != 10) {
                                stringBuilder.append(secondDigit)
                                continue
                            }
                            val current = state.position
                            val contents = stringBuilder.toString()
                            blockResult = ParseBlockResult(DecodedInformation(current, contents), true, 4)
                        }
                    } else {
                        // When there is no digit pair, up to four zero bits from the position,
                        // stopping at the end of the data, latch to encoding 2 and skip four bits.
                        // Any set bit among them leaves the state unchanged, which ends the outer
                        // loop.
                        val bitPosition = state.position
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
                                state.encoding = 2
                                state.position += 4
                                break
                            }
                        }
                        blockResult = ParseBlockResult(null, false, 4)
                    }
                    finished = blockResult.finished
                    break
                }
            }
            endPosition = state.position
        } while ((startPosition != endPosition || finished) && !finished)
        // Only a finished block carries information, and only the numeric block can hold a
        // remaining digit. The returned text is always the whole builder, and the position is
        // where the last block stopped.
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
     * Checks for the bit pattern 0,0,1,0,0 at i: bit 2 must be set and bits 0, 1, 3 and 4 clear.
     * Bits past the end are not checked, so a short tail such as a single 0 bit also counts, while
     * a position at or beyond the end returns false. Example: 00100 is a terminator and 00101 is
     * not.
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
        // The chart callbacks expect the layout of the kind 0 constructor: the ChartController in
        // first, the class's simple name as log tag in second and the widget id in third.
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
        // Only logs, using the same slot layout as onChartGestureEnd.
        val log = String.format("onChartScale: id=%s, listener=%s, motion=%s, scaleX=%s, scaleY=%s", third, first, motion, scaleX, scaleY)
        Logger2.debug(second as String, log)
    }

    /**
     * Disconnected from the server.
     */
    // onDisconnected
    override fun onDisconnected(error: ErrorInfo?) {

        Logger2.debug("c", String.format("test_simulate_app_test_connection::onDisconnected: %s", error))

        // When error is given, its message and code are copied into the ErrorInfo in third; a null error
        // leaves that error unchanged. second is released in both cases.
        if (error != null) {
            val message = error.formatMessage()
            val errorInfo = third as ErrorInfo
            errorInfo.desc = message
            errorInfo.code = error.code
        }

        MiscHelpers.release(second)
    }

    /**
     * Single-tap event.
     */
    // onChartSingleTapped
    override fun onChartSingleTapped(motion: MotionEvent?) {
        val id = third as String
        val chartCtrl = first as ChartController
        var log = String.format("onChartSingleTapped: id=%s, listener=%s, motion=%s", id, chartCtrl, motion)
        Logger2.debug(second as String, log)
        SavedStateHelpers.logInfo("onChartSingleTapped: widgetId=%s, motionEvent=%s", 2, "b", arrayOf<Any?>(id, motion))
        // Without a data source, the tap is only logged.
        val dataSource = chartCtrl.dataSource
        if (dataSource != null) {
            val chartList = dataSource.widgets
            // position is the index of the widget with this id. When nothing matches, it ends
            // equal to the list size.
            var position = 0
            val iter: Iterator<*> = chartList.iterator()
            while (iter.hasNext()) {
                val next = iter.next() as WidgetPatientData
                if (next.widgetId == id) {
                    break
                } else {
                    position++
                }
            }
            log = String.format("onChartSingleTapped: widgetId=%s #%d", id, position)
            Logger2.info(dataSource.logTag, log)

            val adapter = dataSource.widgetsAdapter
            // motion must not be null here, because the !! throws NullPointerException on a null
            // event. When no widget matched, clickedPosition becomes the widget count, one past
            // the last index.
            val x = motion!!.x
            val y = motion.y
            log = String.format("dispatchClick: widget #%d  (%.0f,%.0f)", position, x, y)
            Logger2.debug(adapter.tag, log)
            // The click is only recorded on the adapter as fields, and notifyDataSetChanged is
            // called after all four are set, so the adapter sees the complete click.
            adapter.scheduledClick = true
            adapter.clickedPosition = position
            adapter.onClickX = x
            adapter.onClickY = y
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Connected to the server.
     */
    // onConnected
    override fun onConnected() {
        Logger2.debug("c", "test_simulate_app_test_connection::onConnected")

        // Releases second, as onMessage and onDisconnected do, so each of these callbacks ends by
        // calling MiscHelpers.release on the same object.
        MiscHelpers.release(second)
    }

    // onDownloadResult
    override fun onDownloadResult(request: ResourceInfo?, error: ErrorInfo?) {
        // Kind 3 layout: the ConfirmCallback in first, the uploaded file path in second and the
        // ZipUploadManager in third. The file is deleted whether or not the transfer failed, and a
        // failed delete or an exception is only logged.
        try {
            val file = File(second as String)
            if (!file.delete()) {
                Logger2.error("a", "_sendToServerAsync::cannot delete file")
            }
        } catch (ser: Exception) {
            Logger2.error("a", "_sendToServerAsync::cannot delete file: " + ser.message)
        }
        // On error, only the ErrorInfo's formatted message reaches the listener, wrapped in a new
        // UMSError.
        val listener = first as ConfirmCallback

        if (error == null) {
            listener.onConfirm()
        } else {
            listener.onError(UMSError(error.formatMessage()))
        }

        val zipMgr = third as ZipUploadManager
        // The uploading flag is cleared only after the listener returns, so an exception thrown
        // from onConfirm or onError leaves it set.
        zipMgr.uploading.set(false)

    }

    // onResult
    override fun onResult(request: ResourceInfo?, error: ErrorInfo?) {
        // Download result for a full-screen image. first holds the MenuEntry, second the page view
        // and third the MediaPagerAdapter, whose owner fragment and activity reference are used
        // below.
        Logger2.debug("C", String.format("downloadImageFile::onResourceDownloaded: err=%s", error))

        val adapter = third as MediaPagerAdapter
        val fragment = adapter.owner
        val aRef = adapter.activityRef
        val view = second as View

        if (error !== null) {
            // On error, the message is shown and the current view hidden only while the activity
            // is alive and the fragment attached. The error is logged in every case.
            val activity = aRef.get() as VSActivity?
            if (activity != null && !fragment.isDetached) {
                ToastUtils.showMessage(activity, error.formatMessage())
                activity.runOnUiThread { adapter.currentView?.visibility = View.GONE }
            }
            Logger2.info("C", "downloadImageFile::onResourceDownloaded: " + error.formatMessage())
            return
        }

        val activity = aRef.get() as VSActivity?
        if (activity != null) {
            val media = first as MenuEntry
            // The bitmap is decoded on the calling thread, and only the view updates run on the UI
            // thread.
            val bitmap = MiscHelpers.decodeBitmap(media.getPath())
            if (!fragment.isDetached) {
                activity.runOnUiThread {
                    val image = view.findViewById<ImageView>(R.id.full_screen_image_activity_image_photoview)
                    // The bitmap is shown, cached under its MenuEntry and attached to the pager
                    // only when both it and the image view exist. The current view is hidden
                    // either way.
                    if (bitmap != null && image != null) {
                        image.setImageBitmap(bitmap)
                        adapter.bitmapCache[media] = bitmap
                        fragment.viewPager.attachToImageView(image, 10)
                    }
                    adapter.currentView?.visibility = View.GONE
                }
            }
            // If the activity is alive but the fragment is detached, nothing is updated and
            // nothing is logged.
            return
        }

        Logger2.info("C", "detached")
    }

    fun playAudio(fileName: String, mediaId: String?): Boolean {

        // Any player still held is stopped first, which also reports its media id to the
        // PlaybackListener and resets second.
        if (first as MediaPlayer? != null)
            stopPlayer()

        // Returns true only after playback has started. If the file is missing, false is returned.
        // If any step throws, the exception is printed and false is returned.
        try {
            first = MediaPlayer()
            if (File(fileName).exists()) {
                // use closes the stream once setDataSource returns, before prepare runs.
                FileInputStream(fileName).use { fis -> (first as MediaPlayer).setDataSource(fis.fd) }
                (first as MediaPlayer).prepare()
                (first as MediaPlayer).isLooping = false
                (first as MediaPlayer).setOnCompletionListener(
                    CompletionListener(
                        this
                    )
                )
                (first as MediaPlayer).start()
                // second keeps mediaId so that stopPlayer can report it.
                second = mediaId
                return true
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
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
            // A negative coordinate wraps and also shifts the other axis. Because and binds after
            // +, the shift is 4 - ((rows + 4) and 7). Example: with rows 10, row -1 and column 3
            // give row 9 and column 3 + 4 - 6 = 1.
            row += rows
            column += 4 - (rows + 4 and 7)
        }
        if (column < 0) {
            // Example: with columns 12, column -1 and row 5 give column 11 and row 5 + 4 - (16 and
            // 7) = 9.
            column += columns
            row += 4 - (columns + 4 and 7)
        }
        // The bit is marked as read in second before its value is taken from the mapped data in
        // first. Both matrices come from the BitMatrix constructor and are indexed column first.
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
        var n = 0

        // Bits are read in the order written, from (row - 2, column - 2) to (row, column), and
        // each later bit shifts the earlier ones left, so the first bit read becomes the highest.
        // Example: if only (row, column) is set the result is 1, and if only (row - 2, column - 2)
        // is set it is 128.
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
        // Kind 8 prints first as device, second as patient and third as bed, with null or empty
        // strings shown as empty, for example {bed=12, pat=, device=null}. Kind 16 prints second
        // as id, first as patientID and third as specimen. Every other kind uses Object's default.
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
        // Only a type of exactly "multipart" is accepted, compared case-sensitively.
        // multipart/form-data replaces the default set by the no-argument constructor, while
        // text/plain throws IllegalArgumentException.
        if (!contentType.type.equals("multipart")) {
            throw IllegalArgumentException("multipart != $contentType")
        } else {
            second = contentType
        }
    }

    // stopPlayer
    fun stopPlayer() {
        // Does nothing when no player is held. Otherwise the player is stopped, released and
        // dropped before the listener in third is given the media id from second, after which the
        // id resets to an empty string.
        if (first as MediaPlayer? == null) return

        (first as MediaPlayer).stop()
        (first as MediaPlayer).release()
        first = null
        val listener = third as PlaybackListener
        listener.onStopped(second as String?)
        second = ""
    }

    /**
     * Resolves a Java array type, keeping primitive arrays as their dedicated array types.
     */
    fun resolveArrayType(arrayType: JavaArrayType, attributes: JavaTypeAttributes, isVararg: Boolean): UnwrappedType {
        // A primitive component type takes the dedicated array type, for example int[] becomes
        // IntArray. Any other component is resolved recursively and wrapped in Array.
        val component = arrayType.componentType
        val primitive = (component as? JavaPrimitiveType)?.type
        val context = first as LazyJavaResolverContext
        val annotations = LazyJavaAnnotations(context, arrayType, true)
        val builtIns = context.components.module.builtIns
        val forAnnotation = attributes.isForAnnotationParameter
        if (primitive != null) {
            val type = builtIns.getPrimitiveArrayKotlinType(primitive)
            // The array's own annotations are combined with those already on the built-in type.
            val simple = TypeUtilsKt.replaceAnnotations(type, CompositeAnnotations(type.annotations, annotations)) as SimpleType
            // In an annotation parameter the array is returned as is. Elsewhere it becomes a
            // flexible pair from the array to its nullable copy, such as IntArray..IntArray?.
            if (forAnnotation) {
                return simple
            }
            return KotlinTypeFactory.flexibleType(simple, simple.makeNullableAsSpecified(true))
        }
        val componentType = resolveType(component, JavaTypeAttributesKt.toAttributes(TypeUsage.COMMON, forAnnotation, false, null))
        // In an annotation parameter, a vararg array takes an out projection (Array<out T>) and
        // any other array stays invariant (Array<T>).
        if (forAnnotation) {
            val variance = if (isVararg) Variance.OUT_VARIANCE else Variance.INVARIANT
            return builtIns.getArrayType(variance, componentType, annotations)
        }
        // Elsewhere the type runs from Array<T> to Array<out T>?. For example, a Java String[]
        // gives Array<String!>..Array<out String!>?.
        return KotlinTypeFactory.flexibleType(
            builtIns.getArrayType(Variance.INVARIANT, componentType, annotations),
            builtIns.getArrayType(Variance.OUT_VARIANCE, componentType, annotations).makeNullableAsSpecified(true)
        )
    }

    /**
     * Resolves any Java type to a Kotlin type.
     */
    fun resolveType(javaType: JavaType?, attributes: JavaTypeAttributes): KotlinType {
        val context = first as LazyJavaResolverContext
        val builtIns = context.components.module.builtIns
        if (javaType is JavaPrimitiveType) {
            val primitive = javaType.type
            // A null primitive kind gives Unit instead of a primitive type.
            return if (primitive != null) builtIns.getPrimitiveKotlinType(primitive) else builtIns.unitType
        }
        if (javaType is JavaClassifierType) {
            // Classifier types are flexible except in annotation parameters and supertypes. A type
            // that is neither flexible nor raw is resolved once. Otherwise the lower and upper
            // bounds are resolved separately, the upper reusing the lower, and an unresolved bound
            // gives an error type carrying the Java text.
            val flexible = !attributes.isForAnnotationParameter && attributes.howThisTypeIsUsed != TypeUsage.SUPERTYPE
            val isRaw = javaType.isRaw
            val errorKind = ErrorTypeKind.UNRESOLVED_JAVA_CLASS
            val text = javaType.presentableText
            if (!isRaw && !flexible) {
                return resolveClassType(javaType, attributes, null) ?: ErrorUtils.createErrorType(errorKind, text)
            }
            val lower = resolveClassType(javaType, attributes.withFlexibility(JavaTypeFlexibility.FLEXIBLE_LOWER_BOUND), null)
                ?: return ErrorUtils.createErrorType(errorKind, text)
            val upper = resolveClassType(javaType, attributes.withFlexibility(JavaTypeFlexibility.FLEXIBLE_UPPER_BOUND), lower)
                ?: return ErrorUtils.createErrorType(errorKind, text)
            // A raw type keeps its two bounds in a RawTypeImpl instead of a plain flexible type.
            if (isRaw) {
                return RawTypeImpl(lower, upper)
            }
            return KotlinTypeFactory.flexibleType(lower, upper)
        }
        if (javaType is JavaArrayType) {
            return resolveArrayType(javaType, attributes, false)
        }
        if (javaType is JavaWildcardType) {
            // A wildcard resolves to its bound, whatever its direction, and an unbounded one
            // resolves to Any?. A null type also gives Any?, while any other kind of type throws.
            val bound = javaType.bound
            if (bound != null) {
                return resolveType(bound, attributes)
            }
            return builtIns.nullableAnyType
        }
        if (javaType != null) {
            throw UnsupportedOperationException("Unsupported type: $javaType")
        }
        return builtIns.nullableAnyType
    }

    /**
     * The argument order differs from the slot order: third comes first, then first, kind and
     * second.
     */
    constructor(thirdValue: Any?, firstValue: Any?, kind: Int, secondValue: Any?) {
        this.kind = kind
        third = thirdValue
        first = firstValue
        second = secondValue
    }

    /**
     * Stores first, second and third in argument order, with kind as the fourth argument. onError
     * builds its kind 18 retry through this constructor.
     */
    constructor(firstValue: Any?, secondValue: Any?, thirdValue: Any?, kind: Int, flag: Boolean) {
        this.kind = kind
        first = firstValue
        second = secondValue
        third = thirdValue
    }

    /**
     * Kind 6 pairs an EntityStore and a StoreListener with a new ConcurrentHashMap in third.
     */
    constructor(store: EntityStore, listener: StoreListener) {
        kind = 6
        first = store
        second = listener
        third = ConcurrentHashMap<Any, Any>()
    }

    /**
     * Kind 0 is the chart listener. second becomes the class's simple name, which the chart
     * callbacks use as their log tag.
     */
    constructor(id: String, controller: ChartController) {
        kind = 0
        first = controller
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
        if (height < 8 || height > 144 || (height and 1) != 0) {
            throw FormatException.getFormatInstance()
        }
        val version = Version.getVersionForDimensions(height, matrix.width)
        third = version
        val rows = version.symbolSizeRows
        val columns = version.symbolSizeColumns
        if (height != rows) {
            throw IllegalArgumentException("Dimension of bitMarix must match the version size")
        }
        // copy the data regions without their alignment patterns
        val regionRows = version.dataRegionSizeRows
        // Each data region sits inside a border one module wide on every side, hence the + 2 and +
        // 1 when reading. Example: with regionRows 10, region row 0 reads symbol rows 1..10 into
        // rows 0..9, and region row 1 reads rows 13..22 into rows 10..19.
        val regionsY = rows / regionRows
        val regionColumns = version.dataRegionSizeColumns
        val regionsX = columns / regionColumns
        val mapping = BitMatrix(regionsX * regionColumns, regionsY * regionRows)
        for (regionY in 0 until regionsY) {
            val rowOffset = regionY * regionRows
            for (regionX in 0 until regionsX) {
                val columnOffset = regionX * regionColumns
                for (r in 0 until regionRows) {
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
        // Starts with every bit clear, and getMatrixBit sets the bit here for each position it
        // reads.
        second = BitMatrix(mapping.width, mapping.height)
    }

    constructor(bits: BitArray) {
        kind = 17
        // Encoding starts at 1, so the first block decodeSegment runs is the numeric one. The
        // builder in third collects the text of each segment.
        val state = ParsingState(3)
        state.position = 0
        state.encoding = 1
        second = state
        third = StringBuilder()
        first = bits
    }

    constructor(context: LazyJavaResolverContext, resolver: TypeParameterResolver) {
        kind = 9
        first = context
        second = resolver
        // One eraser is built per instance and shared by every resolveClassType call that erases
        // arguments.
        third = TypeParameterUpperBoundEraser(RawProjectionComputer(), TypeParameterErasureOptions(false, false))
    }

    /**
     * Kind 7 starts with no player and an empty media id. playAudio and stopPlayer fill and clear
     * the first two slots, while third keeps the listener.
     */
    constructor(listener: PlaybackListener) {
        kind = 7
        first = null
        second = ""
        third = listener
    }

    constructor(context: Context) {
        // Kind 2 stores only the context, and second and third stay null.
        kind = 2
        first = context
    }

    constructor(exchange: CallExchange) {
        kind = 13
        third = exchange
        // Kind 13 wraps the sink and source of the connection's socket once, in first and second,
        // so getBody and getSource return the same objects on every call.
        val socket = exchange.codec.getConnection().socket()
        first = RequestBodySink(exchange, socket.sink(), -1L, true)
        second = ResponseBodySource(exchange, socket.source(), -1L, true)
    }

    constructor(manager: ZipUploadManager, path: String, callback: ConfirmCallback) {
        kind = 3
        // Kind 3 is the download result for a zip upload, and onDownloadResult reads the callback,
        // path and manager from these slots.
        third = manager
        second = path
        first = callback
    }

    constructor() {
        kind = 11
        // Kind 11 holds a multipart body: a random UUID as the boundary in first, the mixed
        // content type in second until setContentType replaces it, and in third the part list that
        // addPart fills.
        val boundary = UUID.randomUUID().toString()
        first = boundary.encodeUtf8()
        second = MultipartBody.MIXED
        third = ArrayList<Any?>()
    }
}
