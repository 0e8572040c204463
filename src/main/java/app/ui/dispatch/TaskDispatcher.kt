/*
 * Bundles many small callbacks and helpers into one class. Each instance carries an integer kind
 * plus two untyped slots, primary and secondary, which each method casts to the types it needs.
 * The constructor used therefore decides which methods can run: onConfirm, onFailure, onResponse
 * and toString branch on the kind, while the others assume the slots already hold their objects.
 * HTTP callbacks pass a result to a collection handler, an executor helper or a listener, then
 * drop the call from the client's pendingCalls under its lock. registerFormat parses label format
 * strings into templates that buildDisplayText later fills with device values.
 */
package app.ui.dispatch

import android.content.Context
import android.net.ConnectivityManager
import android.graphics.Bitmap
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.core.text.HtmlCompat

import zentalin.ui.InputHolder
import app.analytics.AnalyticsCounter
import app.association.AssociationType
import analytics.AnalyticsUploader
import app.analytics.recorder.EventRecorder
import app.motion.MotionUtils
import app.clicks.DispatchingCallback
import app.collections.ItemList
import app.common.ValueBox
import app.content.model.ChoiceItem
import app.entries.EntryBuffer
import app.vitalsigns.dataset.DatasetBaseFragment
import app.ui.dispatch.DeviceInfo
import app.dataset.Tools
import app.dialog.ConfirmCallback
import app.form.GridPage
import identity.ui.BaseIdentityFragment
import identity.ui.DeviceListFragment
import identity.ui.ItemSelectListener
import identity.ui.ActionClickListener
import identity.ui.LocationSelectionFragment
import identity.ui.PatientIdentityFragment
import identity.ui.PatientSearchFragment
import app.identity.IdActivityCallbacks
import app.labels.LabelEntry
import app.labels.LabelTemplate
import app.labels.LabelToken
import app.archive.Logger2
import app.media.ThumbnailItem
import app.media.DriverInfo
import app.media.ProgressListener
import app.media.MediaEntry
import app.media.ImageItem
import app.ui.dispatch.PatientRecord
import app.voice.TaskRunnable
import app.voice.VoiceMessagesFragment
import app.voice.model.VoiceMessageItem
import app.dialog.ContextHolderBase
import resource.ResourceDownloadListener
import resource.ResourceInfo
import settings.QuareriaSettings as AppSettings
import app.signature.FunctionBuilder
import app.signature.FunctionInfo
import app.signature.TypeInfo
import app.collect.ui.CLDevicesFragment
import app.fennelia.ui.DispatchListener
import app.data2.ListHolder
import app.data2.ValueHolder
import formats.DeviceFormat
import systemstatus.StatusPayload
import systemstatus.SystemStatusMessage
import app.log.ResultListener
import app.error.ErrorInfo
import table.Cell
import table.TableRow
import ui.menu.MenuEntry
import app.list2.ItemCallbacks
import app.ui.rows.SpinnerRow
import app.ui.rows.MediaRowView
import core.DomainItem
import core.PatientData
import app.ui.util2.DateUtils2
import app.ui.util2.UpdateListener
import app.ui.util2.LayoutCallback
import app.tasks.ImageLoadTask
import app.ui.util2.FileUtils
import app.version3.DeviceType
import app.version3.Version
import app.collections.ViewUtils
import xml.message.MessageBuilder

import com.squareup.moshi.JsonReader
import com.squareup.moshi.internal.Util
import com.dorsaza.app.digistatmobile.modules.resource.ResourceModule
import com.dorsaza.app.digistatmobile.modules.systemstatus.SystemStatusModule
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.commonlib.IGenericClickListener
import com.dorsaza.commonlib.analytics.model.Collection
import com.dorsaza.commonlib.analytics.model.Result
import com.dorsaza.commonlib.analytics.schema.Tag
import com.dorsaza.commonlib.exception.CodedError
import com.dorsaza.commonlib.exception.UMSError
import com.dorsaza.commonlib.network.http.HttpClient
import com.dorsaza.commonlib.network.http.HttpClient as RequestExecutor

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

import kotlin.reflect.KClass

