/*
 * One class serves as many unrelated callbacks: the number passed as kind picks how most methods
 * read the three untyped slots target, arg and extra. Callers must pair each kind with matching
 * slot contents, since the branches cast the slots with as, and a mismatch fails with
 * ClassCastException only when the callback fires. Some paths chain onward, such as a finished zip
 * starting an upload or a failed thumbnail load starting a second load. Others persist state, like
 * the display cutout preferences, or hold a live resource, like the MediaRecorder kept in extra
 * between startRecording and stopRecording. One constructor parses GS1 text eagerly and leaves the
 * parsed elements in extra.
 */
package app.common

import app.archive.Logger2
import recorder.RecordCompleteListener
import app.dialog.ConfirmCallback
import app.dialog.ResultCallback
import app.quareria.service.ZipUploadManager
import app.media.ProgressListener
import app.media.ThumbnailItem
import app.error.ErrorInfo
import app.form.ui.MediaViewHolder
import app.gs1.Gs1Codes
import reflection.MiscHelpers as ImageLoader
import app.dataset.details.CallbackHolder
import app.dataset.details.ImageMediaItemView
import app.model4.PlaybackSession
import dalrenex.BoundingRect
import dalrenex.NotchHelper
import evvetia.EvveTia
import app.request.RequestListener
import app.thumbs.ThumbnailCallback
import app.collections.ViewUtils
import app.velrarel.OnlineChartRequest
import app.chart.ChartController
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import app.ui.util2.LayoutCallback
import gs1.Gs1Data
import gs1.Gs1Definition
import app.vitals.datasets.VitalsDatasetFragment
import app.vitals.row.CallbackHandler as RowCallbackHandler
import app.vitals.row.MediaRowView
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.log.LogModule
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.commonlib.exception.UMSError
import resource.ResourceDownloadListener
import resource.ResourceInfo
import resource.ResourceManager

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaRecorder
import android.os.Build
import android.view.DisplayCutout

import androidx.appcompat.content.res.AppCompatResources

import java.lang.reflect.Method
import java.util.Locale
import java.util.regex.Pattern

import kotlin.jvm.internal.Ref
import kotlin.reflect.jvm.internal.impl.descriptors.ClassifierDescriptorWithTypeParameters
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okio.BufferedSink
import okio.BufferedSource
import okio.Sink
import okio.Socket
import okio.Source
import okio.buffer

/**
 * Multi-purpose callback; [kind] selects which behaviour each callback method uses.
 */
