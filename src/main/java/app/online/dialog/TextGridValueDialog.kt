/*
 * Shows the details of one selected grid value in a dialog: label, alarm state, local date and
 * time, value, flag and note. onCreate fills these from item, and it posts a request for the
 * unformatted value when the parameter has decimals configured. For validated parameters in grid
 * widgets, it also wires the history buttons to TextGridDialogClickListener. That listener reads
 * the public lateinit views and dateText set here, so those assignments must stay in onCreate
 * before any history click can happen. setupValidationHistoryList binds a list of PatientRecord to
 * the history RecyclerView and needs the content view to be set already.
 */
package app.online.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import adapter.ItemListAdapter
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.callbacks.ObjectCallback
import app.collections.ViewUtils
import app.diary.model.ParameterAPISourceValidationType
import app.diary.model.PatientRecord
import app.diary.model.WidgetParameterConfig
import app.diary.model.WidgetPatientData
import app.diary.model.WidgetType
import app.motion.MotionUtils
import app.online.pages.ApiResponseListener
import app.ui.grid.GridSelection
import app.ui.util2.DateUtils2
import app.vitals.datasets.CallbackDispatcher
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.online.OLActivity
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.KeyForDataDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.UnformattedValueDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.ValidationHistoryDataItemDTO
import com.dorsaza.commonlib.exception.CodedError
import core.DomainItemContainer
import ui.setHtmlText
import ui.toDisplayText
import java.util.Date

/**
 * All four values are read in onCreate and by TextGridDialogClickListener. patient must return a
 * non-null id whenever a server request is made.
 */