class TaskDispatcher : UpdateListener, ConfirmCallback, IGenericClickListener, ResourceDownloadListener, LayoutCallback, ResultListener, ProgressListener, Callback, ImageLoadTask.Listener
{
    // Chooses the branch in onConfirm, onFailure, onResponse and toString. Every constructor sets
    // it once. Kinds 8, 9 and 29 are fixed by the function, Context and ValueBox constructors.
    val __kind: Int
    // Untyped first slot. Its type depends on which constructor filled it and which method reads
    // it, and a wrong pairing fails with ClassCastException at the cast. @JvmField exposes it to
    // Java callers as a plain field.
    @JvmField
    var primary: Any? = null
    // Untyped second slot, under the same rules as primary; methods keep a list, map, client,
    // fragment or counter here.
    @JvmField
    var secondary: Any? = null

// Stores both slots exactly as given.
constructor(kind: Int, first: Any?, second: Any?)
{
    this.__kind = kind
    this.primary = first
    this.secondary = second
}
// Sets only the kind; both slots stay null until assigned through the public fields.
constructor(kind: Int, unused: Boolean)
{
    this.__kind = kind
}
// Gives the same result as the three-argument constructor, but the arguments arrive as secondary,
// then primary, then kind; swapping them at a call site puts objects in the wrong slots.
constructor(second: Any?, first: Any?, kind: Int, unused: Boolean)
{
    this.__kind = kind
    this.secondary = second
    this.primary = first
}
// Kind 2 prepares the id map and counter that getClassId reads. Every other kind gets a
// DriverInfo(1) and an empty BedInfo list, the pair read by getDevice, addParam and the kind 0
// toString.
constructor(kind: Int)
{
    this.__kind = kind
    when (kind)
    {
    2 ->
    {
        this.primary = ConcurrentHashMap<String, Int>()
        this.secondary = AtomicInteger(0)
    }
    else ->
    {
        this.primary = DriverInfo(1)
        this.secondary = ArrayList<BedInfo>()
    }
    }
}
// Fixed at kind 8: keeps the function in primary and pairs it with a new, empty ConcurrentHashMap
// in secondary.
constructor(function: Function1<*, *>)
{
    this.__kind = 8
    this.primary = function
    this.secondary = ConcurrentHashMap<Any, Any>()
}
// Fixed at kind 9: an empty map that registerFormat fills with label entries, and a Version built
// from the stored server version. buildDisplayText compares that Version with "11.0.0" before
// adding an infusion pump prefix.
constructor(context: Context)
{
    this.__kind = 9
    this.primary = HashMap<String, Any>()
    this.secondary = Version(AppSettings.getInstance(context).serverVersion)
}
// Fixed at kind 29 for registerFunction: the class name prefixes every signature, and the ValueBox
// holds the map the signatures are written into.
constructor(owner: ValueBox, className: String)
{
    this.__kind = 29
    this.secondary = owner
    this.primary = className
}

private fun onUploadError(e: UMSError)
{

}
private fun onSyncError(e: UMSError)
{

}
private fun onFetchError(e: UMSError)
{

}
// Kind 24 failure path. Secondary is the HttpClient and primary another TaskDispatcher, whose
// onCollectionResult gets a null result and a UMSError carrying the exception message.
private fun handleCollectionFailure(call: Call, e: IOException)
{
    val httpClient = this.secondary as HttpClient
    try
    {
        (this.primary as TaskDispatcher).onCollectionResult(null, UMSError(e.message))
    }
    finally
    {
        // The finally block drops the call even when the result handler throws. Locking on
        // pendingCalls itself matches the other branches that edit the same collection.
        synchronized(httpClient.pendingCalls)
        {
            httpClient.pendingCalls.remove(call)
        }
    }
}
// Kind 24 response path. The body is parsed as a Result before the status is checked, so a failed
// HTTP reply still passes its parsed body, along with a UMSError holding the HTTP status message.
private fun handleCollectionResponse(call: Call, response: Response)
{
    val httpClient = this.secondary as HttpClient
    try
    {
        val adapter = httpClient.moshi.adapter<Result>(Result::class.java, Util.NO_ANNOTATIONS, null)
        // The `!!` throws NullPointerException when the response has no body; the finally block
        // still closes the response and releases the call.
        val source = response.body!!.source()
        val array = adapter.fromJson(JsonReader.of(source))

        if (response.isSuccessful)
        {
            (this.primary as TaskDispatcher).onCollectionResult(array, null)
        }
        else
        {
            (this.primary as TaskDispatcher).onCollectionResult(array, UMSError(response.message))
        }
    }
    finally
    {
        // Closing first frees the connection even when parsing failed, before the call leaves
        // pendingCalls.
        response.close()
        synchronized(httpClient.pendingCalls)
        {
            httpClient.pendingCalls.remove(call)
        }
    }
}
private fun onSaveError(e: UMSError)
{

}
private fun onDeleteError(e: UMSError)
{

}
private fun onSendError(e: UMSError)
{

}
// Needs primary to be the Collection sent and secondary its AnalyticsUploader. An error is logged
// and the collection is queued on uploader.pending. A response whose status is not 200 logs its
// message with the collection as JSON. A status of 200, or a null response with no error, does
// nothing.
fun onCollectionResult(item: Any?, e: UMSError?)
{
    val response = item as Result?
    val collection = this.primary as Collection
    val uploader = this.secondary as AnalyticsUploader

    if (e != null)
    {
        val tracker = uploader.tag
        val trackerQueue = uploader.pending

        Logger2.error(tracker, e.message)

        try
        {
            // Returns right after queuing, so an error result never reaches the status check
            // below.
            trackerQueue.add(collection)
            return
        }
        catch (ex: Exception)
        {
            Logger2.error(uploader.tag, "Cannot persist collection: " + ex.message)

            try
            {
                // If queuing threw, the whole pending queue is cleared, not only this collection;
                // a failure there is only printed.
                trackerQueue.clear()
                return
            }
            catch (t: Throwable)
            {
                t.printStackTrace()
                return
            }
        }
    }

    if (response != null && response.status != 200)
    {
        try
        {
            val tracker = uploader.tag
            val message = response.message
            val client = uploader.client
            val type = collection.javaClass
            // The adapter is looked up for the collection's runtime class, so the logged JSON
            // follows that class's fields.
            val result = client.moshi.adapter<Collection>(type, Util.NO_ANNOTATIONS).toJson(collection)

            Logger2.error(tracker, message + " - " + result)
            return
        }
        catch (ex: Exception)
        {
            ex.printStackTrace()
            return
        }
    }
}
// Needs primary to be a TableRow and secondary an optional InputHolder. The next existing cell
// gets a minimum one step above the value, and the cell at position gets the value as its maximum.
// Example: decimals 2 and "3.14" give a step of 0.01, and round((3.14 + 0.01) * 100) / 100 = 3.15,
// so the next cell's min becomes "3.15". With decimals 0, "5" gives "6".
fun setNextValue(position: Int, defaultValue: String)
{
    val row = this.primary as TableRow?

    if (row != null)
    {
        val decimals = row.decimals

        val cell: Cell? = row.cellAt(position)

        if (cell != null)
        {
            var idx = position
            var dir: Cell?

            do
            {
                // The index moves before the first lookup, so position itself is never taken as
                // the neighbour. The scan stops at the first cell found or once the index reaches
                // row.secondaryIndex().
                idx++
                dir = row.cellAt(idx)
            }
            while (idx < row.secondaryIndex() && dir == null)

            // If no cell exists up to that bound, only the max of the cell at position is set.
            if (dir != null)
            {
                try
                {
                    // One step is 10^-decimals; dividing by 1.0 only turns the int into a double
                    // for Math.pow.
                    val decimals_ = Math.pow(10.0, decimals / 1.0)
                    val aux = 1 / decimals_

                    // The integer path uses parseInt, so a value like "5.0" throws; the catch
                    // swallows it and the neighbour keeps its old min.
                    if (decimals == 0)
                        dir.min = ((Integer.parseInt(defaultValue) + aux) / decimals_).toInt().toString()
                    else
                        dir.min = (Math.round((FileUtils.parseDouble(defaultValue) + aux) * decimals_) / decimals_).toString()

                    // The holder, when present, receives the neighbour's index and the same min
                    // string.
                    val inputHolder = this.secondary as InputHolder?
                    inputHolder?.setMinValue(idx, dir.min)
                }
                catch (e: Exception)
                {
                }
            }

            // Set even when the neighbour update threw, since it sits outside the try.
            cell.max = defaultValue
        }
    }
}
// Mirror of setNextValue. It scans backwards to row.primaryIndex() and gives the previous existing
// cell a maximum one step below the value, then sets the value as this cell's minimum. Example:
// decimals 1 and "2.5" give a step of 0.1, and round((2.5 - 0.1) * 10) / 10 = 2.4. Decimals 0 and
// "5" give "4".
fun setPreviousValue(position: Int, defaultValue: String)
{
    val row = this.primary as TableRow?

    if (row != null)
    {
        val decimals = row.decimals

        val cell: Cell? = row.cellAt(position)

        if (cell != null)
        {
            var idx = position
            var dir: Cell?

            do
            {
                idx--
                dir = row.cellAt(idx)
            }
            // Stops at the first existing cell or once the index is at row.primaryIndex();
            // position itself is skipped.
            while (idx > row.primaryIndex() && dir == null)

            if (dir != null)
            {
                try
                {
                    val decimals_ = Math.pow(10.0, decimals / 1.0)
                    val aux = 1 / decimals_

                    if (decimals == 0)
                        dir.max = (Integer.parseInt(defaultValue) - aux).toInt().toString()
                    else
                        dir.max = (Math.round((FileUtils.parseDouble(defaultValue) - aux) * decimals_) / decimals_).toString()

                    val inputHolder = this.secondary as InputHolder?
                    inputHolder?.setMaxValue(idx, dir.max)
                }
                catch (e: Exception)
                {
                }
            }

            // Outside the try, so it is written even when the neighbour update failed.
            cell.min = defaultValue
        }
    }
}
// Runs the confirmed action chosen by the kind. Each branch casts the slots differently, so the
// instance must come from a constructor that filled them for that kind.
override fun onConfirm()
{
    when (this.__kind)
    {
    // Kind 5: the callback's target page deletes the media item whose id the menu entry holds.
    5 ->
    {
        ((this.secondary as DispatchingCallback).target as GridPage).deleteMediaItem((this.primary as MenuEntry).mediaId)
    }
    // Kind 6: the row view removes the item whose name matches the menu entry's filename.
    6 ->
    {
        ((this.secondary as DispatchListener).target as MediaRowView).removeItemByName((this.primary as MenuEntry).filename)
    }
    // Kind 10: primary is the fully named device list fragment, a different type from the identity
    // DeviceListFragment used in the default branch. Secondary is the list of devices to
    // disconnect.
    10 ->
    {
        val fragment = this.primary as app.fennelia.ui.DeviceListFragment

        // Without the module, only a warning is logged and nothing is sent.
        val interop = fragment.activity.scmModule

        if (interop != null)
        {
            val concat = fragment.currentBed.getBedId()

            ViewUtils.logConcat("sendConfirmDisconnections objDevice=", concat, "SCMModule")

            // One disconnect message names the bed and every device given to this instance.
            val map = interop.serviceHolder!!.holder as DGMService
            val message = MessageBuilder(1)

            message.bedId = concat
            message.payload = this.secondary as ArrayList<*>
            map.sendMessage(message.toXml())
        }
        else
        {
            Logger2.warn("i", "onAlarmRemovedClicked: WARN: SCM Module is null!")
        }
    }
    // Kind 15: secondary is the patient identity fragment and primary the picture's id. A delete
    // request goes out through the service, then the picture view is reset locally without waiting
    // for any reply.
    15 ->
    {
        val fragment = this.secondary as PatientIdentityFragment
        val service = fragment.idActivity.serviceHelper.service as DGMService

        // The three %s fields are filled by String.format below with source module, destination
        // and command, in that order.
        val messageBuilder = StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body>")

        // A null id is sent as an empty CDATA section.
        val localId = this.primary as String?

        service.sendMessage(String.format(
            messageBuilder.append("<ID><![CDATA[" + (localId ?: "") + "]]></ID>").append("</Body></MobileMessage>").toString(),
            "IDENTITY",
            "IdentityManager",
            "DeletePatientPicture_RQ"
        ))

        fragment.pictureView.setImageResource(2131231263)
        fragment.pictureView.scaleType = ImageView.ScaleType.FIT_CENTER
        fragment.pictureUuid = ""
        fragment.pictureFileName = ""
    }
    // Kind 16: secondary wraps the search fragment and primary holds the chosen item; nothing
    // happens when the fragment has no activity.
    16 ->
    {
        val iDActivity = ((this.secondary as ValueBox).value as PatientSearchFragment).idActivity
        iDActivity?.selectPatient(this.primary as DomainItem?)
    }
    else ->
    {
        // Any other kind: primary is the identity device list and secondary the device to detach.
        // The detach is confirmed with false and then recorded as a disassociation request tagged
        // with origin LIST; both steps are skipped when the activity is null.
        val iDActivity = (this.primary as DeviceListFragment).idActivity

        if (iDActivity != null)
        {
            iDActivity.onDeviceDetachConfirm(false, this.secondary as DeviceInfo?)
            val type = AssociationType.DEVICE_DISASSOCIATION_REQ
            EventRecorder.recordEvent(AnalyticsCounter(type).addTag(Tag.ORIGIN, "LIST"))
        }
    }
    }
}
override fun onError(error: UMSError)
{
    when (this.__kind)
    {
    else ->
    {
    }
    }
}
// Forwards a plain result callback to the download listener in primary, adding the ResourceInfo
// kept in secondary.
override fun onResult(downloadResult: ErrorInfo?)
{
    (this.primary as ResourceDownloadListener).onDownloadResult(this.secondary as ResourceInfo?, downloadResult)
}
// Shows the loaded bitmap, which may be null, in the primary ImageView, and hides the secondary
// view in both cases.
override fun onImageLoaded(bitmap: Bitmap?)
{
    (this.primary as ImageView).setImageBitmap(bitmap)
    (this.secondary as View).visibility = View.GONE
}
// Needs secondary to be a LocationSelectionFragment and primary the root view to search. Once
// layout is ready, it binds the status text and the add and remove buttons, fills the device
// spinner and reapplies the extra-field visibility.
override fun onLayoutReady()
{
    val fragment = this.secondary as LocationSelectionFragment

    if (fragment.view == null)
    {
        Logger2.warn("d", "onLayoutReady: WARN: no view")
        return
    }

    // Each ActionClickListener gets this dispatcher plus 0, 1 or 2, one number per control.
    val clickable = ActionClickListener(this, 0)
    val viewLocal = this.primary as View

    // The cast has no null check, so the root view must contain this TextView; the add and remove
    // buttons below are optional.
    fragment.statusView = viewLocal.findViewById<View>(2131297661) as TextView
    fragment.statusView.isFocusable = false
    fragment.statusView.setOnClickListener(clickable)

    val addDevice = viewLocal.findViewById<View>(2131296494)
    if (addDevice != null)
    {
        addDevice.setOnClickListener(ActionClickListener(this, 1))
    }

    val removeDevice = viewLocal.findViewById<View>(2131297205)
    if (removeDevice != null)
    {
        removeDevice.setOnClickListener(ActionClickListener(this, 2))
    }

    val view = fragment.view

    if (view != null)
    {
        val listItems = ArrayList<String>()

        fragment.deviceSpinner = view.findViewById<View>(2131297804) as Spinner

        ViewUtils.checkNotNull(fragment.deviceSpinner)

        val tempLabels = fragment.resources.getStringArray(2130903042)

        // The extra string goes in at index 0, so it is the first spinner entry, and the array's
        // entries follow in their own order.
        listItems.add(0, fragment.resources.getString(2131952665))
        listItems.addAll(Arrays.asList(*tempLabels))

        // The `!!` requires the fragment to be attached to an activity at this point.
        val adapter = ArrayAdapter<String>(fragment.activity!!, 2131493187, listItems)
        adapter.setDropDownViewResource(2131493186)
        fragment.deviceSpinner.adapter = adapter
        fragment.deviceSpinner.onItemSelectedListener = ItemSelectListener(fragment, 0)
    }

    fragment.setExtraFieldsVisible(fragment.extraFieldsShown)
}
// Needs primary to be a StatusPayload and secondary the SystemStatusModule. The message takes its
// source from payload.detail and its destination from payload.source. It is sent only when
// statusData is not null; otherwise it is built and nothing is sent.
override fun deliver(statusData: EntryBuffer?, result: ErrorInfo?)
{
    val payload = this.primary as StatusPayload
    val source = payload.detail
    val destination = payload.source
    val module = this.secondary as SystemStatusModule

    Logger2.info("SystemStatusModule", "sendSystemStatusDataWithDestination")

    val message = SystemStatusMessage()
    message.data = null
    message.source = source
    message.destination = destination

    if (statusData != null)
    {
        message.data = statusData
        (module.serviceHolder!!.holder as DGMService).sendMessage(message.build())
    }
}
// Only logs the request that timed out.
override fun onResourceTimeout(request: ThumbnailItem)
{
    Logger2.error("c", "onResourceTimeout:: cannot download resource thumbnail " + request)
}
// Routes a failed HTTP call by kind: 24 to the collection handler, 25 and 26 to the executor's
// notifyFailure, 27 to its raw variant, and any other kind to the listener in primary.
override fun onFailure(call: Call, e: IOException)
{
    when (__kind)
    {
    24 ->
    {
        handleCollectionFailure(call, e)
    }
    25 ->
    {
        RequestExecutor.notifyFailure(this.secondary as RequestExecutor, call, e, this.primary as ContextHolderBase)
    }
    26 ->
    {
        RequestExecutor.notifyFailure(this.secondary as RequestExecutor, call, e, this.primary as ContextHolderBase)
    }
    27 ->
    {
        RequestExecutor.notifyRawFailure(this.secondary as RequestExecutor, call, e, this.primary as ContextHolderBase)
    }
    else ->
    {
        // Default path: secondary is the executor, and primary is the listener that receives
        // either bytes or an error.
        val executor = this.secondary as RequestExecutor
        val listener = this.primary as MotionUtils

        try
        {
            // Code -999 is the same value onResponse uses when reading a reply throws, so both
            // failure paths look alike to the listener.
            listener.deliver(null, CodedError(e.message, -999, ""))
        }
        finally
        {
            // The call is removed even if deliver throws.
            synchronized(executor.pendingCalls)
            {
                executor.pendingCalls.remove(call)
            }
        }
    }
    }
}
// Routes an HTTP reply by kind, with the same mapping as onFailure.
override fun onResponse(call: Call, response: Response)
{
    when (__kind)
    {
    24 ->
    {
        handleCollectionResponse(call, response)
    }
    25 ->
    {
        RequestExecutor.handleResponse(this.secondary as RequestExecutor, call, response, this.primary as ContextHolderBase)
    }
    26 ->
    {
        RequestExecutor.handleResponse(this.secondary as RequestExecutor, call, response, this.primary as ContextHolderBase)
    }
    27 ->
    {
        RequestExecutor.handleRawResponse(this.secondary as RequestExecutor, call, response, this.primary as ContextHolderBase)
    }
    else ->
    {
        val executor = this.secondary as RequestExecutor
        val listener = this.primary as MotionUtils

        try
        {
            try
            {
                // A success passes the raw body bytes with no error. Any other status passes the
                // HTTP message, status code and body text as a CodedError.
                if (response.isSuccessful)
                {
                    listener.deliver(response.body!!.source().readByteArray(), null)
                }
                else
                {
                    val body = response.body!!.string()
                    listener.deliver(null, CodedError(response.message, response.code, body))
                }
            }
            catch (e: Exception)
            {
                // Errors while reading reach the listener as a -999 error with an empty body.
                listener.deliver(null, CodedError(e.message, -999, ""))
            }
        }
        finally
        {
            // As in onFailure, the call leaves pendingCalls under its lock whatever happened
            // above.
            synchronized(executor.pendingCalls)
            {
                executor.pendingCalls.remove(call)
            }
        }
    }
    }
}
// Needs secondary to be the SpinnerRow and primary the fragment owning it. A click marks the row
// changed, leaves only the clicked choice selected, and refreshes the row and then the fragment's
// datasets. A null item clears every selection.
override fun onClick(item: Any?)
{
    val choice = item as ChoiceItem?

    Logger2.info("q", "onClick: " + choice)

    val row = this.secondary as SpinnerRow

    // Only the first click flips the changed flag; later clicks find it already set.
    if (!row.isChanged)
    {
        row.setChanged(true)
    }

    // Clearing first keeps at most one choice selected.
    row.clearSelections()

    // The item is marked selected before the row reads it, so the row stores the new choice.
    choice?.setChecked(true)

    row.refresh()

    (this.primary as DatasetBaseFragment).refreshDatasets()
}
// Needs primary to be the map from position to label entries. The format is split on '|', and each
// part becomes a LabelTemplate whose pattern has every {source.Type(options)} placeholder turned
// into %s, with one LabelToken per placeholder. Example: "HR {hr.Value(c:#FF0000)} bpm" gives the
// pattern "HR %s bpm" and a token with source "hr", type "Value", color "#FF0000" and hexColor
// true.
fun registerFormat(position: String, category: String, format: String, label: String)
{
    val labelsByPosition = this.primary as HashMap<String, ArrayList<LabelEntry>?>

    // The list for a position is created once; later calls for the same position append to it.
    if (labelsByPosition.get(position) == null)
    {
        labelsByPosition.put(position, ArrayList<LabelEntry>())
    }

    // Same splitting rules as String.split: trailing empty parts are dropped
    val parts = Pattern.compile("\\|").split(format)

    val dvcLbl = LabelEntry(category, label)

    val templates = ArrayList<LabelTemplate>()

    for (part in parts)
    {
        // The lazy .*? stops at the first closing brace, so "{a.X}{b.Y}" yields two placeholders,
        // not one.
        val matcher = Pattern.compile("\\{(.*?)\\}").matcher(part)

        // Literal % signs are doubled so that String.format in buildDisplayText prints them
        // unchanged.
        var formatString = part.replace("%", "%%")

        val labelTemplate = LabelTemplate()

        while (matcher.find())
        {
            val token = LabelToken()

            token.hexColor = false

            val group = matcher.group(1)

            // A blank placeholder such as "{ }" adds no token and stays in the text as written.
            if (group != null && !isWhitespaceOnly(group))
            {
                var skipToken = false

                // Only the first dot splits: "a.b.Value" gives source "a" and metadata "b.Value",
                // whose leading letters "b" then become the type.
                val groupParts = group.split(".", limit = 2)

                // A placeholder without a dot still becomes %s, with a token whose source and type
                // keep LabelToken's defaults.
                if (groupParts.size == 2)
                {
                    token.source = groupParts[0]

                    val metadata = groupParts[1]

                    // The type is the leading run of letters, and the optional text in parentheses
                    // holds the options. Metadata that does not start with a letter leaves the
                    // token without a type.
                    val typeMatcher = Pattern.compile("^([A-Za-z]+)(?:\\(([^)]+)\\))?").matcher(metadata)

                    if (typeMatcher.find())
                    {
                        val type = typeMatcher.group(1)
                        val rawType = typeMatcher.group(2)

                        if (type == null)
                        {
                            skipToken = true
                        }
                        else
                        {
                            token.type = type

                            if (rawType != null)
                            {
                                // Matches when the options contain c: or f: after a word boundary,
                                // in any combination. Such options are parsed as keyed values;
                                // anything else is treated as one bare value.
                                val regex = "^(?:(?=.*\\bc:\\s*)(?=.*\\bf:\\s*)|(?=.*\\bc:\\s*)(?!.*\\bf:\\s*)|(?=.*\\bf:\\s*)(?!.*\\bc:\\s*)).*$"

                                if (Pattern.compile(regex).matcher(rawType).find())
                                {
                                    if (rawType.contains("f:"))
                                    {
                                        val formatMatcher = Pattern.compile("f:\\s*([^,]+?)\\s*(?:,|$)").matcher(rawType)

                                        // A format is kept only when isValidDateFormat accepts it;
                                        // otherwise token.format stays unset.
                                        if (formatMatcher.find() && isValidDateFormat(formatMatcher.group(1)))
                                        {
                                            token.format = formatMatcher.group(1)
                                        }
                                    }

                                    if (rawType.contains("c:"))
                                    {
                                        val colorMatcher = Pattern.compile("c:\\s*([^,]+?)\\s*(?:,|$)").matcher(rawType)

                                        if (colorMatcher.find())
                                        {
                                            token.color = colorMatcher.group(1)
                                            val color = colorMatcher.group(1)
                                            // hexColor is true only for # plus 6 or 8 hex digits.
                                            // Any other color text is later read as the name of a
                                            // device value.
                                            token.hexColor = Pattern.compile("^#(?:[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})$").matcher(color).matches()
                                        }
                                    }
                                }
                                else
                                {
                                    // A bare option counts as a date format only for Time and
                                    // DateTime tokens, ignoring case.
                                    if ((type.equals("Time", true) || type.equals("DateTime", true)) && isValidDateFormat(rawType))
                                    {
                                        token.format = rawType
                                    }

                                    if (Pattern.compile("^#(?:[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})$").matcher(rawType).matches())
                                    {
                                        token.color = rawType
                                        token.hexColor = true
                                    }

                                    // A bare run of digits is kept as a color name with hexColor
                                    // false, so buildDisplayText looks it up as a device value.
                                    if (Pattern.compile("^[0-9]*$").matcher(rawType).matches())
                                    {
                                        token.color = rawType
                                        token.hexColor = false
                                    }
                                }
                            }
                        }
                    }
                }

                if (!skipToken)
                {
                    // The placeholder is matched with its % already doubled, to agree with
                    // formatString. replace swaps every copy of the same placeholder at once.
                    formatString = formatString.replace("{" + group.replace("%", "%%") + "}", "%s")

                    labelTemplate.tokens.add(token)
                }
            }
        }

        labelTemplate.pattern = formatString
        templates.add(labelTemplate)
    }

    dvcLbl.templates.addAll(templates)
    // The entry's templates follow the order of the '|' parts.
    labelsByPosition[position]!!.add(dvcLbl)
}
// Appends to the BedInfo list prepared by the kind-default constructor, which toString prints for
// kind 0.
fun addParam(param: BedInfo)
{
    (this.secondary as ArrayList<BedInfo>).add(param)
}
// Needs primary to be a string map and secondary the name structure used by formatPatientFullName.
// Without a non-empty "adapter" entry, it writes name, details and code as HTML into name and
// address, and into comment when given. With one, it renders that template through formatTemplate.
// A null patientData changes no view.
fun bindPatientView(context: Context, patientData: PatientData?, name: TextView?, address: TextView?, comment: TextView?)
{
    if (patientData != null)
    {
        val decoder = this.primary as HashMap<String, String?>
        // True only when the map holds "adapter" with a non-empty value.
        val useTemplate = !(!decoder.containsKey("adapter") || (decoder.get("adapter") as String).isEmpty())

        var auxAddress = ""

        // This path needs name and address to be non-null, because the `!!` operators throw
        // otherwise.
        if (!useTemplate)
        {
            name!!.text = formatPatientFullName(patientData)

            // A sex outside male, female and indeterminate is shown with its raw value in the same
            // format string.
            if (patientData.hasSex())
            {
                if (patientData.isMale())
                {
                    auxAddress = String.format(context.getString(2131952499), context.getString(2131952504))
                }
                else if (patientData.isFemale())
                {
                    auxAddress = String.format(context.getString(2131952499), context.getString(2131952502))
                }
                else if (patientData.isIndeterminateSex())
                {
                    auxAddress = String.format(context.getString(2131952499), context.getString(2131952503))
                }
                else
                {
                    auxAddress = String.format(context.getString(2131952499), patientData.sex)
                }
            }

            // The formatted age is stored back on patientData, so later readers see the formatted
            // text.
            patientData.age = patientData.formatAge(context)

            if (!patientData.age.isEmpty())
            {
                if (auxAddress.isNotEmpty())
                {
                    auxAddress = auxAddress + "<b>,</b> "
                }

                val parts = Pattern.compile(" ").split(patientData.age)

                // A two-word age such as "42 years" becomes "<b>42</b> years"; any other shape
                // goes through the format string whole.
                auxAddress = if (parts.size == 2) auxAddress + "<b>" + parts[0] + "</b> " + parts[1] else auxAddress + String.format(context.getString(2131952499), patientData.age)
            }

            if (patientData.getBedLabel().isNotEmpty())
            {
                if (auxAddress.isNotEmpty())
                {
                    auxAddress = auxAddress + " "
                }

                auxAddress = auxAddress + ("(" + context.getString(2131952542).lowercase(Locale.getDefault()) + " " + patientData.getBedLabel() + ")")
            }

            // With no comment view, the code text is appended to the address line instead.
            if (comment == null)
            {
                address!!.text = HtmlCompat.fromHtml(auxAddress + " " + String.format(context.getString(2131952498), context.getString(2131952543), patientData.codeText), HtmlCompat.FROM_HTML_MODE_LEGACY)
                return
            }

            address!!.text = HtmlCompat.fromHtml(auxAddress, HtmlCompat.FROM_HTML_MODE_LEGACY)
            comment.text = HtmlCompat.fromHtml(String.format(context.getString(2131952498), context.getString(2131952543), patientData.codeText), HtmlCompat.FROM_HTML_MODE_LEGACY)
            return
        }

        // In template mode every view is optional and is made visible before it is filled.
        if (name != null)
        {
            name.visibility = View.VISIBLE
            name.text = formatPatientFullName(patientData)
        }

        if (address != null)
        {
            address.visibility = View.VISIBLE
            address.text = HtmlCompat.fromHtml(formatTemplate(context, (this.primary as HashMap<String, String?>).get("adapter") as String, patientData), HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        if (comment != null)
        {
            comment.visibility = View.VISIBLE
            comment.text = ""

            // The comment view is hidden when the address wraps past one line, using the line
            // count read right after setting the text.
            if (address != null && address.lineCount > 1)
            {
                comment.visibility = View.GONE
            }
        }
    }
}
// Needs primary to map driver names to DeviceFormat. For the device's format, it clears the item
// list under detail "1". It then adds "OK" for each condition whose value equals param.code,
// ignoring case, while param has a description and a non-empty unit, and joins the items with the
// line separator. Example: two matching conditions give "OK", a line separator, then "OK".
fun buildStatusText(device: DriverInfo, param: BedInfo): String
{
    val deviceKey = device.driverName
    val deviceTemplates = this.primary as HashMap<*, *>

    // An unknown driver name, or a format without detail "1", yields an empty string.
    val asd = deviceTemplates.get(deviceKey) as DeviceFormat?

    var statusText = ""

    if (asd != null)
    {
        val currentDeviceCtx = asd.details.get("1") as ListHolder?

        if (currentDeviceCtx != null)
        {
            val filter = currentDeviceCtx.items
            // The list belongs to the DeviceFormat, so every call clears and refills that shared
            // list.
            filter.clear()

            var i = 0
            var conditionIndex = 0

            while (true)
            {
                val conditions = currentDeviceCtx.values

                if (conditionIndex >= conditions.size)
                {
                    break
                }

                val format = conditions.get(conditionIndex) as ValueHolder

                val unit = param.unit
                // Only the code comparison depends on the condition; the description and unit
                // checks are the same for all of them.
                val match = if (param.code.equals(format.value, ignoreCase = true) && !param.description.isEmpty() && unit != null && !unit.isEmpty()) "OK" else ""

                if (!match.isEmpty())
                {
                    filter.add(match)
                }

                conditionIndex++
            }

            while (i < filter.size)
            {
                statusText = statusText + (filter.get(i) as String)
                i++

                if (i < filter.size)
                {
                    // The separator goes only between items, never after the last one.
                    statusText = statusText + System.getProperty("line.separator")
                }
            }

            return statusText
        }
    }

    return statusText
}
// Needs primary to be the ResourceModule and secondary the media entry being tracked. A thumbnail
// download is checked under the module's lock, and only when it heads thumbnailQueue. An image
// upload is passed to updateUpload.
override fun onUpdate()
{
    Logger2.info("a", "onUpdate")

    val module = this.primary as ResourceModule
    val request = this.secondary as MediaEntry?

    Logger2.info("ResourceModule", "onResourceStatusUpdate")

    if (request is ThumbnailItem)
    {
        synchronized(module)
        {
            Logger2.info("ResourceModule", "updateDownload: request=" + request)

            val indexOf = module.thumbnailQueue.indexOf(request)

            // Entries that are not at the head of the queue are ignored.
            if (indexOf == 0)
            {
                val elapsed = System.currentTimeMillis() - request.lastUpdated
                val timer = module.downloadHelper

                // Example: if timeout is 30000 and 40000 has elapsed since lastUpdated, the
                // request is removed and its listener told. Otherwise the timer checks the status
                // again.
                if (elapsed > timer.timeout)
                {
                    module.thumbnailQueue.removeAt(indexOf)
                    request.listener.onResourceTimeout(request)

                    if (module.thumbnailQueue.size > 0)
                    {
                        val next = module.thumbnailQueue.get(0) as ThumbnailItem

                        // The next request's download is started only when its lastUpdated is 0.
                        if (next.lastUpdated == 0L)
                        {
                            module.downloadResourceToFile(next)
                        }
                    }
                }
                else
                {
                    timer.runStatusCheck(request, module)
                }
            }
        }
        return
    }

    if (request is ImageItem)
    {
        module.updateUpload(request)
    }
}
// Fills the name structure in secondary, where {0} is the first name, {1} the last name and {2}
// the suffix; a null or empty part becomes "". Example: "{1}, {0}" with last name "Doe", first
// name "Jane" and no suffix gives "Doe, Jane". Without a structure it returns getFullName(); a
// null patient gives "".
fun formatPatientFullName(patientData: PatientData?): String
{
    val empty = ""

    if (patientData == null)
    {
        Logger2.debug("a", "formatPatientFullName::ERR: PatientData is null")
        return ""
    }

    val fullNameStructure = this.secondary as String?

    if (fullNameStructure != null && fullNameStructure.length != 0)
    {
        var fullName = this.secondary as String

        val lastName = patientData.lastName
        fullName = replaceOrEmpty(fullName, "{1}", if (lastName != null && !lastName.isEmpty()) patientData.lastName else "")

        val firstName = patientData.firstName
        fullName = replaceOrEmpty(fullName, "{0}", if (firstName != null && !firstName.isEmpty()) patientData.firstName else "")

        val middleName = patientData.suffix
        return replaceOrEmpty(fullName, "{2}", if (middleName != null && !middleName.isEmpty()) patientData.suffix else empty)
    }

    return patientData.getFullName()
}
// Needs primary to be the VoiceMessageItem and secondary the VoiceMessagesFragment. The
// downloading flag is cleared first in every case. Then TaskRunnable 0 (after a failure) or 1
// (after a success) is posted to the UI thread, only while the fragment has an activity and is
// attached.
override fun onDownloadResult(resourceInfo: ResourceInfo?, downloadResult: ErrorInfo?)
{
    (this.primary as VoiceMessageItem).downloading.set(false)

    val patientRecord_ = this.secondary as VoiceMessagesFragment

    if (downloadResult != null)
    {
        // The error is logged even when the fragment is gone.
        Logger2.error("i", downloadResult.formatMessage())

        if (patientRecord_.activity != null && !patientRecord_.isDetached)
        {
            patientRecord_.activity.runOnUiThread(TaskRunnable(this, 0))
            return
        }
    }
    else if (patientRecord_.activity != null && !patientRecord_.isDetached)
    {
        patientRecord_.activity.runOnUiThread(TaskRunnable(this, 1))
    }
}
// Needs primary to be the internal class name and secondary a ValueBox holding the signature map.
// The lambda configures a FunctionBuilder. The collected parameter and return types form a
// descriptor, and their TypeInfo parts become the stored FunctionInfo. Example: class "a/B", name
// "foo", parameters "I" and "java/lang/String" and return "V" give
// "a/B.foo(ILjava/lang/String;)V".
fun registerFunction(name: String, lambda: (FunctionBuilder) -> Unit)
{
    val authoritySchema = (this.secondary as ValueBox).value as MutableMap<String, FunctionInfo>

    val builder = FunctionBuilder(this, name)

    lambda(builder)

    // Each parameter pair holds a type name first and its TypeInfo second.
    val parameters = builder.parameters as ArrayList<Pair<*, *>>

    val args = ArrayList<String>(parameters.size)
    for (pair in parameters)
    {
        args.add(pair.first as String)
    }

    // The descriptor uses builder.name as it stands after the lambda has run.
    val ret = builder.returnType.first as String
    val functionName = builder.name

    // Object types are written as L<internal name>; in the descriptor
    val descriptor = StringBuilder().append(functionName).append('(')
        .append(args.joinToString("") { if (it.length > 1) "L$it;" else it })
        .append(')').append(if (ret.length > 1) "L$ret;" else ret).toString()

    val internalName = this.primary as String
    val signature = internalName + "." + descriptor

    val returnInfo = builder.returnType.second as TypeInfo?

    val parameterInfos = ArrayList<TypeInfo?>(parameters.size)
    for (pair in parameters)
    {
        parameterInfos.add(pair.second as TypeInfo?)
    }

    // Registering the same signature again replaces the earlier FunctionInfo.
    authoritySchema[signature] = FunctionInfo(returnInfo, parameterInfos)
}
// Returns the DriverInfo set by the kind-default constructor.
fun getDevice(): DriverInfo
{
    return (this.primary as DriverInfo)
}
// Needs a kind 2 instance. Gives each class a stable number, handed out as 0, 1, 2 in order of
// first request from the AtomicInteger in secondary.
fun getClassId(kClass: KClass<*>): Int
{
    val map = this.primary as ConcurrentHashMap<String, Int>

    // qualifiedName is null for local and anonymous classes, so the `!!` throws for them.
    val key = kClass.qualifiedName!!

    val nextId: (String) -> Int = { (this.secondary as AtomicInteger).getAndIncrement() }

    // A read without the lock serves classes that already have a number.
    val existing = map.get(key)

    if (existing == null)
    {
        // The second read under the lock stops two concurrent first requests from drawing two
        // numbers for one class.
        synchronized(map)
        {
            var number = map.get(key)

            if (number == null)
            {
                val computed = nextId(key)
                map.putIfAbsent(key, computed)
                number = computed
            }

            return number
        }
    }

    return existing
}
// Kind 0 prints the device and its BedInfo list in the shape "TaskDispatcher: {device: ...,
// params: [...]}"; other kinds use the default Object text.
override fun toString(): String
{
    when (this.__kind)
    {
        0 ->
        {
            val simpleName = TaskDispatcher::class.java.simpleName
            val params = this.secondary as ArrayList<*>
            return String.format("%s: {device: %s, params: [%s]}", simpleName, this.primary as DriverInfo?, params)
        }
        else ->
        {
            return super.toString()
        }
    }
}
// Needs primary to be the map filled by registerFormat and secondary a Version. For the device's
// group, it renders every entry whose id equals measureId, ignoring case, one line per template.
// With assignWatcher set, tokens get colors and dates and lines are joined with <br />; otherwise
// values are plain and lines are joined with newlines. A null device, unknown group or no matching
// entry gives "".
fun buildDisplayText(deviceInfo: DeviceInfo?, measureId: String, assignWatcher: Boolean, valueHidden: Boolean): String
{
    if (deviceInfo != null)
    {
        val holderList = (this.primary as HashMap<String, ArrayList<LabelEntry>?>).get(deviceInfo.groupId)

        val mapValue = StringBuilder()

        if (holderList != null)
        {
            var staticBuilder = ""

            for (entry in holderList)
            {
                if (entry.id.equals(measureId, ignoreCase = true))
                {
                    val infusion = DeviceType.INFUSION
                    val valueHolder = entry.templates
                    val info = this.secondary as Version
                    val entryId = entry.id

                    if (assignWatcher)
                    {
                        val strBuilder = StringBuilder()

                        // This reduces to valueHidden || entryId == "0". When values are shown, only
                        // entry "0" gets the pump prefix.
                        if (Tools.parseType(deviceInfo.groupId) == infusion && info.isAtLeast("11.0.0") && (valueHidden || !valueHidden && entryId == "0"))
                        {
                            // The prefix uses pumpLabel when it is set and pumpIndex otherwise,
                            // for example "P2: ".
                            strBuilder.append(if (deviceInfo.pumpLabel == null) "P" + deviceInfo.pumpIndex + ": " else "P" + deviceInfo.pumpLabel + ": ")
                        }

                        for (template in valueHolder)
                        {
                            val lineEntry = ArrayList<String>()

                            for (token in template.tokens)
                            {
                                var reqId = deviceInfo.getValue(token.source, token.type)

                                // A blank or "null" value still fills its %s with "", which keeps
                                // the argument count equal to the pattern's slots.
                                if (isWhitespaceOnly(reqId) || reqId.equals("null", ignoreCase = true))
                                {
                                    lineEntry.add("")
                                    continue
                                }

                                var rqtCl = ""
                                val tokenColor = token.color

                                // Example: token color "3" with hexColor false is looked up as
                                // getValue("3", "Value"). If that returns "FF0000", the color
                                // becomes "#FF0000"; a blank lookup falls back to "3".
                                if (tokenColor != null && !isWhitespaceOnly(tokenColor))
                                {
                                    rqtCl = tokenColor

                                    if (!token.hexColor)
                                    {
                                        rqtCl = deviceInfo.getValue(rqtCl, "Value")

                                        if (isWhitespaceOnly(rqtCl))
                                        {
                                            rqtCl = tokenColor
                                        }
                                    }

                                    // A "#" is added only when the color text contains none
                                    // anywhere.
                                    if (!isWhitespaceOnly(rqtCl) && !rqtCl.contains("#"))
                                    {
                                        rqtCl = "#" + rqtCl
                                    }
                                }

                                // Non-date tokens are finished here; only Time and DateTime go on
                                // to date formatting.
                                if (!token.type.equals("Time", true) && !token.type.equals("DateTime", true))
                                {
                                    if (!isWhitespaceOnly(rqtCl))
                                        lineEntry.add("<font color='" + rqtCl + "'>" + reqId + "</font>")
                                    else
                                        lineEntry.add(reqId)
                                    continue
                                }

                                val dateFormat = token.format

                                if (dateFormat != null && !isWhitespaceOnly(dateFormat))
                                {
                                    try
                                    {
                                        // The value is parsed as a Long and formatted with the
                                        // token's format; a value that does not parse is kept as
                                        // it is.
                                        reqId = DateUtils2.formatEpoch(token.format, reqId.toLong())
                                    }
                                    catch (e: Exception)
                                    {
                                    }
                                }

                                if (!isWhitespaceOnly(rqtCl))
                                    lineEntry.add("<font color='" + rqtCl + "'>" + reqId + "</font>")
                                else
                                    lineEntry.add(reqId)
                            }

                            // registerFormat wrote the %s slots and added the tokens in the same
                            // order, so lineEntry lines up with the pattern.
                            val lineTxt = String.format(template.pattern + "\n", *lineEntry.toTypedArray())

                            // Lines that are blank after trimming, such as one whose tokens are
                            // all empty, are dropped.
                            if (!isWhitespaceOnly(lineTxt.trim { it <= ' ' })) strBuilder.append(lineTxt)
                        }

                        mapValue.append(strBuilder.toString().trim { it <= ' ' })
                        staticBuilder = mapValue.toString().replace("\n", "<br />")
                    }
                    else
                    {
                        // Plain mode uses the same prefix and line rules, without colors or date
                        // formatting.
                        val strBuilder = StringBuilder()

                        if (Tools.parseType(deviceInfo.groupId) == infusion && info.isAtLeast("11.0.0") && (valueHidden || !valueHidden && entryId == "0"))
                        {
                            strBuilder.append(if (deviceInfo.pumpLabel == null) "P" + deviceInfo.pumpIndex + ": " else "P" + deviceInfo.pumpLabel + ": ")
                        }

                        for (template in valueHolder)
                        {
                            val lineEntry = ArrayList<String>()

                            for (token in template.tokens)
                            {
                                val reqId = deviceInfo.getValue(token.source, token.type)

                                if (!isWhitespaceOnly(reqId) && !reqId.equals("null", ignoreCase = true))
                                {
                                    lineEntry.add(reqId)
                                }
                                else
                                {
                                    lineEntry.add("")
                                }
                            }

                            val lineTxt = String.format(template.pattern + "\n", *lineEntry.toTypedArray())

                            if (!isWhitespaceOnly(lineTxt.trim { it <= ' ' })) strBuilder.append(lineTxt)
                        }

                        mapValue.append(strBuilder.toString().trim { it <= ' ' })
                        staticBuilder = mapValue.toString()
                    }
                }
            }

            return staticBuilder
        }
    }

    return ""
}

companion object
{
    // Returns the shared ItemList.EMPTY for an empty list and a new ItemList otherwise.
    @JvmStatic
    fun fromList(list: List<*>): ItemList
    {
        if (list.isEmpty())
        {
            return ItemList.EMPTY
        }
        return ItemList(list)
    }

    // Replaces every occurrence; a null replacement deletes the target.
    @JvmStatic
    fun replaceOrEmpty(text: String, target: String, replacement: String?): String
    {
        return text.replace(target, replacement ?: "")
    }

    // Fills {1} with the bed label, {2} the age, {3} the sex label, {4} the code text and {5} the
    // ward, removing each placeholder whose data is missing, then turns newlines into <br>.
    // Example: "{1} - {2}\n{4}" with bed label "B3", 42 age years, unit "y" and code "123" gives
    // "B3 - 42 y<br>123". A null patient removes all five placeholders.
    @JvmStatic
    fun formatTemplate(context: Context, template: String, patientData: PatientData?): String
    {
        val result: String

        if (patientData != null)
        {
            val bedName = patientData.bedName
            // The bed label is used only when bedName is non-empty, even though the label itself
            // comes from getBedLabel().
            val withBed: String = if (bedName != null && !bedName.isEmpty())
                replaceOrEmpty(template, "{1}", patientData.getBedLabel())
            else
                template.replace("{1}", "")

            val age = patientData.age
            val withAge: String = if (age != null && !age.isEmpty())
            {
                // Ages of at least one whole year show years plus unit; smaller ages show the
                // stored age text.
                if (patientData.getAgeYears(context) > 0)
                    replaceOrEmpty(withBed, "{2}", patientData.getAgeYears(context).toString() + " " + patientData.getAgeUnit(context))
                else
                    replaceOrEmpty(withBed, "{2}", patientData.age)
            }
            else
            {
                withBed.replace("{2}", "")
            }

            val withCode = replaceOrEmpty(
                if (patientData.hasSex()) replaceOrEmpty(withAge, "{3}", patientData.getSexLabel(context)) else withAge.replace("{3}", ""),
                "{4}",
                patientData.codeText)

            val ward = patientData.admission.ward
            result = if (ward != null && !ward.isEmpty()) replaceOrEmpty(withCode, "{5}", patientData.admission.ward) else withCode.replace("{5}", "")
        }
        else
        {
            result = template.replace("{1}", "").replace("{2}", "").replace("{3}", "").replace("{4}", "").replace("{5}", "")
        }

        return result.replace("\n", "<br>")
    }

    // "connectivity" is Context.CONNECTIVITY_SERVICE and type 0 is
    // ConnectivityManager.TYPE_MOBILE, so only a connected mobile network counts; Wi-Fi or no
    // active network gives false.
    @JvmStatic
    fun isMobileDataConnected(context: Context): Boolean
    {
        val activeNetworkInfo = (context.getSystemService("connectivity") as ConnectivityManager).activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected && activeNetworkInfo.type == 0
    }

    // A pattern counts as valid when SimpleDateFormat accepts it and can parse back, strictly, the
    // current time it formatted. A bad pattern letter throws and gives false; "HH:mm" passes.
    @JvmStatic
    fun isValidDateFormat(pattern: String): Boolean
    {
        var valid = false
        try
        {
            val format: DateFormat = SimpleDateFormat(pattern, Locale.getDefault())
            format.isLenient = false
            if (format.parse(format.format(Date())) != null)
            {
                valid = true
            }
        }
        catch (e: Exception)
        {
        }
        return valid
    }

    // Same rule as java.lang.String#isBlank
    private fun isWhitespaceOnly(text: String): Boolean
    {
        // Walks by code point, so a surrogate pair is tested as one character; an empty string
        // returns true.
        var index = 0
        while (index < text.length)
        {
            val codePoint = text.codePointAt(index)
            if (!Character.isWhitespace(codePoint))
            {
                return false
            }
            index += Character.charCount(codePoint)
        }
        return true
    }
}
}
