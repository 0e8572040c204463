package app.ui.dispatch

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.core.text.HtmlCompat

import app.adapter2.FormulaToken
import app.analytics.AnalyticsCounter
import analytics.AnalyticsUploader
import app.analytics.recorder.EventRecorder
import app.callbacks.ResponseListener
import app.clicks.DispatchingCallback
import app.collections.ItemList
import app.common.ValueBox
import app.content.model.ChoiceItem
import app.entries.EntryBuffer
import app.dataset.DatasetAddFragment
import app.ui.dispatch.DeviceInfo
import app.devices.types.DeviceTypeResolver
import app.dialog.ConfirmCallback
import app.download.DownloadResult
import app.form.GridPage
import identity.ui.BaseIdentityFragment
import identity.ui.DeviceListFragment
import app.identity.FilterSelectionListener
import app.identity.IdentityClickListener
import identity.ui.PatientIdentityFragment
import identity.ui.PatientSearchFragment
import app.identity.IdActivityCallbacks
import app.labels.LabelEntry
import app.labels.LabelTemplate
import app.labels.LabelToken
import app.log.LogUtils
import app.archive.Logger2
import app.media.DownloadRequest
import app.media.DriverInfo
import app.media.ResourceListener
import app.media.ResourceRequest
import app.media.UploadRequest
import app.ui.dispatch.PatientRecord
import app.record.PatientRecordTask
import app.record.state.DownloadState
import app.request.RequestCallback
import resource.ResourceDownloadListener
import resource.ResourceInfo
import settings.AppSettings
import app.signature.FunctionBuilder
import app.signature.FunctionInfo
import app.signature.TypeInfo
import app.collect.ui.CLDevicesFragment
import app.fennelia.ui.DispatchListener
import app.status.StatusCondition
import app.status.StatusEntry
import app.status.StatusTemplate
import systemstatus.StatusPayload
import systemstatus.SystemStatusMessage
import app.log.ResultListener
import app.error.ErrorInfo
import app.table.Cell
import app.table.TableRow
import ui.menu.MenuEntry
import app.list2.ItemCallbacks
import app.ui.rows.MediaRowView
import core.DomainItem
import core.PatientData
import app.util.DateUtils
import app.util.ErrorCallback
import app.ui.util2.LayoutCallback
import app.util.Utils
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

/**
 * One class serves many unrelated callback roles, picked by __kind. What first and second hold
 * depends on that kind, and every method casts them to the types its role expects. A method called
 * on an instance built for another kind fails with a ClassCastException.
 */