class CallbackHandler(val kind: Int) : ConfirmCallback, ProgressListener, LayoutCallback, Authenticator, ResultCallback, Socket,
    OnChartValueSelectedListener {
    /**
     * What this holds depends on kind: a MediaViewHolder or ImageMediaItemView for image kinds, an
     * Activity for cutout handling, the recording listener while recording, or the GS1 definition
     * list after parsing.
     */
    var target: Any? = null
    /**
     * What this holds depends on kind: the ZipUploadManager, a PlaybackSession, the DGMService,
     * the buffered sink, the active MediaRecorder, or the list of parsed GS1 elements.
     */
    var extra: Any? = null
    /**
     * What this holds depends on kind: the follow-up ConfirmCallback or LayoutCallback, a log tag,
     * the output path while recording, or the cleaned GS1 text.
     */
    var arg: Any? = null

    private fun handleError(e: UMSError?) {}

    /**
     * Image-load success: kind 10 targets a MediaViewHolder and every other kind an
     * ImageMediaItemView. A result that is not a Bitmap, or a recycled bitmap, falls through to
     * the error preview drawable instead, because drawing a recycled bitmap throws.
     */
    override fun onSuccess(o: Any?) {
        when (kind) {
            10 -> {
                Logger2.verbose("F", "setPicImage::onSuccess (A)")
                val holder = target as MediaViewHolder
                if (o is Bitmap) {
                    if (!o.isRecycled) {
                        holder.thumbnail?.setImageBitmap(o)
                        return
                    }
                }
                // The holder's thumbnail may be null, in which case neither the bitmap nor the
                // error drawable is shown.
                val thumbnail = holder.thumbnail
                if (thumbnail != null) {
                    thumbnail.setImageDrawable(AppCompatResources.getDrawable(thumbnail.context, R.drawable.img_playback_error_preview))
                }
                return
            }
            else -> {
                val view = target as ImageMediaItemView
                Logger2.verbose(view.logTag, "setPicImage::onSuccess (A)")
                if (o is Bitmap) {
                    if (!o.isRecycled) {
                        ImageMediaItemView.onBitmapLoaded(view, o)
                        return
                    }
                }
                view.thumbnail.setImageDrawable(AppCompatResources.getDrawable(view.context, R.drawable.img_playback_error_preview))
                return
            }
        }
    }

    override fun onConfirm() {
        when (kind) {
            // The zip archive is finished, so the upload starts at once. arg, the caller's
            // ConfirmCallback, becomes the upload's callback and receives the final outcome.
            // onError with kind 3 reports a failed zip to the same arg.
            3 -> {
                Logger2.info("a", "sendToServerAsync::onSuccess: zip created")
                val uploader = extra as ZipUploadManager
                val zipPath = uploader.getFilePath()
                uploader.uploadZip(target as DGMService, zipPath, arg as ConfirmCallback)
                return
            }
            // target is a Ref.BooleanRef shared with the creator, so setting it lets that code see
            // afterwards that confirmation happened. The dataset list in extra is then saved with
            // the fragment's current actualMode.
            13 -> {
                (target as Ref.BooleanRef).element = true
                val fragment = arg as VitalsDatasetFragment
                val saveFlag = fragment.actualMode
                fragment.saveDatasetToServer(extra as ArrayList<*>, saveFlag)
                return
            }
            // Deletion confirmed: this removes from the row item's history the first entry whose
            // sessionId equals that of the PlaybackSession in extra, redraws the note and passes
            // the removed entry to the listener. If no entry matches, first throws
            // NoSuchElementException. That exception and a null item are caught and only logged,
            // so the listener is not called.
            14 -> {
                val row = arg as MediaRowView
                val listener = target as CallbackHolder?
                androidx.savedstate.SavedStateHelpers.logInfo("onDeleteRequest::onSuccess: listener%s", 1, "d",
                    arrayOf<Any?>(if (listener != null) CallbackHolder::class.java.simpleName else null))
                try {
                    val data = row.item!!
                    val session = extra as PlaybackSession
                    val removed = data.history.first { it.sessionId == session.sessionId }
                    row.item!!.history.remove(removed)
                    row.drawNote()
                    listener?.onSuccess(removed)
                } catch (exception: Exception) {
                    androidx.savedstate.SavedStateHelpers.logInfo("onDeleteRequest::ERR: %s", 1, "d", arrayOf<Any?>(exception.message))
                }
                return
            }
            else -> {
                // Log upload succeeded; the kind 18 constructor puts the service in extra, the log
                // file name in arg and the LogModule in target. The fixed SendLogData_RS reply
                // goes out only when a LogModule was supplied. onError sends the same reply, so
                // the log module gets an answer however the upload ends.
                Logger2.debug("DGMService", "onSendLogRequest: successfully sent to server: " + (arg as String?))
                val logModule = target as LogModule?
                if (logModule != null) {
                    (extra as DGMService)
                        .sendMessage("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Log</SourceModule><DestinationModule>LogManager</DestinationModule><Command>SendLogData_RS</Command><Body /></MobileMessage>")
                }
                return
            }
        }
    }

    override fun onError(e: UMSError?) {
        when (kind) {
            3 -> {
                Logger2.warn("a", String.format("sendToServerAsync::onFailure: zip NOT created! Reason: %s", e))
                (arg as ConfirmCallback).onError(e)
                return
            }
            // A thumbnail load for a MediaViewHolder failed, and arg is a Ref.ObjectRef holding
            // the path just tried. If that path differs from the session label, the label is
            // loaded instead at 100x100 through a new RowCallbackHandler of kind 27. If the label
            // itself failed, that handler gets the error directly, so this handler starts at most
            // one fallback load.
            10 -> {
                androidx.savedstate.SavedStateHelpers.logWarn("setPicImage::onFailure: (A) %s", 1, "F", arrayOf<Any?>(e?.message))
                val currentPath = (arg as Ref.ObjectRef<*>).element as String
                val session = extra as PlaybackSession
                val holder = target as MediaViewHolder
                if (currentPath != session.label) {
                    ImageLoader.loadImage(session.label, 100, 100, true, RowCallbackHandler(27, holder))
                } else {
                    RowCallbackHandler(27, holder).onError(e)
                }
                return
            }
            13 -> {}
            14 -> {
                // The failure is only logged, with the listener's class name when a listener was
                // given; the row's history is left unchanged.
                androidx.savedstate.SavedStateHelpers.logInfo("onDeleteRequest::onFailure: reason=%s, listener%s", 2, "d",
                    arrayOf<Any?>(e, if (target as CallbackHolder? != null) CallbackHolder::class.java.simpleName else null))
            }
            // This is the same fallback as kind 10, but for an ImageMediaItemView. Here arg is the
            // path string itself, and when the label was the path that failed, the error preview
            // drawable is set here directly.
            17 -> {
                val view = target as ImageMediaItemView
                androidx.savedstate.SavedStateHelpers.logWarn("setPicImage::onFailure: (A) %s", 1, view.logTag, arrayOf<Any?>(e?.message))
                val currentPath = arg as String
                val session = extra as PlaybackSession
                if (currentPath != session.label) {
                    ImageLoader.loadImage(session.label, 100, 100, true, ThumbnailCallback(14, view))
                } else {
                    view.thumbnail.setImageDrawable(AppCompatResources.getDrawable(view.context, R.drawable.img_playback_error_preview))
                }
                return
            }
            else -> {
                Logger2.verbose("DGMService", String.format("onSendLogRequest::onFailure: %s %s", arg as String?, e))
                val logModule = target as LogModule?
                if (logModule != null) {
                    (extra as DGMService)
                        .sendMessage("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Log</SourceModule><DestinationModule>LogManager</DestinationModule><Command>SendLogData_RS</Command><Body /></MobileMessage>")
                }
                return
            }
        }
    }

    /**
     * Passes a download result to the ResourceDownloadListener in target together with the
     * ResourceInfo kept in arg; onResourceTimeout reports timeouts to the same pair.
     */
    override fun onResult(c1: ErrorInfo?) {
        (this.target as ResourceDownloadListener)
            .onDownloadResult(this.arg as ResourceInfo, c1)
    }

    /**
     * Kind 1 only logs. Other kinds handle the display cutout of the Activity in target, update
     * the state reached through the NotchHelper in extra, and then call the LayoutCallback in arg.
     */
    override fun onLayoutReady() {
        if (kind == 1) {
            // BaseActivity's callback, run once the cutout is handled; arg is whether a notch
            // configuration was found.
            Logger2.verbose("a", String.format("onLayoutReady: hasNotch=%s", arg))
            return
        }
        val activity = target as Activity
        Logger2.verbose("a", "setNotchMode::onLayoutReady {" + activity.javaClass.simpleName + "}")
        // When the activity is finishing or destroyed, no state is updated and the LayoutCallback
        // in arg is never called.
        if (!activity.isFinishing && !activity.isDestroyed) {
            val helper = extra as NotchHelper
            Logger2.debug("a", "handleDisplayCutout {" + activity.javaClass.simpleName + "}")
            val state = helper.holder as EvveTia
            val cutout: DisplayCutout?
            if (Build.VERSION.SDK_INT < 28) {
                cutout = null
            } else {
                cutout = ViewUtils.getContentView(activity).rootWindowInsets.displayCutout
                if (cutout != null) {
                    val boundingRects = cutout.boundingRects
                    // The safe insets and the area list are replaced only when the cutout reports
                    // bounding rectangles. The list is cleared first so that repeated layouts do
                    // not pile up entries.
                    if (boundingRects != null && boundingRects.size > 0) {
                        // This Rect holds the four safe-inset widths, not screen coordinates; for
                        // a notch on top it could be left 0, top 80, right 0, bottom 0.
                        state.cutOutRect = Rect(cutout.safeInsetLeft, cutout.safeInsetTop,
                            cutout.safeInsetRight, cutout.safeInsetBottom)
                        val areas = state.delegate as ArrayList<Any?>
                        areas.clear()
                        for (rect in boundingRects) {
                            areas.add(BoundingRect.of(rect))
                        }
                    }
                } else {
                    Logger2.warn("a", "handleDisplayCutout: WARN: displayCutout is null!")
                }
            }
            (arg as LayoutCallback).onLayoutReady()
            // Preferences are written only after the LayoutCallback has run, so that callback sees
            // the in-memory state updated above but not yet the stored strings.
            if (cutout != null) {
                Logger2.debug("a", "storeDisplayCutoutInfo")
                if (Build.VERSION.SDK_INT >= 28) {
                    val editor = (state.holder as SharedPreferences).edit()
                    // The four safe insets are stored comma-separated, for example "0,80,0,0".
                    editor.putString("CONFIG_PARAM_CUTOUT_RECT",
                        String.format(Locale.getDefault(), "%d,%d,%d,%d",
                            cutout.safeInsetLeft, cutout.safeInsetTop,
                            cutout.safeInsetRight, cutout.safeInsetBottom))
                    val boundingRects = cutout.boundingRects
                    if (boundingRects != null && boundingRects.size > 0) {
                        // one "|"-separated entry per cutout area
                        var rects = ""
                        for (rect in boundingRects) {
                            val area = BoundingRect.of(rect)
                            // Each area becomes nine numbers: left, top, right and bottom, then 1
                            // or 0 for isLeft, isTop, isRight, isBottom and isCenter. A rectangle
                            // 400,0,680,80 that reports only isTop gives "400,0,680,80,0,1,0,0,0".
                            rects += String.format(Locale.getDefault(), "%d,%d,%d,%d,%d,%d,%d,%d,%d",
                                rect.left, rect.top, rect.right, rect.bottom,
                                if (area.isLeft) 1 else 0, if (area.isTop) 1 else 0, if (area.isRight) 1 else 0,
                                if (area.isBottom) 1 else 0, if (area.isCenter) 1 else 0) + "|"
                        }
                        // The trailing separator is dropped, so two areas are stored as "A|B".
                        editor.putString("CONFIG_PARAM_RECTS_AREA",
                            if (rects.length > 0 && rects.endsWith("|")) rects.substring(0, rects.length - 1) else rects)
                    }
                    editor.apply()
                    // apply() updates the in-memory preferences at once, so readPreferences() reads
                    // the values just written.
                    state.readPreferences()
                }
            }
            return
        }
        Logger2.warn("a", "setNotchMode::onLayoutReady: WARN invalid activity")
    }

    /**
     * Cancellation, and the sink and source properties below, go to the Socket that the kind 12
     * constructor stores in target.
     */
    override fun cancel() {
        (target as Socket).cancel()
    }

    /**
     * As an OkHttp authenticator, arg is the user name and extra the password. They are encoded as
     * a Basic credential in ISO-8859-1 and set as the Authorization header on a copy of the failed
     * request.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        val username = arg as String
        val password = extra as String
        val charset = Charsets.ISO_8859_1
        val credentials = Credentials.basic(username, password, charset)
        // give up once the request has already been answered twice
        var count = 1
        var prior = response.priorResponse
        while (prior != null) {
            count++
            prior = prior.priorResponse
        }
        // count is the number of responses in the chain. The first challenge gives 1 and a retry,
        // and one earlier response gives 2 and a retry. Two earlier responses give 3 and null,
        // which makes OkHttp stop and return the failed response.
        if (count >= 3) {
            return null
        }
        val builder = response.request.newBuilder()
        builder.header("Authorization", credentials)
        return builder.build()
    }

    /**
     * A timeout becomes an ErrorInfo with the service's localized resource_download_error text and
     * code 100, and it reaches the listener just as onResult would deliver it.
     */
    override fun onResourceTimeout(request: ThumbnailItem?) {
        Logger2.error("c", "onResourceTimeout:: cannot download resource $request")
        val listener = target as ResourceDownloadListener
        val error = ErrorInfo(((extra as ResourceManager).holder as DGMService).getString(R.string.resource_download_error), 100)
        listener.onDownloadResult(arg as ResourceInfo, error)
    }

    /**
     * Returns the buffered sink created once in the kind 12 constructor, so all writers share one
     * buffer. Data reaches the socket only when that buffer is flushed or emitted.
     */
    override val sink: Sink
        get() = extra as BufferedSink

    override val source: Source
        get() = arg as BufferedSource

    /**
     * Sets up a new MediaRecorder for microphone input in a 3GP container with AAC, writing to
     * path, and keeps it in extra until stopRecording. The listener and path are stored after
     * prepare() succeeds and before start(). On any exception the recorder is released, extra is
     * cleared and false is returned.
     */
    fun startRecording(path: String?, listener: RecordCompleteListener?): Boolean {
        val recorder = MediaRecorder()
        extra = recorder
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        (extra as MediaRecorder).setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        (extra as MediaRecorder).setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        (extra as MediaRecorder).setOutputFile(path)
        try {
            (extra as MediaRecorder).prepare()
            target = listener
            arg = path
            (extra as MediaRecorder).start()
            return true
        } catch (e: Exception) {
            Logger2.error("a", "prepare() failed")
            recorder.release()
            extra = null
            return false
        }
    }

    /**
     * release() and clearing extra happen whether or not stop() returns normally.
     */
    fun stopRecording() {
        val recorder = extra as MediaRecorder?
        if (recorder != null) {
            // stop() throws a RuntimeException when nothing valid was recorded, for example right
            // after start(); the catch still releases the recorder.
            try {
                recorder.stop()
                (extra as MediaRecorder).release()
                extra = null
            } catch (e: Exception) {
                e.printStackTrace()
                recorder.release()
                extra = null
            }
        } else {
            Logger2.warn("a", "stopRecording: WARN: recorder is already null!")
        }
        // The listener is notified even when the recorder was already null, with the stored path,
        // or "" if there is none. Clearing target afterwards means a second stopRecording call
        // does not notify again.
        val listener = target as RecordCompleteListener?
        if (listener != null) {
            listener.onRecordComplete(arg as String? ?: "")
            arg = ""
            target = null
        }
    }

    /**
     * Kind 15 describes a chart request and an exam count, for example "{header: null, examsCount:
     * 3}" when target is null and extra is 3. Other kinds use Any.toString.
     */
    override fun toString(): String {
        when (kind) {
            15 -> {
                val header = target as OnlineChartRequest?
                val headerText = header?.toString() ?: "null"
                val examsCount = extra as Int?
                return String.format("{header: %s, examsCount: %s}", headerText, examsCount ?: "null")
            }
            else -> return super.toString()
        }
    }

    /**
     * Stores the three slots as given; this constructor and the next differ only in parameter
     * order.
     */
    constructor(extra: Any?, target: Any?, kind: Int, arg: Any?) : this(kind) {
        this.extra = extra
        this.target = target
        this.arg = arg
    }

    constructor(target: Any?, arg: Any?, extra: Any?, kind: Int, unused: Boolean) : this(kind) {
        this.target = target
        this.arg = arg
        this.extra = extra
    }

    /**
     * Kind 0, with the listener in target and value in extra; arg gets the same class-name tag
     * that the chart constructor below uses.
     */
    constructor(value: String?, listener: RequestListener?) : this(0) {
        target = listener
        arg = CallbackHandler::class.java.simpleName
        extra = value
    }

    constructor(id: String, controller: ChartController) : this(0) {
        // arg is the log tag of the chart callbacks, and extra is the widget id.
        target = controller
        arg = CallbackHandler::class.java.simpleName
        extra = id
    }

    /**
     * Only logs the selected entry under the tag in arg; the selection triggers nothing else.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {
        Logger2.debug(arg as String, String.format("onValueSelected: id=%s, listener=%s, entry=%s, highlight=%s", extra, target, e, h))
    }

    override fun onNothingSelected() {
        Logger2.debug(arg as String, String.format("onNothingSelected: id=%s, listener=%s", extra, target))
    }

    /**
     * Kind 12 wraps the socket's source and sink in Okio buffers here, once, and the source and
     * sink properties return these buffered objects.
     */
    constructor(delegate: Socket) : this(12) {
        target = delegate
        arg = delegate.source.buffer()
        extra = delegate.sink.buffer()
    }

    /**
     * Parses GS1 data: fields are split at the group separator and each field is
     * matched against the known GS1 codes until it is fully consumed.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(Exception::class)
    constructor(data: String?) : this(5) {
        arg = ""
        target = ArrayList<Any>()
        extra = ArrayList<Any>()
        // target ends up holding the GS1 definitions, and their order matters: the first
        // definition whose code prefixes the remaining text wins.
        target = Gs1Codes.getDefinitions()
        arg = data
        if (data != null && !data.isEmpty()) {
            // Non-ASCII characters are removed first and then all whitespace; arg keeps the
            // cleaned text.
            val ascii = (arg as String).replace("[^\\x00-\\x7F]".toRegex(), "")
            arg = ascii
            val compact = ascii.replace("\\s+".toRegex(), "")
            arg = compact
            // Splits at the group separator character. Empty fields, such as the one produced by a
            // leading separator, are skipped below.
            val fields = Pattern.compile("[\u001d]").split(compact)
            extra = ArrayList<Any>()
            if (fields.size < 1) {
                Logger2.debug("a", "parse: no separators/fields found!")
            }
            Logger2.debug("a", String.format(Locale.getDefault(), "parse: found %d results", fields.size))
            for (field in fields) {
                if (field != null && !field.isEmpty()) {
                    val found = ArrayList<Gs1Data>()
                    var remaining = field
                    var searching = !field.isEmpty()
                    while (searching) {
                        var matched = false
                        for (item in target as ArrayList<*>) {
                            val definition = item as Gs1Definition
                            if (!remaining.startsWith(definition.code)) {
                                continue
                            }
                            Logger2.verbose("a", String.format(Locale.getDefault(),
                                "extractGS1Data: found code '%s'! inspecting data in {%s} (length: %d)",
                                definition.code, remaining, remaining.length))
                            matched = false
                            val element: Gs1Data
                            try {
                                // Gs1Data reads this definition's element from the start of
                                // remaining, and totalLength() is the number of characters it
                                // used.
                                element = Gs1Data(definition, remaining)
                            } catch (e: Exception) {
                                searching = false
                                break
                            }
                            // For example, with 20 characters remaining and an element of length
                            // 16, the last 4 characters are searched again. An element that covers
                            // all remaining characters ends the field.
                            if (element.totalLength() < remaining.length) {
                                remaining = remaining.substring(element.totalLength())
                            } else {
                                searching = false
                            }
                            found.add(element)
                            matched = true
                            break
                        }
                        // An unmatched code, or a Gs1Data that could not be built, discards every
                        // element already found in this field, so the exception below then rejects
                        // the whole field.
                        if (!matched) {
                            Logger2.warn("a", String.format("extractGS1Data: WARN! Code not handled! {%s} / Resetting {%s}", remaining, found))
                            found.clear()
                        }
                        if (found.size == 0) {
                            Logger2.warn("a", "extractGS1Data: WARN! Nothing found in " + remaining)
                            searching = false
                        }
                    }
                    if (found.size == 0) {
                        // One unrecognized field aborts the constructor, so the caller gets no
                        // object even though earlier fields were already added to extra.
                        throw Exception("Unsupported/Unrecognized GS1! Could not find any definition matching for " + field)
                    }
                    (extra as ArrayList<Gs1Data>).addAll(found)
                } else {
                    Logger2.debug("a", "parse: WARN: null or empty data field. Skipping..")
                }
            }
        } else {
            // With null or empty data, target holds the definitions and extra an empty list.
            Logger2.debug("a", "parse: no data set!")
        }
    }

    constructor(argumentRange: IntRange, methods: Array<Method>, method: Method?) : this(2) {
        target = argumentRange
        arg = methods
        extra = method
    }

    constructor() : this(7) {
        target = null
        extra = null
        arg = ""
    }

    constructor(classifierDescriptor: ClassifierDescriptorWithTypeParameters, arguments: List<*>, outer: CallbackHandler?) : this(4) {
        target = classifierDescriptor
        arg = arguments
        extra = outer
    }

    constructor(service: DGMService?, logFile: String?, logModule: LogModule?) : this(18) {
        extra = service
        arg = logFile
        target = logModule
    }
}
