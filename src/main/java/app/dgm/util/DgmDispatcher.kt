/*
 * Bundles many unrelated callbacks and helpers into one class, where the integer kind fixed at
 * construction picks the branch each callback runs and how the two untyped slots first and second
 * are cast. Most constructors fill first and second with the collaborators one kind needs. The
 * interface callbacks (success, confirm, error, download, HTTP and insets) then cast those slots
 * back and forward work to them. Another group of methods reads the slots directly: validators,
 * the crypto pair with setConfig, barcode receiver registration, session timing and type-parameter
 * erasure. Calling a method on an instance built for a different kind fails with a
 * ClassCastException, because each cast assumes the slot layout of its own kind.
 */
package app.dgm.util

import app.analytics.recorder.EventRecorder
import android.content.Context
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.savedstate.SavedStateHelpers
import kotlin.reflect.jvm.internal.impl.types.ErasureTypeAttributes as TypeAttributes
import app.scan.ScanResultListener
import app.scan.EventReceiver
import okio.ByteString as ByteBlock
import okio.Options as ByteBlockOptions
import okio.Buffer as ByteBuffer
import app.dialog.ConfirmCallback
import app.dialog.ContextHolderBase
import app.dialog.ResultCallback
import app.style.ImageError
import camera.PictureCapture
import camera.PictureResult
import app.clicks.DispatchRunnable
import app.clicks.MultiTypeHandler
import com.ralvenex.uniteidentityprovider.ContentProviderHelper
import com.google.android.material.internal.ViewUtils
import com.dorsaza.app.digistatmobile.BaseMainActivity
import com.dorsaza.app.digistatmobile.LoginActivityBase
import com.dorsaza.app.digistatmobile.crypto.DGMNativeCryptoDescFactory
import com.dorsaza.app.digistatmobile.modules.installer.InstallerModule
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.commonlib.analytics.schema.Tag
import com.dorsaza.commonlib.exception.UMSError
import com.dorsaza.commonlib.network.http.HttpClient
import app.collections.ExhaustiveStateException
import common.JsonWriterSupport
import common.TextHelpers
import app.backpress.AndroidCompatHelper
import cryptoconfig.CryptoConfig
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor
import device.Device
import app.ui.dispatch.DeviceInfo
import app.dispatch.CommandDispatcher
import resource.LoginScreenHolder
import resource.ResourceDownloadListener
import resource.ResourceInfo
import resource.ResourceManager
import kotlin.reflect.jvm.internal.impl.types.TypeParameterErasureOptions as ErasureOptions
import app.error.ErrorInfo
import kotlin.reflect.jvm.internal.impl.types.error.ErrorType
import kotlin.reflect.jvm.internal.impl.types.error.ErrorTypeKind
import kotlin.reflect.jvm.internal.impl.types.error.ErrorUtils
import app.analytics.AnalyticsCounter
import app.association.AssociationType
import app.content.model.Measurement
import app.form.MediaPage
import app.vitals.datasets.CallbackHandler
import identity.ui.DeviceIdentityFragment
import identity.ui.PatientSearchFragment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.text.DecimalFormat
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import app.lifecycle.ActivityLifecycleTracker
import listeners.ResultListener
import app.archive.Logger2
import ui.menu.MenuEntry
import xml.message.MessageBuilder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import app.cynelio.listeners.NoteRenderer
import core.DomainItem
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.name.FqNamesUtilKt
import app.callbacks.ObjectCallback
import app.media.DriverInfo
import app.ui.rows.MediaEditRow
import app.fennelia.ui.DeviceListFragment
import app.fennelia.ui.DispatchListener
import kotlin.reflect.jvm.internal.impl.storage.MemoizedFunctionToNotNull as MemoizedFunction
import kotlin.reflect.jvm.internal.impl.storage.LockBasedStorageManager as StorageManager
import app.unit.timer.UnitTimerController
import timing.SessionTimer
import timing.TimerEntry
import toasts.ToastUtils
import kotlin.reflect.jvm.internal.impl.types.UnwrappedType as AbstractType
import kotlin.reflect.jvm.internal.impl.types.FlexibleType
import kotlin.reflect.jvm.internal.impl.types.SimpleType as PlainType
import kotlin.reflect.jvm.internal.impl.types.StarProjectionImpl as StarTypeArgument
import kotlin.reflect.jvm.internal.impl.types.TypeSubstitutor as Substitutor
import kotlin.reflect.jvm.internal.impl.types.TypeParameterUpperBoundEraser
import kotlin.reflect.jvm.internal.impl.load.java.lazy.types.RawProjectionComputer
import kotlin.reflect.jvm.internal.impl.types.KotlinTypeFactory as TypeFactory
import kotlin.reflect.jvm.internal.impl.types.KotlinType as TypeNode
import types.TypeParamKey
import kotlin.reflect.jvm.internal.impl.types.TypeSubstitutionKt
import kotlin.reflect.jvm.internal.impl.types.Variance
import kotlin.reflect.jvm.internal.impl.types.TypeWithEnhancementKt
import kotlin.reflect.jvm.internal.impl.types.typeUtil.TypeUtilsKt
import app.quareria.service.ZipUploadManager
import app.ui.util2.FileUtils
import app.reflect.model.BitmapSaver
import ui.validation.CombinedValidator
import ui.validation.DeviceEventHandler
import ui.validation.RangeValidator
import ui.validation.RequiredValidator
import app.voice.VoiceMessagesFragment
import app.voice.model.NoteItem
import app.voice.model.VoiceMessageItem