class TaskDispatcher : ErrorCallback, ConfirmCallback, IGenericClickListener, ResourceDownloadListener, LayoutCallback, ResultListener, ResourceListener, Callback
{
    val __kind: Int
    var first: Any? = null
    var second: Any? = null

constructor(kind: Int, first: Any?, second: Any?)
{
    this.__kind = kind
    this.first = first
    this.second = second
}
constructor(kind: Int, unused: Boolean)
{
    this.__kind = kind
}
// Arguments come as second then first. Swapping them breaks the casts in the callbacks.
constructor(second: Any?, first: Any?, kind: Int, unused: Boolean)
{
    this.__kind = kind
    this.second = second
    this.first = first
}
// Kind 2 builds the class-id registry, starting at 0. Every other kind gets a device holder with
// an empty parameter list, which addParam, getDevice and the kind-0 toString use.
constructor(kind: Int)
{
    this.__kind = kind
    when (kind)
    {
    2 ->
    {
        this.first = ConcurrentHashMap<String, Int>()
        this.second = AtomicInteger(0)
    }
    else ->
    {
        this.first = DriverInfo(1)
        this.second = ArrayList<DeviceParam>()
    }
    }
}
constructor(function: Function1<*, *>)
{
    this.__kind = 8
    this.first = function
    this.second = ConcurrentHashMap<Any, Any>()
}
constructor(context: Context)
{
    this.__kind = 9
    this.first = HashMap<String, Any>()
    this.second = Version(AppSettings.getInstance(context).serverVersion)
}
constructor(owner: ValueBox, className: String)
{
    this.__kind = 29
    this.second = owner
    this.first = className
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
private fun handleCollectionFailure(call: Call, e: IOException)
{
    val httpClient = this.second as HttpClient
    try
    {
        (this.first as TaskDispatcher).onCollectionResult(null, UMSError(e.message))
    }
    finally
    {
        // The call is removed in finally, so the client stops tracking it even if the result
        // handler throws.
        synchronized(httpClient.pendingCalls)
        {
            httpClient.pendingCalls.remove(call)
        }
    }
}
private fun handleCollectionResponse(call: Call, response: Response)
{
    val httpClient = this.second as HttpClient
    try
    {
        // The body is parsed whether or not the call succeeded, so error reports still carry the
        // parsed Result.
        val adapter = httpClient.moshi.adapter<Result>(Result::class.java, Util.NO_ANNOTATIONS, null)
        val source = response.body!!.source()
        val array = adapter.fromJson(JsonReader.of(source))

        if (response.isSuccessful)
        {
            (this.first as TaskDispatcher).onCollectionResult(array, null)
        }
        else
        {
            (this.first as TaskDispatcher).onCollectionResult(array, UMSError(response.message))
        }
    }
    finally
    {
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
fun onCollectionResult(item: Any?, e: UMSError?)
{
    val response = item as Result?
    val collection = this.first as Collection
    val uploader = this.second as AnalyticsUploader

    if (e != null)
    {
        val tracker = uploader.tag
        val trackerQueue = uploader.pendingCollections

        Logger2.error(tracker, e.description)

        try
        {
            // Failed uploads are queued for a later retry. If queueing itself fails, the whole
            // queue is cleared.
            trackerQueue.add(collection)
            return
        }
        catch (ex: Exception)
        {
            Logger2.error(uploader.tag, "Cannot persist collection: " + ex.message)

            try
            {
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

    // A response with no error and status 200, or a null response with no error, needs no action.
    if (response != null && response.status != 200)
    {
        try
        {
            val tracker = uploader.tag
            val message = response.message
            val client = uploader.client
            val type = collection.javaClass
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
fun setNextValue(position: Int, defaultValue: String)
{
    val row = this.first as TableRow?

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
                idx++
                dir = row.cellAt(idx)
            }
            // This skips empty slots forward, and stops at the last index even if no cell is found
            // there.
            while (idx < row.lastIndex() && dir == null)

            if (dir != null)
            {
                try
                {
                    val decimals_ = Math.pow(10.0, decimals / 1.0)
                    // aux is one step at the row's precision, e.g. 0.01 when decimals is 2.
                    val aux = 1 / decimals_

                    // The next cell's minimum becomes this value plus one step. With decimals 0,
                    // "5" gives "6". With decimals 2, "3.25" gives 3.26.
                    if (decimals == 0)
                        dir.minValue = ((Integer.parseInt(defaultValue) + aux) / decimals_).toInt().toString()
                    else
                        dir.minValue = (Math.round((Utils.parseDouble(defaultValue) + aux) * decimals_) / decimals_).toString()

                    val ft = this.second as FormulaToken?
                    ft?.onMinChanged(idx, dir.minValue)
                }
                catch (e: Exception)
                {
                }
            }

            // This is outside the try, so the cell's maximum is set even when the value does not
            // parse and the neighbour is left unchanged.
            cell.maxValue = defaultValue
        }
    }
}
fun setPreviousValue(position: Int, defaultValue: String)
{
    val row = this.first as TableRow?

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
            while (idx > row.firstIndex() && dir == null)

            if (dir != null)
            {
                try
                {
                    val decimals_ = Math.pow(10.0, decimals / 1.0)
                    val aux = 1 / decimals_

                    // The previous cell's maximum becomes this value minus one step. With decimals
                    // 0, "5" gives "4". With decimals 1, "2.5" gives 2.4.
                    if (decimals == 0)
                        dir.maxValue = (Integer.parseInt(defaultValue) - aux).toInt().toString()
                    else
                        dir.maxValue = (Math.round((Utils.parseDouble(defaultValue) - aux) * decimals_) / decimals_).toString()

                    val ft = this.second as FormulaToken?
                    ft?.onMaxChanged(idx, dir.maxValue)
                }
                catch (e: Exception)
                {
                }
            }

            // This is set even when the value does not parse.
            cell.minValue = defaultValue
        }
    }
}
override fun onConfirm()
{
    when (this.__kind)
    {
    5 ->
    {
        ((this.second as DispatchingCallback).target as GridPage).select((this.first as MenuEntry).payload)
    }
    6 ->
    {
        ((this.second as DispatchListener).target as MediaRowView).onMenuSelected((this.first as MenuEntry).payload)
    }
    10 ->
    {
        val cLDevicesFragment = this.first as CLDevicesFragment

        val interop = cLDevicesFragment.host.scmModule

        if (interop != null)
        {
            val concat = cLDevicesFragment.device.getId()

            LogUtils.logConcat("sendConfirmDisconnections objDevice=", concat, "SCMModule")

            // The disconnect message names the device and the alarms given to this instance. The
            // alarm list is cleared only after the send.
            val map = interop.connection.service as DGMService
            val alarms = this.second as ArrayList<String>
            val message = MessageBuilder(1)

            message.deviceId = concat
            message.alarms = alarms
            map.sendMessage(message.build())

            cLDevicesFragment.alarmAdapter.clear()
            cLDevicesFragment.alarmAdapter.notifyDataSetChanged()
        }
        else
        {
            Logger2.warn("i", "onAlarmRemovedClicked: WARN: SCM Module is null!")
        }
    }
    15 ->
    {
        val fragment = this.second as PatientIdentityFragment
        val map = fragment.idActivity.identityModule.connection.service as DGMService

        // The three %s in the header are filled by the String.format below with the source module,
        // the destination module and the command.
        val stringBuilder2 = StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body>")

        // A null id is sent as an empty CDATA id.
        val locallId = this.first as String?

        map.sendMessage(String.format(
            stringBuilder2.append("<ID><![CDATA[" + (locallId ?: "") + "]]></ID>").append("</Body></MobileMessage>").toString(),
            "IDENTITY",
            "IdentityManager",
            "DeletePatientPicture_RQ"
        ))

        // After the delete request, the photo view shows the resource placeholder and the stored
        // path and name are cleared.
        fragment.photoView.setImageResource(2131231263)
        fragment.photoView.scaleType = ImageView.ScaleType.FIT_CENTER
        fragment.photoPath = ""
        fragment.photoName = ""
    }
    16 ->
    {
        val iDActivity = ((this.second as ValueBox).value as PatientSearchFragment).idActivity
        iDActivity?.selectDomain(this.first as DomainItem?)
    }
    else ->
    {
        val iDActivity = (this.first as DeviceListFragment).idActivity

        if (iDActivity != null)
        {
            // The disassociation confirm is recorded as a list-origin analytics event.
            iDActivity.confirmDisassociation(false, this.second as DeviceLink?)
            val type = IdActivityCallbacks.DEVICE_DISASSOCIATION_REQ
            EventRecorder.record(AnalyticsCounter(type).addTag(Tag.ORIGIN, "LIST"))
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
override fun onResult(downloadResult: DownloadResult?)
{
    (this.first as ResourceDownloadListener).onDownloadResult(this.second as ResourceInfo?, downloadResult)
}
override fun onLayoutReady()
{
    val iDActivity = this.second as BaseIdentityFragment

    // The fragment has no view yet, so there is nothing to bind.
    if (iDActivity.view == null)
    {
        Logger2.warn("d", "onLayoutReady: WARN: no view")
        return
    }

    val clickable = IdentityClickListener(this, 0)
    val viewLocal = this.first as View

    // The status view must be present, because the cast fails on null. The add and remove buttons
    // are optional.
    iDActivity.statusView = viewLocal.findViewById<View>(2131297661) as TextView
    iDActivity.statusView.isFocusable = false
    iDActivity.statusView.setOnClickListener(clickable)

    val addDevice = viewLocal.findViewById<View>(2131296494)
    if (addDevice != null)
    {
        addDevice.setOnClickListener(IdentityClickListener(this, 1))
    }

    val removeDevice = viewLocal.findViewById<View>(2131297205)
    if (removeDevice != null)
    {
        removeDevice.setOnClickListener(IdentityClickListener(this, 2))
    }

    val view = iDActivity.view

    if (view != null)
    {
        val listItems = ArrayList<String>()

        iDActivity.deviceSpinner = view.findViewById<View>(2131297804) as Spinner

        ViewUtils.checkNotNull(iDActivity.deviceSpinner)

        val tempLabels = iDActivity.resources.getStringArray(2130903042)

        // Position 0 is an extra entry put before the array items, so array item n sits at spinner
        // position n + 1.
        listItems.add(0, iDActivity.resources.getString(2131952665))
        listItems.addAll(Arrays.asList(*tempLabels))

        val adapter = ArrayAdapter<String>(iDActivity.hostActivity, 2131493187, listItems)
        adapter.setDropDownViewResource(2131493186)
        iDActivity.deviceSpinner.adapter = adapter
        iDActivity.deviceSpinner.onItemSelectedListener = FilterSelectionListener(iDActivity, 0)
    }

    iDActivity.updateExtraFields(iDActivity.extraFieldsShown)
}
override fun deliver(statusData: EntryBuffer?, result: ErrorInfo?)
{
    val payload = this.first as StatusPayload
    val source = payload.source
    val destination = payload.destination
    val module = this.second as SystemStatusModule

    Logger2.info("SystemStatusModule", "sendSystemStatusDataWithDestination")

    val message = SystemStatusMessage()
    message.data = null
    message.source = source
    message.destination = destination

    // With null data nothing is sent, although the message is built either way.
    if (statusData != null)
    {
        message.data = statusData
        (module.connection.service as DGMService).sendMessage(message.build())
    }
}
override fun onResourceTimeout(request: DownloadRequest)
{
    Logger2.error("c", "onResourceTimeout:: cannot download resource thumbnail " + request)
}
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
        RequestExecutor.dispatchFailure(this.second as RequestExecutor, call, e, this.first as RequestCallback)
    }
    26 ->
    {
        RequestExecutor.dispatchFailure(this.second as RequestExecutor, call, e, this.first as RequestCallback)
    }
    27 ->
    {
        RequestExecutor.dispatchRawFailure(this.second as RequestExecutor, call, e, this.first as Utils)
    }
    else ->
    {
        val executor = this.second as RequestExecutor
        val listener = this.first as ResponseListener

        try
        {
            // -999 marks a transport failure that has no HTTP status.
            listener.onResult(null, CodedError(e.message, -999, ""))
        }
        finally
        {
            synchronized(executor.pendingCalls)
            {
                executor.pendingCalls.remove(call)
            }
        }
    }
    }
}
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
        RequestExecutor.dispatchResponse(this.second as RequestExecutor, call, response, this.first as RequestCallback)
    }
    26 ->
    {
        RequestExecutor.dispatchResponse(this.second as RequestExecutor, call, response, this.first as RequestCallback)
    }
    27 ->
    {
        RequestExecutor.dispatchRawResponse(this.second as RequestExecutor, call, response, this.first as Utils)
    }
    else ->
    {
        val executor = this.second as RequestExecutor
        val listener = this.first as ResponseListener

        try
        {
            // Errors while reading the body are reported to the listener as -999, so the listener
            // is always called once.
            try
            {
                if (response.isSuccessful)
                {
                    listener.onResult(response.body!!.source().readByteArray(), null)
                }
                else
                {
                    // The error body is read in full as text and passed along with the HTTP code.
                    val body = response.body!!.string()
                    listener.onResult(null, CodedError(response.message, response.code, body))
                }
            }
            catch (e: Exception)
            {
                listener.onResult(null, CodedError(e.message, -999, ""))
            }
        }
        finally
        {
            synchronized(executor.pendingCalls)
            {
                executor.pendingCalls.remove(call)
            }
        }
    }
    }
}
override fun onClick(item: Any?)
{
    val i = item as ChoiceItem?

    Logger2.info("q", "onClick: " + i)

    val ic = this.second as ItemCallbacks

    if (!ic.isOpen)
    {
        ic.setOpen(true)
    }

    ic.dismiss()

    // The item is marked selected before the listener is told, so the listener sees the new state.
    i?.setSelected(true)

    val selectionListener = ic.selectionListener
    selectionListener?.onItemSelected(i)

    (this.first as DatasetAddFragment).refreshSelection()
}
fun registerFormat(position: String, category: String, format: String, s: String)
{
    val m = this.first as HashMap<String, ArrayList<LabelEntry>?>

    if (m.get(position) == null)
    {
        m.put(position, ArrayList<LabelEntry>())
    }

    // Same splitting rules as String.split: trailing empty parts are dropped
    val parts = Pattern.compile("\\|").split(format)

    val dvcLbl = LabelEntry(category, s)

    val templates = ArrayList<LabelTemplate>()

    for (part in parts)
    {
        val matcher = Pattern.compile("\\{(.*?)\\}").matcher(part)

        var formatString = part

        val labelTemplate = LabelTemplate()

        while (matcher.find())
        {
            val token = LabelToken()

            token.hexColor = false

            val group = matcher.group(1)

            // A blank placeholder such as "{ }" gets no token and stays in the pattern as literal
            // text.
            if (group != null && !isWhitespaceOnly(group))
            {
                var skipToken = false

                val groupParts = group.split(".", limit = 2)

                // A placeholder with no dot still becomes %s, with a token that has no source or
                // type set.
                if (groupParts.size == 2)
                {
                    token.source = groupParts[0]

                    val metadata = groupParts[1]

                    val matcher1 = Pattern.compile("^([A-Za-z]+)(?:\\(([^)]+)\\))?").matcher(metadata)

                    if (matcher1.find())
                    {
                        val type = matcher1.group(1)
                        val rawType = matcher1.group(2)

                        if (type == null)
                        {
                            skipToken = true
                        }
                        else
                        {
                            token.type = type

                            if (rawType != null)
                            {
                                // This matches when the args use the keyed form, that is, contain
                                // "c:" or "f:" after a word boundary. Otherwise the args are read
                                // as one positional value below.
                                val regex = "^(?:(?=.*\\bc:\\s*)(?=.*\\bf:\\s*)|(?=.*\\bc:\\s*)(?!.*\\bf:\\s*)|(?=.*\\bf:\\s*)(?!.*\\bc:\\s*)).*$"

                                if (Pattern.compile(regex).matcher(rawType).find())
                                {
                                    if (rawType.contains("f:"))
                                    {
                                        val formatMatcher = Pattern.compile("f:\\s*([^,]+?)\\s*(?:,|$)").matcher(rawType)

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
                                            token.hexColor = Pattern.compile("^#(?:[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})$").matcher(color).matches()
                                        }
                                    }
                                }
                                else
                                {
                                    // A positional argument is a date format only for Time and
                                    // DateTime tokens.
                                    if ((type.equals("Time", true) || type.equals("DateTime", true)) && isValidDateFormat(rawType))
                                    {
                                        token.format = rawType
                                    }

                                    if (Pattern.compile("^#(?:[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})$").matcher(rawType).matches())
                                    {
                                        token.color = rawType
                                        token.hexColor = true
                                    }

                                    // An all-digit argument is a key, not a color.
                                    // buildDisplayText looks it up with getValue(key, "Value"),
                                    // because hexColor stays false.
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
                    // This replaces every copy of the same placeholder at once. The matcher still
                    // runs over the original part, so each copy adds its own token and the count
                    // of %s stays equal to the count of tokens.
                    formatString = formatString.replace("{" + group + "}", "%s")

                    labelTemplate.tokens.add(token)
                }
            }
        }

        labelTemplate.pattern = formatString
        templates.add(labelTemplate)
    }

    dvcLbl.templates.addAll(templates)
    m[position]!!.add(dvcLbl)
}
fun addParam(param: DeviceParam)
{
    (this.second as ArrayList<DeviceParam>).add(param)
}
fun bindPatientView(context: Context, patientData: PatientData?, name: TextView?, address: TextView?, comment: TextView?)
{
    if (patientData != null)
    {
        val decoder = this.first as HashMap<String, String?>
        // A non-empty "adapter" entry switches to template mode, filled in by formatTemplate.
        // Otherwise the fixed layout below is built.
        val useTemplate = !(!decoder.containsKey("adapter") || (decoder.get("adapter") as String).isEmpty())

        var auxAddress = ""

        if (!useTemplate)
        {
            name!!.text = formatPatientFullName(patientData)

            if (patientData.hasGender())
            {
                if (patientData.isMale())
                {
                    auxAddress = String.format(context.getString(2131952499), context.getString(2131952504))
                }
                else if (patientData.isFemale())
                {
                    auxAddress = String.format(context.getString(2131952499), context.getString(2131952502))
                }
                else if (patientData.isOther())
                {
                    auxAddress = String.format(context.getString(2131952499), context.getString(2131952503))
                }
                else
                {
                    auxAddress = String.format(context.getString(2131952499), patientData.genderText)
                }
            }

            patientData.age = patientData.formatAge(context)

            if (!patientData.age.isEmpty())
            {
                if (auxAddress.isNotEmpty())
                {
                    auxAddress = auxAddress + "<b>,</b> "
                }

                // An age of two words is shown with the number in bold, e.g. "42 years" becomes
                // "<b>42</b> years". Other shapes go through the plain format string.
                val parts = Pattern.compile(" ").split(patientData.age)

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

            // With no comment view, the patient code is appended to the address line.
            if (comment == null)
            {
                address!!.text = HtmlCompat.fromHtml(auxAddress + " " + String.format(context.getString(2131952498), context.getString(2131952543), patientData.patientCode), HtmlCompat.FROM_HTML_MODE_LEGACY)
                return
            }

            address!!.text = HtmlCompat.fromHtml(auxAddress, HtmlCompat.FROM_HTML_MODE_LEGACY)
            comment.text = HtmlCompat.fromHtml(String.format(context.getString(2131952498), context.getString(2131952543), patientData.patientCode), HtmlCompat.FROM_HTML_MODE_LEGACY)
            return
        }

        if (name != null)
        {
            name.visibility = View.VISIBLE
            name.text = formatPatientFullName(patientData)
        }

        if (address != null)
        {
            address.visibility = View.VISIBLE
            address.text = HtmlCompat.fromHtml(formatTemplate(context, (this.first as HashMap<String, String?>).get("adapter") as String, patientData), HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        if (comment != null)
        {
            comment.visibility = View.VISIBLE
            comment.text = ""

            // In template mode the comment row is hidden when the address takes more than one
            // line.
            if (address != null && address.lineCount > 1)
            {
                comment.visibility = View.GONE
            }
        }
    }
}
fun buildStatusText(device: DriverInfo, param: DeviceParam): String
{
    val deviceKey = device.driverId
    val deviceTemplates = this.first as HashMap<*, *>

    val asd = deviceTemplates.get(deviceKey) as StatusTemplate?

    var statusText = ""

    if (asd != null)
    {
        // Only the entry keyed "1" is used. Its lines list is cleared on every call, so each call
        // builds the text from scratch.
        val currentDeviceCtx = asd.entries.get("1") as StatusEntry?

        if (currentDeviceCtx != null)
        {
            val filter = currentDeviceCtx.lines
            filter.clear()

            var i = 0
            var conditionIndex = 0

            while (true)
            {
                val conditions = currentDeviceCtx.conditions

                if (conditionIndex >= conditions.size)
                {
                    break
                }

                val format = conditions.get(conditionIndex) as StatusCondition

                val unit = param.unit
                // A condition adds "OK" only when its parameter name matches without regard to
                // case and the parameter has both a value and a unit.
                val pattern1 = if (param.name.equals(format.paramName, ignoreCase = true) && !param.value.isEmpty() && unit != null && !unit.isEmpty()) "OK" else ""

                if (!pattern1.isEmpty())
                {
                    filter.add(pattern1)
                }

                conditionIndex++
            }

            // Lines are joined with the platform line separator, with none after the last line. No
            // matching condition gives "".
            while (i < filter.size)
            {
                statusText = statusText + (filter.get(i) as String)
                i++

                if (i < filter.size)
                {
                    statusText = statusText + System.getProperty("line.separator")
                }
            }

            return statusText
        }
    }

    return statusText
}
override fun onUpdate()
{
    Logger2.info("a", "onUpdate")

    val module = this.first as ResourceModule
    val request = this.second as ResourceRequest?

    Logger2.info("ResourceModule", "onResourceStatusUpdate")

    if (request is DownloadRequest)
    {
        synchronized(module)
        {
            Logger2.info("ResourceModule", "updateDownload: request=" + request)

            // Only the request at the head of the queue is timed. Updates for requests further
            // back are ignored.
            val indexOf = module.downloadQueue.indexOf(request)

            if (indexOf == 0)
            {
                val elapsed = System.currentTimeMillis() - request.startTime
                val timer = module.downloadTimer

                if (elapsed > timer.timeoutMs)
                {
                    module.downloadQueue.removeAt(indexOf)
                    request.listener.onResourceTimeout(request)

                    if (module.downloadQueue.size > 0)
                    {
                        val next = module.downloadQueue.get(0) as DownloadRequest

                        // A startTime of 0 means the request has not started yet, so the next
                        // request is started only once.
                        if (next.startTime == 0L)
                        {
                            module.startDownload(next)
                        }
                    }
                }
                else
                {
                    // The head has not timed out yet, so it is checked again on the next tick.
                    timer.schedule(request, module)
                }
            }
        }
        return
    }

    if (request is UploadRequest)
    {
        module.onUploadUpdate(request)
    }
}
fun formatPatientFullName(patientData: PatientData?): String
{
    val empty = ""

    if (patientData == null)
    {
        Logger2.debug("a", "formatPatientFullName::ERR: PatientData is null")
        return ""
    }

    // The structure uses {0} for the first name, {1} for the last name and {2} for the middle
    // name, e.g. "{1}, {0}" gives "LAST, FIRST". A null or empty structure falls back to
    // getFullName().
    val fullNameStructure = this.second as String?

    if (fullNameStructure != null && fullNameStructure.length != 0)
    {
        var fullName = this.second as String

        val lastName = patientData.lastName
        fullName = replaceOrEmpty(fullName, "{1}", if (lastName != null && !lastName.isEmpty()) patientData.lastName else "")

        val firstName = patientData.firstName
        fullName = replaceOrEmpty(fullName, "{0}", if (firstName != null && !firstName.isEmpty()) patientData.firstName else "")

        val middleName = patientData.middleName
        return replaceOrEmpty(fullName, "{2}", if (middleName != null && !middleName.isEmpty()) patientData.middleName else empty)
    }

    return patientData.getFullName()
}
override fun onDownloadResult(resourceInfo: ResourceInfo?, downloadResult: DownloadResult?)
{
    (this.first as DownloadState).loading.set(false)

    val patientRecord_ = this.second as PatientRecord

    // A non-null result is logged as an error and runs task 0. A null result runs task 1. Neither
    // runs once the record is detached or has no host activity.
    if (downloadResult != null)
    {
        Logger2.error("i", downloadResult.describe())

        if (patientRecord_.hostActivity != null && !patientRecord_.isDetached)
        {
            patientRecord_.hostActivity.runOnUiThread(PatientRecordTask(this, 0))
            return
        }
    }
    else if (patientRecord_.hostActivity != null && !patientRecord_.isDetached)
    {
        patientRecord_.hostActivity.runOnUiThread(PatientRecordTask(this, 1))
    }
}
fun registerFunction(name: String, lambda: (FunctionBuilder) -> Unit)
{
    val authoritySchema = (this.second as ValueBox).value as MutableMap<String, FunctionInfo>

    val builder = FunctionBuilder(this, name)

    lambda(builder)

    val parameters = builder.parameters as ArrayList<Pair<*, *>>

    val args = ArrayList<String>(parameters.size)
    for (pair in parameters)
    {
        args.add(pair.first as String)
    }

    // A one-letter type name is kept as a primitive descriptor, so parameters ["I",
    // "java/lang/String"] with return "V" give "name(ILjava/lang/String;)V".
    val ret = builder.returnType.first as String
    val functionName = builder.name

    // Object types are written as L<internal name>; in the descriptor
    val descriptor = StringBuilder().append(functionName).append('(')
        .append(args.joinToString("") { if (it.length > 1) "L$it;" else it })
        .append(')').append(if (ret.length > 1) "L$ret;" else ret).toString()

    val internalName = this.first as String
    // The key is the owner's internal name, a dot and the descriptor. A second registration with
    // the same key replaces the first.
    val signature = internalName + "." + descriptor

    val returnInfo = builder.returnType.second as TypeInfo?

    val parameterInfos = ArrayList<TypeInfo?>(parameters.size)
    for (pair in parameters)
    {
        parameterInfos.add(pair.second as TypeInfo?)
    }

    authoritySchema[signature] = FunctionInfo(returnInfo, parameterInfos)
}
fun getDevice(): DriverInfo
{
    return (this.first as DriverInfo)
}
fun getClassId(kClass: KClass<*>): Int
{
    val map = this.first as ConcurrentHashMap<String, Int>

    // Classes without a qualified name, such as local or anonymous classes, throw here.
    val key = kClass.qualifiedName!!

    // Ids come from the counter that the kind-2 constructor starts at 0, so the first class asked
    // for gets 0, the next gets 1, and so on.
    val nextId: (String) -> Int = { (this.second as AtomicInteger).getAndIncrement() }

    val existing = map.get(key)

    // The unlocked read is the fast path for classes already registered. The second lookup inside
    // the lock stops two threads that both missed from taking two different ids for the same
    // class.
    if (existing == null)
    {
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
override fun toString(): String
{
    when (this.__kind)
    {
        // Only kind 0 holds a device and a parameter list to print.
        0 ->
        {
            val simpleName = TaskDispatcher::class.java.simpleName
            val params = this.second as ArrayList<*>
            return String.format("%s: {device: %s, params: [%s]}", simpleName, this.first as DriverInfo?, params)
        }
        else ->
        {
            return super.toString()
        }
    }
}
fun buildDisplayText(deviceInfo: DeviceInfo?, measureId: String, assignWatcher: Boolean, valueHidden: Boolean): String
{
    if (deviceInfo != null)
    {
        val holderList = (this.first as HashMap<String, ArrayList<LabelEntry>?>).get(deviceInfo.groupId)

        val mapValue = StringBuilder()

        if (holderList != null)
        {
            var staticBuilder = ""

            for (entry in holderList)
            {
                // Entries are matched by id without regard to case. If several entries match,
                // their text is appended to the same buffer.
                if (entry.id.equals(measureId, ignoreCase = true))
                {
                    val infusion = DeviceType.INFUSION
                    val valueHolder = entry.templates
                    val info = this.second as Version
                    val ix = entry.id

                    if (assignWatcher)
                    {
                        val strBuilder = StringBuilder()

                        // This reduces to valueHidden || ix == "0". When values are shown, only
                        // entry "0" gets the pump prefix.
                        if (DeviceTypeResolver.resolve(deviceInfo.groupId) == infusion && info.isAtLeast("11.0.0") && (valueHidden || !valueHidden && ix == "0"))
                        {
                            strBuilder.append(if (deviceInfo.pumpLabel == null) "P" + deviceInfo.pumpIndex else "P" + deviceInfo.pumpLabel + ": ")
                        }

                        for (template in valueHolder)
                        {
                            val lineEntry = ArrayList<String>()

                            for (token in template.tokens)
                            {
                                var reqId = deviceInfo.getValue(token.source, token.type)

                                if (isWhitespaceOnly(reqId) || reqId.equals("null", ignoreCase = true))
                                {
                                    lineEntry.add("")
                                    continue
                                }

                                var rqtCl = ""
                                val tokenColor = token.color

                                if (tokenColor != null && !isWhitespaceOnly(tokenColor))
                                {
                                    rqtCl = tokenColor

                                    // A non-hex color is a value key. Its current device value is
                                    // used as the color, and the raw key is used if that value is
                                    // blank.
                                    if (!token.hexColor)
                                    {
                                        rqtCl = deviceInfo.getValue(rqtCl, "Value")

                                        if (isWhitespaceOnly(rqtCl))
                                        {
                                            rqtCl = token.color
                                        }
                                    }

                                    // A bare value gets a "#" prefix so it works as an HTML font
                                    // color, e.g. "FF0000" becomes "#FF0000".
                                    if (!isWhitespaceOnly(rqtCl) && !rqtCl.contains("#"))
                                    {
                                        rqtCl = "#" + rqtCl
                                    }
                                }

                                // Only Time and DateTime tokens go on to date formatting. Every
                                // other token is added here, wrapped in a font tag when it has a
                                // color.
                                if (!token.type.equals("Time", true) && !token.type.equals("DateTime", true))
                                {
                                    if (!isWhitespaceOnly(rqtCl))
                                        lineEntry.add("<font color='" + rqtCl + "'>" + reqId + "</font>")
                                    else
                                        lineEntry.add(reqId)
                                    continue
                                }

                                val dateFormat = token.format

                                // The raw value is read as a Long. If parsing or formatting fails,
                                // the raw value is shown unchanged.
                                if (dateFormat != null && !isWhitespaceOnly(dateFormat))
                                {
                                    try
                                    {
                                        reqId = DateUtils.format(token.format, reqId.toLong())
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

                            // Each template adds one line. A value that is missing or reads "null"
                            // fills its %s with an empty string, and a line that is blank after
                            // formatting is dropped.
                            val lineTxt = String.format(template.pattern + "\n", *lineEntry.toTypedArray())

                            if (!isWhitespaceOnly(lineTxt.trim { it <= ' ' })) strBuilder.append(lineTxt)
                        }

                        mapValue.append(strBuilder.toString().trim { it <= ' ' })
                        // Only the colored variant turns newlines into HTML breaks, because its
                        // output carries font markup.
                        staticBuilder = mapValue.toString().replace("\n", "<br />")
                    }
                    else
                    {
                        val strBuilder = StringBuilder()

                        if (DeviceTypeResolver.resolve(deviceInfo.groupId) == infusion && info.isAtLeast("11.0.0") && (valueHidden || !valueHidden && ix == "0"))
                        {
                            strBuilder.append(if (deviceInfo.pumpLabel == null) "P" + deviceInfo.pumpIndex else "P" + deviceInfo.pumpLabel + ": ")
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
    @JvmStatic
    fun fromList(list: List<*>): ItemList
    {
        // Every empty list maps to the one shared EMPTY instance.
        if (list.isEmpty())
        {
            return ItemList.EMPTY
        }
        return ItemList(list)
    }

    @JvmStatic
    fun replaceOrEmpty(s: String, target: String, replacement: String?): String
    {
        return s.replace(target, replacement ?: "")
    }

    @JvmStatic
    fun formatTemplate(context: Context, template: String, patientData: PatientData?): String
    {
        // Placeholders are {1} bed label, {2} age, {3} gender label, {4} patient code and {5}
        // ward. A missing field clears its placeholder.
        val result: String

        if (patientData != null)
        {
            val bedName = patientData.bedName
            val withBed: String = if (bedName != null && !bedName.isEmpty())
                replaceOrEmpty(template, "{1}", patientData.getBedLabel())
            else
                template.replace("{1}", "")

            val age = patientData.age
            val withAge: String = if (age != null && !age.isEmpty())
            {
                // A positive numeric age is shown as value and unit, e.g. "42 years". Otherwise
                // the stored age text is used.
                if (patientData.getAgeValue(context) > 0)
                    replaceOrEmpty(withBed, "{2}", patientData.getAgeValue(context).toString() + " " + patientData.getAgeUnit(context))
                else
                    replaceOrEmpty(withBed, "{2}", patientData.age)
            }
            else
            {
                withBed.replace("{2}", "")
            }

            val withCode = replaceOrEmpty(
                if (patientData.hasGender()) replaceOrEmpty(withAge, "{3}", patientData.getGenderLabel(context)) else withAge.replace("{3}", ""),
                "{4}",
                patientData.patientCode)

            val ward = patientData.admission.ward
            result = if (ward != null && !ward.isEmpty()) replaceOrEmpty(withCode, "{5}", patientData.admission.ward) else withCode.replace("{5}", "")
        }
        else
        {
            result = template.replace("{1}", "").replace("{2}", "").replace("{3}", "").replace("{4}", "").replace("{5}", "")
        }

        // Newlines become <br> because the result is rendered with HtmlCompat.
        return result.replace("\n", "<br>")
    }

    @JvmStatic
    fun isMobileDataConnected(context: Context): Boolean
    {
        val activeNetworkInfo = (context.getSystemService("connectivity") as ConnectivityManager).activeNetworkInfo
        // Type 0 is ConnectivityManager.TYPE_MOBILE, so Wi-Fi or Ethernet connections give false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected && activeNetworkInfo.type == 0
    }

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