class TextGridValueDialog(
    val activity: FragmentActivity,
    val item: GridSelection,
    val widget: WidgetPatientData,
    val patient: DomainItemContainer
) : Dialog(activity) {
    val logTag = TextGridValueDialog::class.java.simpleName

    /**
     * Assigned only in onCreate. TextGridDialogClickListener toggles them, so touching them
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var validationHistoryContainer: View
    lateinit var validationBackContainer: View
    lateinit var loadingPanel: View
    lateinit var bkgIcon: View

    private lateinit var validationHistoryRecyclerView: RecyclerView
    private lateinit var validationHistoryAdapter: ItemListAdapter
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Filled in onCreate with the local date string. The history subtitle reuses it, so it stays
     * empty until onCreate has run.
     */
    var dateText: String = ""

    init {
        // The dialog can be closed with the back key as well as with the close button.
        setCancelable(true)
        setOwnerActivity(activity)
        SavedStateHelpers.logInfo("constructor: item=%s, widget=%s", 2, logTag, arrayOf<Any?>(item, widget))
    }

    /**
     * Uses findViewById on the dialog, so it must run after setContentView in onCreate. Each call
     * replaces the adapter and layout manager with new ones built for list.
     */
    fun setupValidationHistoryList(list: ArrayList<PatientRecord>) {
        validationHistoryRecyclerView = findViewById<RecyclerView>(R.id.validationHistoryRecyclerView)
        validationHistoryAdapter = ItemListAdapter(list)
        CallbackDispatcher(13, this)
        // inizializzo il view manager
        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        validationHistoryRecyclerView.layoutManager = layoutManager
        ViewUtils.decorate(validationHistoryRecyclerView)
        validationHistoryRecyclerView.setHasFixedSize(false)
        validationHistoryRecyclerView.adapter = validationHistoryAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_value_details)
        try {
            this.window?.let {
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // imposto il click listener del bottone "chiudi"
        findViewById<View>(R.id.btn_close_value_details).setOnClickListener(TextGridDialogClickListener(
            this,
            TextGridDialogClickListener.DISMISS
        ))

        // inject relevant informatons into view
        val datePattern = String.format("%s %s",
                DateUtils2.getLocalDatePattern(context), DateUtils2.getLocalTimePattern(context))
        val source = item
        val tzOffset = MotionUtils.getTimeZoneOffset(source.timestamp)

        // titolo della tabella
        findViewById<TextView>(R.id.listHint)?.apply {
            text = item.label.label
        }

        // tipo di evento
        val typeText = context.getString(
                if (source.timedValue.isAlarm) R.string.alarm_value else R.string.normal_value)
        findViewById<TextView>(R.id.evType)?.apply {
            this.text = typeText.toDisplayText()
        }

        // data e ora in formato locale
        val timestamp = source.timestamp
        // The offset is added to the epoch milliseconds and the sum is formatted as UTC, which
        // yields local wall time. For example, 12:00 UTC with an offset of 3600000 ms is shown as
        // 13:00. The patterns follow the device's local date and time formats.
        dateText = String.format("%s", DateUtils2.formatUtc(Date(timestamp + tzOffset), datePattern))
        findViewById<TextView>(R.id.evDate)?.apply {
            text = dateText
        }

        // etichetta e valore
        findViewById<TextView>(R.id.labelAndValue).apply {
            val valueText = source.timedValue.value
            // Builds "[hint] <b>value</b>"; for example, hint kg and value 70 give [kg] followed
            // by 70 in bold through setHtmlText.
            val labelAndValue = String.format(
                    "[%s] <b>%s</b>", source.label.hint, valueText)
            setHtmlText(labelAndValue)

        }

        // critico
        val criticalText = context.getString(
                if (source.timedValue.isVerified) R.string.alarm_value else R.string.normal_value)
        // The flag text is picked by timedValue.isVerified from the same two strings used for the
        // event type.
        findViewById<TextView>(R.id.isCritical)?.apply {
            this.text = criticalText.toDisplayText()
        }

        // nota sull'evento
        findViewById<TextView>(R.id.evNote)?.apply {
            text = source.timedValue.note
        }

        // preparazione della richiesta del valore non formattato
        val sourceId = item.label.source!!
        val source2 = item.label.source!!
        val request = UnformattedValueDTO()
        val parameterConfig = widget.patientFilter as WidgetParameterConfig
        val parameter = parameterConfig.createParameter(sourceId.parameterId, source2.queryId)!!

        // impostazione dei dati per la richiesta al server
        request.dateTimeClinicalUTC = source.timedValue.formattedTimestamp
        item.label.source?.let {
            val kfdRequest = KeyForDataDTO(it.parameterId, it.typeId, parameter.driverId, parameter.queryId,
                parameter.actualDeviceId, parameter.actualDeviceChannel)
            request.keyForData =  kfdRequest
        }

        // createParameter is called again only to read maxDecimals. A null result is printed as
        // null in the log and treated as no decimals by the check below.
        val maxDecimals = parameterConfig.createParameter(sourceId.parameterId, source2.queryId)?.let { it.maxDecimals }
        val logMessage = String.format("onCreate: widget_configuration: maxDecimals=%d", maxDecimals)
        Logger2.verbose(logTag, logMessage)
        // Only parameters with at least one decimal trigger the request. From this point the value
        // line shows "...", and nothing in this class writes it again.
        if (maxDecimals != null && maxDecimals > 0) {
            findViewById<TextView>(R.id.labelAndValue).setText("...")
            (activity as OLActivity).let {
                // The activity must be an OLActivity and patient must return a non-null id, or
                // onCreate throws.
                val patientId = patient.getPatientId()!!.toInt()
                it.olModule?.let { module ->
                    val apiService = module.apiService
                    if (apiService != null) {
                        if (apiService.olModule == null) {
                            Logger2.verbose(apiService.logTag, "getUnformattedValue: IOLApiListener is null")
                        } else {
                            val httpClient = apiService.httpClient
                            if (httpClient != null) {
                                // Example: apiName A and patient id 42 give
                                // /api/A/online/unformattedValue/42. The reply is read as a String
                                // and handed to ApiResponseListener with code 7.
                                val url = String.format("/api/%s/online/unformattedValue/%d", apiService.apiName, patientId)
                                Logger2.debug(apiService.logTag, String.format("getUnformattedValue: requesting url %s", url))
                                val responseListener = ApiResponseListener(apiService, 7)
                                val handler = ObjectCallback(String::class.java, 2)
                                handler.handler = responseListener
                                httpClient.post(url, request, handler)
                            } else {
                                Logger2.warn(apiService.logTag, "getUnformattedValue: _httpClient is null")
                                // Without an HTTP client, the module gets onUnformattedValue with
                                // null data and a 500 CodedError instead of a reply. A missing
                                // olModule or apiService leads only to a log line or to nothing.
                                apiService.olModule?.onUnformattedValue(null, CodedError("Http not configured", 500, null))
                            }
                        }
                    } else {
                        Logger2.warn(module.logTag, "getUnformattedValue::WARN: mobjApiService is null ")
                    }
                }
            }
        }

        // abilito il comportamento utile a recuperare la cronologia di validazione del parametro selezionato
        validationHistoryContainer = findViewById(R.id.validation_history_container)
        // All four views must be set before the history listeners below are attached, since those
        // listeners change their visibility.
        validationBackContainer = findViewById(R.id.validation_back_container)
        loadingPanel = findViewById(R.id.loading_panel)
        bkgIcon = findViewById(R.id.bkg_icon_small_iostyle)

        // solo per i parametri validati
        if (parameterConfig.dataSource == ParameterAPISourceValidationType.VALIDATED) {
            // solo per i widget di tipo griglia
            if (widget.widgetType == WidgetType.GRID) {
                // Both conditions are required: a validated data source and a grid widget.
                // Otherwise the history container keeps the layout's own visibility, and neither
                // expand nor back gets a listener.
                validationHistoryContainer.visibility = View.VISIBLE

                // Expand and back share the same listener class and differ only in the action
                // code.
                findViewById<View>(R.id.validationHistoryExpand).setOnClickListener(
                    TextGridDialogClickListener(this, TextGridDialogClickListener.VALIDATION_HISTORY))
                findViewById<View>(R.id.validationHistoryBack).setOnClickListener(
                        TextGridDialogClickListener(this, TextGridDialogClickListener.RESTORE_VALUE))
            }
        }
    }
}