/**
 * Multi-purpose callback and helper object; [kind] selects which behaviour each member applies.
 */
class DgmDispatcher : ResultCallback, ResourceDownloadListener, ConfirmCallback, ResultListener,
    OnApplyWindowInsetsListener, Callback {

    /**
     * Branch selector read by every when block below; it is fixed once at construction and never
     * changes afterwards.
     */
    @JvmField
    val kind: Int

    /**
     * First untyped slot; what it holds depends on kind, for example a NoteRenderer, a Context, a
     * CryptoConfig or a lazy error type.
     */
    @JvmField
    var first: Any? = null

    /**
     * Second untyped slot, cast according to kind; setConfig writes the derived SecretKeySpec
     * here, and the barcode constructor stores its EventReceiver here.
     */
    @JvmField
    var second: Any? = null

    /**
     * General constructor that stores both slots as given, so the caller must pass objects that
     * match the casts made by the chosen kind.
     */
    constructor(kind: Int, first: Any?, second: Any?) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    private fun ignoreError(reason: UMSError?) {}

    private fun skipError(reason: UMSError?) {}

    private fun discardError(reason: UMSError?) {}

    private fun dropError(reason: UMSError?) {}

    private fun suppressError(reason: UMSError?) {}

    /**
     * Erases the first upper bound of a type parameter into a concrete type, recursing through
     * bounds that are themselves type parameters; the returned list is empty when upperBounds is
     * empty or its first bound is neither a class nor a type parameter.
     */
    fun eraseUpperBounds(substitutor: Substitutor, upperBounds: List<TypeNode>, typeAttr: TypeAttributes): List<TypeNode> =
        buildList<TypeNode> {
            val iterator = upperBounds.iterator()
            // Only the first upper bound is taken.
            if (iterator.hasNext()) {
                val upperBound = iterator.next()
                // The bound's declaration decides the path: a class bound keeps or star-projects
                // its arguments, and a type-parameter bound is resolved through that parameter's
                // own bounds.
                val declaration = upperBound.constructor.declarationDescriptor
                if (declaration is ClassDescriptor) {
                    // Parameters already visited during this erasure are star-projected rather
                    // than kept, which stops self-referencing bounds from expanding again.
                    val visited = typeAttr.visitedTypeParameters
                    val unwrapped = upperBound.unwrap()
                    val replaced: AbstractType
                    // A flexible type has its lower and upper bounds erased separately and is then
                    // rebuilt, so both ends get the same argument rule.
                    if (unwrapped is FlexibleType) {
                        var lowerBound = unwrapped.lowerBound
                        if (!lowerBound.constructor.parameters.isEmpty() && lowerBound.constructor.declarationDescriptor != null) {
                            val parameters = lowerBound.constructor.parameters
                            // Rule for each argument: keep the original argument only if it
                            // exists, its parameter is not visited, and the substitutor has a
                            // replacement for its type; otherwise use a star projection. For
                            // example, with T visited, List<T> becomes List<*>.
                            val arguments = parameters.map { parameter ->
                                val argument = upperBound.arguments.getOrNull(parameter.index)
                                val isVisited = visited != null && visited.contains(parameter)
                                if (argument != null && !isVisited && substitutor.substitution.get(argument.type) != null) {
                                    argument
                                } else {
                                    StarTypeArgument(parameter)
                                }
                            }
                            // Replaces the lower bound's arguments but keeps its attributes;
                            // constructors without parameters or without a declaration are left
                            // unchanged.
                            lowerBound = TypeSubstitutionKt.replace(lowerBound, arguments, lowerBound.attributes)
                        }
                        // Same argument rule applied to the flexible type's upper end, which is
                        // checked against the original bound's argument list.
                        var upperBoundType = unwrapped.upperBound
                        if (!upperBoundType.constructor.parameters.isEmpty() && upperBoundType.constructor.declarationDescriptor != null) {
                            val parameters = upperBoundType.constructor.parameters
                            val arguments = parameters.map { parameter ->
                                val argument = upperBound.arguments.getOrNull(parameter.index)
                                val isVisited = visited != null && visited.contains(parameter)
                                if (argument != null && !isVisited && substitutor.substitution.get(argument.type) != null) {
                                    argument
                                } else {
                                    StarTypeArgument(parameter)
                                }
                            }
                            upperBoundType = TypeSubstitutionKt.replace(upperBoundType, arguments, upperBoundType.attributes)
                        }
                        // Both erased ends are joined back into one flexible type.
                        replaced = TypeFactory.flexibleType(lowerBound, upperBoundType)
                    } else {
                        // Only flexible and simple types are expected once the type is unwrapped;
                        // any other shape raises ExhaustiveStateException.
                        if (unwrapped !is PlainType) {
                            throw ExhaustiveStateException(0)
                        }
                        // A simple type with parameters gets the same argument rule; a type
                        // without parameters passes through as it is.
                        if (!unwrapped.constructor.parameters.isEmpty() && unwrapped.constructor.declarationDescriptor != null) {
                            val parameters = unwrapped.constructor.parameters
                            val arguments = parameters.map { parameter ->
                                val argument = upperBound.arguments.getOrNull(parameter.index)
                                val isVisited = visited != null && visited.contains(parameter)
                                if (argument != null && !isVisited && substitutor.substitution.get(argument.type) != null) {
                                    argument
                                } else {
                                    StarTypeArgument(parameter)
                                }
                            }
                            replaced = TypeSubstitutionKt.replace(unwrapped, arguments, unwrapped.attributes)
                        } else {
                            replaced = unwrapped
                        }
                    }
                    // Copies any enhancement from the unwrapped original onto the rebuilt type,
                    // then substitutes it in OUT position before adding it as the single result.
                    add(substitutor.safeSubstitute(TypeWithEnhancementKt.inheritEnhancement(replaced, unwrapped), Variance.OUT_VARIANCE))
                } else if (declaration is TypeParameterDescriptor) {
                    val visited = typeAttr.visitedTypeParameters
                    // A type parameter reached again is not expanded; its default type is used
                    // instead, so a cycle such as T : U, U : T ends instead of recursing forever.
                    if (visited != null && visited.contains(declaration)) {
                        add(getDefaultType(typeAttr))
                    } else {
                        val bounds = declaration.upperBounds
                        // Unvisited type parameters are erased through their own declared bounds,
                        // and every resulting type is added.
                        addAll(eraseUpperBounds(substitutor, bounds, typeAttr))
                    }
                }
            }
        }

    /**
     * Success callback for an asynchronous result; kind 1 handles a captured picture, kind 10 a
     * reason note, and every other kind a generic note.
     */
    override fun onSuccess(data: Any) {
        when (kind) {
            1 -> {
                // Any data that is not a Bitmap is ignored, so the listener is not called for it.
                if (data is Bitmap) {
                    val format = Bitmap.CompressFormat.JPEG
                    val path = first as String?
                    BitmapSaver.save(data, path, format, 85)
                    val capture = second as PictureCapture
                    // The earlier picture file is deleted before previousPath is cleared, so the
                    // next capture does not try to delete it again.
                    FileUtils.deleteFile(capture.context, capture.previousPath)
                    capture.previousPath = ""
                    // The result echoes the capture's requestKey and requestTag so the listener
                    // can match it to its request, and it carries the path of the new JPEG.
                    val result = PictureResult(0)
                    result.requestKey = capture.requestKey
                    result.requestTag = capture.requestTag
                    result.filePath = path
                    capture.listener.onPictureReady(result)
                }
            }

            // Reason note: the text is shown on both views, the note list entry under key 4 is
            // replaced, and the visibility of the two views is swapped.
            10 -> {
                val renderer = first as NoteRenderer
                SavedStateHelpers.logInfo(
                    "showMissingReasonDialog::onSuccess: {%s} %s", 2, renderer.TAG,
                    arrayOf<Any?>("viewPropertyChangeReason", data)
                )
                val view = renderer.viewNotesContainer
                val label = view.findViewById<TextView>(2131297948)
                TextHelpers.setFormattedText(arrayOf<Any?>(data), 1, "%s", label)
                // The old entry under key 4 is removed before the new text is added under the same
                // key.
                renderer.notes.remove(4)
                NoteRenderer.addNote(renderer, 4, data.toString())
                // The notes container is hidden and the second view is shown, so only one of the
                // two is visible at a time.
                view.visibility = View.GONE
                val other = second as View
                other.visibility = View.VISIBLE
                other.findViewById<TextView>(2131297948).text = data.toString()
            }

            else -> {
                val renderer = first as NoteRenderer
                SavedStateHelpers.logInfo(
                    "showMissingReasonDialog::onSuccess: {%s} %s", 2, renderer.TAG,
                    arrayOf<Any?>("viewGenericNote", data)
                )
                (second as TextView).text = data.toString()
                // An empty string clears note 1 rather than storing an empty note; any other text
                // is stored under key 1.
                if (data.toString().length == 0) {
                    renderer.removeNote(1)
                } else {
                    NoteRenderer.addNote(renderer, 1, data.toString())
                }
            }
        }
    }

    /**
     * Unregisters the receiver created by the ScanResultListener constructor; on Android this
     * throws IllegalArgumentException if registerBarcodeReceiver was not called first.
     */
    fun unregisterBarcodeReceiver(context: Context) {
        context.unregisterReceiver(second as EventReceiver?)
    }

    /**
     * Confirm callback; the cast of first and second differs for each kind, and the else branch
     * handles every kind not listed here.
     */
    override fun onConfirm() {
        when (kind) {
            // Deletes from the media page the entry whose mediaId is carried by the menu entry in
            // first.
            6 -> ((second as DispatchListener).target as MediaPage).deleteMediaItem((first as MenuEntry).mediaId)

            // Removes the media row entry by the menu entry's mediaId; the target must be a
            // MediaEditRow.
            8 -> ((second as CommandDispatcher).target as MediaEditRow).removeItemByName((first as MenuEntry).mediaId)

            // Sends a disconnection message for the device in first, tagged with the current bed
            // id; without a module it only logs a warning.
            13 -> {
                val fragment = second as DeviceListFragment
                val module = fragment.activity.scmModule
                if (module != null) {
                    val bedId = fragment.currentBed.getBedId()
                    val device = first as Device?
                    Logger2.debug("SCMModule", "sendConfirmDisconnection objDevice=$device")
                    // The service holder is dereferenced with !!, so a module without a bound
                    // holder throws here before any message is built.
                    val service = module.serviceHolder!!.holder as DGMService
                    val message = MessageBuilder(0)
                    message.bedId = bedId
                    message.payload = device
                    service.sendMessage(message.toXml())
                } else {
                    Logger2.warn("i", "onAlarmRemovedClicked: WARN: SCM Module is null!")
                }
            }

            // File logging is turned back on and the ready flag cleared before the wrapped
            // callback runs, so that callback sees the manager already reset.
            14 -> {
                val manager = second as ZipUploadManager
                Logger2.getInstance(manager.context).setStopLoggingIntoFile(false)
                manager.ready.set(false)
                (first as ConfirmCallback).onConfirm()
            }

            15 -> {
                val key = (first as NoteItem).id
                (second as VoiceMessagesFragment).removeMessage(key)
            }

            // Playback is finished by moving the seek bar to its max, marking the item as played
            // at that position, and restarting the player.
            16 -> {
                val item = first as VoiceMessageItem
                val seekBar = item.seekBar
                seekBar.update(seekBar.max)
                val handler = second as MultiTypeHandler
                (handler.target as VoiceMessagesFragment).updatePlaybackState(item, item.seekBar.max, true)
                (handler.target as VoiceMessagesFragment).player.restart()
            }

            // The selected patient is passed on only while the fragment still has its activity;
            // otherwise the click is dropped after logging.
            18 -> {
                val item = first as DomainItem?
                Logger2.debug("B", String.format("onItemClick: selected patient=%s", item))
                val activity = ((second as DispatchListener).target as PatientSearchFragment).idActivity
                if (activity != null) {
                    activity.selectPatient(item)
                }
            }

            else -> {
                // Default branch: confirms a device detach with false and records a disassociation
                // analytics event tagged with the LIST origin, both only when the fragment's
                // activity is present.
                val activity = ((second as CallbackHandler).target as DeviceIdentityFragment).idActivity
                if (activity != null) {
                    activity.onDeviceDetachConfirm(false, first as DeviceInfo?)
                    EventRecorder.recordEvent(
                        AnalyticsCounter(AssociationType.DEVICE_DISASSOCIATION_REQ).addTag(Tag.ORIGIN, "LIST")
                    )
                }
            }
        }
    }

    /**
     * Error callback that mirrors onSuccess and onConfirm by kind; kinds 6, 8 and 13, and any kind
     * not listed, ignore the error.
     */
    override fun onError(reason: UMSError?) {
        when (kind) {
            1 -> {
                val capture = second as PictureCapture
                val tag = capture.tag
                // The log line joins a fixed prefix, the error message (null when reason is null)
                // and the capture's tag.
                TextHelpers.logJoined(
                    "onPictureTaken:: createResizedPicture: ERROR! message: ",
                    reason?.message,
                    tag
                )
                capture.listener.onPictureError(ImageError.PICTURE_ERROR)
            }

            6, 8 -> {
            }

            10 -> SavedStateHelpers.logInfo(
                "showMissingReasonDialog::onFailure: %s", 1, (first as NoteRenderer).TAG,
                arrayOf<Any?>(reason)
            )

            11 -> SavedStateHelpers.logInfo(
                "showMissingReasonDialog::onFailure: %s", 1, (first as NoteRenderer).TAG,
                arrayOf<Any?>(reason)
            )

            // Same reset as the kind 14 confirm branch, then the error is forwarded to the wrapped
            // callback.
            14 -> {
                val manager = second as ZipUploadManager
                Logger2.getInstance(manager.context).setStopLoggingIntoFile(false)
                manager.ready.set(false)
                (first as ConfirmCallback).onError(reason)
            }

            13 -> {
            }

            // A null reason throws NullPointerException here, because the message is read through
            // !!.
            15 -> Logger2.error("i", reason!!.message)

            16 -> Logger2.error("i", String.format("onForceReadClicked::onFailure: reason=%s", reason))

            else -> {
            }
        }
    }

    /**
     * Subscribes a DeviceEventHandler for the validator and item to the UnitTimerController in
     * second; nothing is attached when second is null.
     */
    fun attachToDeviceEvents(validator: RangeValidator?, item: Measurement?) {
        Logger2.debug("a", "attachToDeviceEvents: deviceParam=" + (second as UnitTimerController?))
        val controller = second as UnitTimerController?
        if (controller != null) {
            controller.addListener(DeviceEventHandler(this, validator, item))
        }
    }

    /**
     * Builds one combined validator per view from min and max strings written as pairs separated
     * by a pipe; an empty list is returned when either string lacks a pipe.
     */
    fun attachToDualEditTextView(item: Measurement, firstView: TextView, secondView: TextView): ArrayList<CombinedValidator> {
        Logger2.debug("a", "attachToDualEditTextView -- item: $item")
        val validators = ArrayList<CombinedValidator>()
        // Both minValue and maxValue must contain a pipe; for example min "10|20" and max "50|60"
        // give the first view range 10..50 and the second view 20..60.
        if (!item.minValue.isEmpty() && item.minValue.contains("|") && !item.maxValue.isEmpty() && item.maxValue.contains("|")) {
            val minValues = item.minValue.split("|", limit = 2)
            val maxValues = item.maxValue.split("|", limit = 2)
            if (minValues.size != 2 || maxValues.size != 2) {
                throw IllegalArgumentException("invalid min-max parameters: " + item.minValue + ", " + item.maxValue)
            }
            val firstValidator = CombinedValidator(firstView)
            val firstRange = buildRangeValidator(firstView, minValues[0], maxValues[0])
            attachToDeviceEvents(firstRange, item)
            firstValidator.addChild(firstRange)
            // The required flag comes from item.startTime through parseBoolean and is applied to
            // both views alike.
            firstValidator.addChild(buildRequiredValidation(firstView, ToastUtils.parseBoolean(item.startTime)))
            validators.add(firstValidator)
            val secondValidator = CombinedValidator(secondView)
            val secondRange = buildRangeValidator(secondView, minValues[1], maxValues[1])
            attachToDeviceEvents(secondRange, item)
            secondValidator.addChild(secondRange)
            secondValidator.addChild(buildRequiredValidation(secondView, ToastUtils.parseBoolean(item.startTime)))
            validators.add(secondValidator)
            return validators
        }
        return validators
    }

    /**
     * Builds a single-field validator: a range child only when min or max is present, and the
     * required child always passed to addChild.
     */
    fun attachToTextView(item: Measurement, text: EditText): CombinedValidator {
        Logger2.debug("a", "attachToTextView: item=$item")
        val validator = CombinedValidator(text)
        val range = buildRangeValidator(text, item.minValue, item.maxValue)
        if (range != null) {
            attachToDeviceEvents(range, item)
            validator.addChild(range)
        }
        validator.addChild(buildRequiredValidation(text, ToastUtils.parseBoolean(item.startTime)))
        return validator
    }

    /**
     * Chooses the message and bounds from which limits are present: both give a min–max message,
     * only max or only min give a one-sided message, and neither gives null.
     */
    fun buildRangeValidator(view: TextView?, min: String?, max: String?): RangeValidator? {
        Logger2.debug("a", String.format("buildRangeValidator: min=%s, max=%s, viewText=%s", min, max, view))
        // first must be a Context whenever a bound is present, since the message resources are
        // read from it with !!.
        val context = first as Context?
        if (max != null && !max.isEmpty()) {
            val maxValue = max.toDouble()
            if (min != null && !min.isEmpty()) {
                val minValue = min.toDouble()
                // Bounds are shown through formatNumber, so min "0" and max "3.14" appear in the
                // message as 0 and 3.1, while the validator keeps the exact values.
                val message = String.format(context!!.getString(2131952693), formatNumber(minValue), formatNumber(maxValue))
                val validator = RangeValidator(view, message)
                validator.min = minValue
                validator.max = maxValue
                return validator
            }
            val validator = RangeValidator(view, String.format(context!!.getString(2131952694), formatNumber(maxValue)))
            validator.max = maxValue
            return validator
        }
        if (min != null && !min.isEmpty()) {
            val minValue = min.toDouble()
            val validator = RangeValidator(view, String.format(context!!.getString(2131952695), formatNumber(minValue)))
            validator.min = minValue
            return validator
        }
        return null
    }

    /**
     * OkHttp failure callback; kind 28 treats first as a ContextHolderBase and every other kind as
     * an ObjectCallback, and both hand the failure to HttpClient with the client held in second.
     */
    override fun onFailure(call: Call, e: IOException) {
        when (kind) {
            28 -> {
                val callback = first as ContextHolderBase?
                HttpClient.notifyFailure(second as HttpClient?, call, e, callback)
            }

            else -> {
                val callback = first as ObjectCallback?
                HttpClient.notifyFailure(second as HttpClient?, call, e, callback)
            }
        }
    }

    /**
     * OkHttp response callback, using the same kind split as onFailure for the callback type in
     * first.
     */
    override fun onResponse(call: Call, response: Response) {
        when (kind) {
            28 -> {
                val callback = first as ContextHolderBase?
                HttpClient.handleResponse(second as HttpClient?, call, response, callback)
            }

            else -> {
                val callback = first as ObjectCallback?
                HttpClient.handleResponse(second as HttpClient?, call, response, callback)
            }
        }
    }

    /**
     * Returns a RequiredValidator whose message is read from the Context in first, or null when
     * the field is optional.
     */
    fun buildRequiredValidation(view: TextView?, required: Boolean): RequiredValidator? {
        Logger2.debug("a", String.format("buildRequiredValidation: required=%s, viewText=%s", required, view))
        if (required) {
            return RequiredValidator(view, (first as Context).getString(2131952691))
        }
        return null
    }

    /**
     * Encrypts text to a Base64 string without line wrapping, using the CryptoConfig in first
     * together with the key in second that setConfig derived; the text is returned unchanged when
     * no config is set.
     */
    fun encrypt(value: String?): String? {
        val config = first as CryptoConfig? ?: return value
        try {
            // An enabled config uses its own algorithm object; a disabled one falls through to the
            // javax Cipher path.
            if (config.enabled) {
                val algo = config.algorithm
                try {
                    // Errors on the algorithm path return null right away instead of trying the
                    // Cipher path.
                    val bytes = Base64.encode(algo.EncodeFIPS(value!!.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
                    return String(bytes, Charsets.UTF_8)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }
            }
            val bytes = value!!.toByteArray(Charsets.UTF_8)
            val cipher = Cipher.getInstance((first as CryptoConfig).cipher)
            // The cipher uses the key derived by setConfig and the config's fixed IV; if no key
            // was derived, init fails and the method returns null.
            cipher.init(Cipher.ENCRYPT_MODE, second as SecretKeySpec?, IvParameterSpec((first as CryptoConfig).iv))
            val encoded = Base64.encode(cipher.doFinal(bytes), Base64.NO_WRAP)
            return String(encoded, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Reverses encrypt through the same two paths: Base64-decode first, then decrypt, then read
     * the bytes as UTF-8; any failure gives null.
     */
    fun decrypt(value: String?): String? {
        val config = first as CryptoConfig? ?: return value
        try {
            if (config.enabled) {
                val algo = config.algorithm
                try {
                    val bytes = algo.DecodeFIPS(Base64.decode(value, Base64.NO_WRAP))
                    return String(bytes, Charsets.UTF_8)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }
            }
            val bytes = Base64.decode(value, Base64.NO_WRAP)
            val cipher = Cipher.getInstance((first as CryptoConfig).cipher)
            cipher.init(Cipher.DECRYPT_MODE, second as SecretKeySpec?, IvParameterSpec((first as CryptoConfig).iv))
            val decoded = cipher.doFinal(bytes)
            return String(decoded, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Reads the current user through the provider helper with the Context in first and passes it
     * to the service in second; exceptions are logged as warnings and otherwise dropped.
     */
    fun loadCurrentUser() {
        try {
            val user = ContentProviderHelper.getUser(first as Context?)
            val service = second as DGMService?
            if (service != null) {
                service.onAscomLoginStatusChanged(user)
                return
            }
        } catch (e: Exception) {
            TextHelpers.logJoinedWarn("getCurrentUser: WARN: ", e.message, "a")
        }
    }

    /**
     * Gives the fallback for a visited type parameter: the attributes' default type with all
     * arguments star-projected, or else the lazily created error type kept in first by the kind 4
     * constructor.
     */
    fun getDefaultType(typeAttr: TypeAttributes): AbstractType {
        val defaultType = typeAttr.defaultType
        if (defaultType != null) {
            val starProjected = TypeUtilsKt.replaceArgumentsWithStarProjections(defaultType).unwrap()
            if (starProjected != null) {
                return starProjected
            }
        }
        return (first as Lazy<*>).value as ErrorType
    }

    /**
     * Looks up the erased bound through the memoized function in second, so repeated requests with
     * an equal parameter and attributes reuse one computation; only valid on a kind 4 instance.
     */
    @Suppress("UNCHECKED_CAST")
    fun getErasedUpperBound(typeParameter: TypeParameterDescriptor, typeAttr: TypeAttributes): TypeNode {
        val key = TypeParamKey(typeParameter, typeAttr)
        return (second as MemoizedFunction<TypeParamKey, TypeNode>).invoke(key)
    }

    /**
     * Builds a new RelativePadding from the stored one for each call and passes it to the wrapped
     * listener in first together with the view and insets.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val padding = ViewUtils.RelativePadding(second as ViewUtils.RelativePadding)
        return (first as ViewUtils.OnApplyWindowInsetsListener).onApplyWindowInsets(view, insets, padding)
    }

    /**
     * Stores the config in first and, only for a disabled config, derives the Cipher key into
     * second with PBE from its password, salt, iteration count and key size.
     */
    fun setConfig(config: CryptoConfig?) {
        first = config
        if (config != null && !config.enabled) {
            try {
                val current = first as CryptoConfig
                // Key derivation follows the config's key factory name; any failure is swallowed,
                // and second keeps its previous value.
                val key = SecretKeyFactory.getInstance(config.keyFactoryInstance)
                    .generateSecret(PBEKeySpec(current.password.toCharArray(), current.salt, current.iterations, current.keySize))
                // keySize is in bits, so 256 keeps the first 32 bytes of the derived key, which
                // are then wrapped as the config's secret key type.
                val keyBytes = ByteArray((first as CryptoConfig).keySize / 8)
                System.arraycopy(key.encoded, 0, keyBytes, 0, (first as CryptoConfig).keySize / 8)
                second = SecretKeySpec(keyBytes, (first as CryptoConfig).secretKeyType)
            } catch (e: Exception) {
                // A failed key derivation leaves the key unset.
            }
        }
    }

    /**
     * Download result callback; kind 5 finishes a module update, and every other kind handles a
     * resource for the device identity fragment.
     */
    override fun onDownloadResult(resource: ResourceInfo?, error: ErrorInfo?) {
        when (kind) {
            5 -> {
                val activity = second as BaseMainActivity
                activity.hideLoadingProgressBar()
                Logger2.error(
                    "BaseMainActivity",
                    String.format("handleUpdateModule::onResourceDownloaded: error=%s", error)
                )
                val module = first as InstallerModule
                // The result comes on the socket's thread; the toast and the install start on the screen's.
                activity.runOnUiThread {
                    // On error the module is reset and a toast is shown; otherwise installation of
                    // the module starts.
                    if (error != null) {
                        module.reset()
                        ToastUtils.showToast(activity, activity.getString(2131951929))
                    } else {
                        activity.performInstallation(module)
                    }
                }
            }

            else -> {
                // Both outcomes are acted on only while the fragment still has its activity and is
                // not detached; otherwise the result is dropped silently.
                val fragment = second as DeviceIdentityFragment
                if (error != null) {
                    if (fragment.idActivity != null && !fragment.isDetached) {
                        val activity = fragment.idActivity
                        val message = fragment.getString(2131952051)
                        activity.runOnUiThread { ToastUtils.showToast(activity, message) }
                    }
                } else if (fragment.idActivity != null && !fragment.isDetached) {
                    // The success work runs on the UI thread through a kind 21 runnable that
                    // carries this dispatcher and the resource.
                    fragment.idActivity.runOnUiThread(DispatchRunnable(21, this, resource))
                }
            }
        }
    }

    /**
     * Stops the timer entry for the tracked screen: the current run is added to elapsed, the entry
     * is marked stopped, and it is taken out of the active map.
     */
    fun stopSession() {
        val key = (first as ActivityLifecycleTracker).screenName
        val timer = second as SessionTimer
        try {
            @Suppress("UNCHECKED_CAST")
            val entry = (timer.entries as HashMap<Any?, Any?>)[key] as TimerEntry
            // Times are whole seconds since the epoch, stored as Int.
            val now = (System.currentTimeMillis() / 1000L).toInt()
            val start = entry.startTime
            // A start of 0 counts as never started; otherwise, for example, start 1000, now 1060
            // and elapsed 30 give an elapsed of 90.
            if (start != 0) {
                entry.elapsed = now - start + entry.elapsed
            }
            entry.lastUpdate = now
            entry.running = false
            @Suppress("UNCHECKED_CAST")
            (timer.activeEntries as HashMap<Any?, Any?>).remove(key)
            return
        } catch (e: Exception) {
            // A missing entry fails the non-null cast above; the exception is logged under the
            // timer's tag, and the active map is left as it was.
            Logger2.warn(timer.tag as String?, e.message)
            return
        }
    }

    /**
     * Decodes a Base64 logo from the resource, writes it to the resource path and hands the bitmap
     * to the login screen in first; an error or missing resource reports a null bitmap instead.
     */
    fun saveAndShowImage(resource: DriverInfo?, error: ErrorInfo?) {
        val listener = first as LoginScreenHolder?
        if (resource != null && error == null) {
            val content = resource.driverName
            val bytes: ByteArray?
            if (content == null) {
                bytes = null
            } else {
                bytes = Base64.decode(content, Base64.DEFAULT)
            }
            // Null content reports a "Resource is null" error with code 100, but only when a
            // listener exists; without one the call does nothing.
            if (bytes == null) {
                if (listener != null) {
                    val failure = ErrorInfo("Resource is null", 100)
                    (listener as LoginActivityBase).setLogoBitmap(null, failure)
                    return
                }
            } else {
                val manager = second as ResourceManager
                val name = resource.driverId
                val file = File(manager.getResourcePath(name))
                // An existing file is shown first, so the listener can receive the cached logo and
                // then the freshly written one, which means two calls.
                if (file.exists() && listener != null) {
                    val bitmap = BitmapFactory.decodeFile(manager.getResourcePath(name))
                    (listener as LoginActivityBase).setLogoBitmap(bitmap, null)
                }
                try {
                    // The file is rewritten with the decoded bytes and decoded again from disk, so
                    // the listener sees exactly what was stored.
                    file.createNewFile()
                    FileOutputStream(file).use { stream ->
                        stream.write(bytes, 0, bytes.size)
                        stream.flush()
                        stream.close()
                    }
                    if (listener != null) {
                        val bitmap = BitmapFactory.decodeFile(manager.getResourcePath(name))
                        (listener as LoginActivityBase).setLogoBitmap(bitmap, null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (listener != null) {
                        // Write or decode failures report a null bitmap together with the
                        // exception message and code 100.
                        val failure = ErrorInfo(e.message, 100)
                        (listener as LoginActivityBase).setLogoBitmap(null, failure)
                    }
                }
            }
        } else if (listener != null) {
            (listener as LoginActivityBase).setLogoBitmap(null, error)
        }
    }

    /**
     * Registers the receiver held in second for the scan broadcast action; from SDK 33 on,
     * registration goes through the helper for the exported flag, and older versions use the plain
     * call.
     */
    fun registerBarcodeReceiver(context: Context) {
        Logger2.debug("a", "DGMHWIntentBarcode: register")
        val sdk = Build.VERSION.SDK_INT
        val receiver = second as EventReceiver?
        if (sdk >= 33) {
            AndroidCompatHelper.registerReceiverExported(context, receiver, IntentFilter("dgmm3scan"))
            return
        }
        context.registerReceiver(receiver, IntentFilter("dgmm3scan"))
    }

    /**
     * Sets only kind; both slots stay null.
     */
    constructor(kind: Int, marker: Boolean) {
        this.kind = kind
    }

    /**
     * Argument order puts second before first; both are stored exactly as given.
     */
    constructor(second: Any?, first: Any?, kind: Int, marker: Boolean) {
        this.kind = kind
        this.second = second
        this.first = first
    }

    /**
     * Always kind 26 with empty slots.
     */
    constructor(marker: Boolean) {
        this.kind = 26
    }

    /**
     * Kind 4: sets up the type erasure helpers, with a lazy error type in first and a memoized
     * eraser in second, which getDefaultType and getErasedUpperBound read.
     */
    constructor(options: ErasureOptions?) {
        this.kind = 4
        val storage = StorageManager("Type parameter upper bound erasure results")
        first = lazy { ErrorUtils.createErrorType(ErrorTypeKind.CANNOT_COMPUTE_ERASED_BOUND, toString()) }
        // Null options fall back to erasure options built with both flags false.
        val eraser = TypeParameterUpperBoundEraser(RawProjectionComputer(), options ?: ErasureOptions(false, false))
        second = storage.createMemoizedFunction<TypeParamKey, TypeNode> { key ->
            eraser.getErasedUpperBound(key.typeParameter, key.typeAttr)
        }
    }

    /**
     * Kind 3: keeps the owner in first and the thread that ran the constructor in second.
     */
    constructor(owner: Any?) {
        this.kind = 3
        first = owner
        second = Thread.currentThread()
    }

    /**
     * Kind 9 stores only the Context in first, which the validator builders and loadCurrentUser
     * read.
     */
    constructor(context: Context?) {
        this.kind = 9
        first = context
    }

    /**
     * Kind 20 leaves both slots empty; any other kind stores the class's simple name in first and
     * a kind 20 helper in second, configured with a native crypto descriptor.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            20 -> {
                first = null
                second = null
            }

            else -> {
                first = DgmDispatcher::class.java.simpleName
                val cipher = DgmDispatcher(20)
                second = cipher
                // setConfig on the helper derives its Cipher key only when that descriptor reports
                // enabled as false.
                cipher.setConfig(DGMNativeCryptoDescFactory(10).createDescriptor())
            }
        }
    }

    /**
     * Kind 7: keeps the scan listener in first and a new EventReceiver bound to this instance in
     * second, for registration and unregistration later.
     */
    constructor(listener: ScanResultListener?) {
        this.kind = 7
        second = EventReceiver(0, this)
        Logger2.debug(
            "a",
            String.format(
                "DGMHWIntentBarcode: listener: %s",
                if (listener == null) listener else listener.javaClass.simpleName
            )
        )
        first = listener
    }

    /**
     * Kind 24: keeps the annotation states map in first and a memoized lookup in second that
     * returns, for each name, the value stored under its most specific matching FqName, possibly
     * null.
     */
    constructor(states: Map<*, *>?) {
        this.kind = 24
        first = states
        // A null map is looked up as an empty one, so every lookup then gives null.
        second = StorageManager("Java nullability annotation states")
            .createMemoizedFunctionWithNullableValues<FqName, Any> { fqName ->
                @Suppress("UNCHECKED_CAST")
                FqNamesUtilKt.findValueForMostSpecificFqname(fqName, states as Map<FqName, Any>? ?: emptyMap())
            }
    }

    companion object {
        const val DEFAULT_FLAGS = 0
        const val DEFAULT_MODE = 0

        @JvmStatic
        fun valueOrEmpty(value: String?): String {
            // Null and "" both map to "", so callers always get a non-null string.
            if (value != null && value.length != 0) {
                return value
            }
            return ""
        }

        /**
         * Uses at most one decimal place and drops a trailing zero, so 3.14 gives "3.1" and 5.0
         * gives "5".
         */
        @JvmStatic
        fun formatNumber(number: Number?): String {
            return DecimalFormat("#.#").format(number)
        }

        /**
         * Returns the SHA-1 digest of the UTF-8 text as uppercase hex; null input or any other
         * failure returns null.
         */
        @JvmStatic
        fun sha1Hex(value: String?): String? {
            try {
                val digest = MessageDigest.getInstance("SHA-1").digest(value!!.toByteArray(Charsets.UTF_8))
                val builder = StringBuilder()
                // Each byte is masked to 0..255 and padded to two digits, so 0x0A becomes "0A",
                // and a 20-byte digest gives 40 characters.
                for (b in digest) {
                    val hex = Integer.toHexString(b.toInt() and 0xff)
                    if (hex.length == 1) {
                        builder.append('0')
                    }
                    builder.append(hex)
                }
                return builder.toString().uppercase()
            } catch (e: Exception) {
                return null
            }
        }

        /**
         * Builds a kind 2 dispatcher holding a copy of the names in first and okio Options for
         * their quoted byte forms in second, with one option per name in the same order.
         */
        @JvmStatic
        fun optionsOf(vararg strings: String): DgmDispatcher {
            try {
                val blocks = arrayOfNulls<ByteBlock>(strings.size)
                val buffer = ByteBuffer()
                for (index in strings.indices) {
                    // Each name is written as a quoted JSON string into a shared buffer.
                    JsonWriterSupport.writeQuoted(buffer, strings[index])
                    // Skip the leading quote.
                    buffer.readByte()
                    // Reading the rest of the buffer empties it, so each block holds only the
                    // current name's bytes after the opening quote.
                    blocks[index] = buffer.readByteString()
                }
                return DgmDispatcher(2, strings.clone(), ByteBlockOptions.of(*blocks.requireNoNulls()))
            } catch (e: IOException) {
                // The buffer is in memory, so an IOException is not expected here and is rethrown
                // as an AssertionError.
                throw AssertionError(e)
            }
        }
    }
}
