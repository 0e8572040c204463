/*
 * Handles clicks from the value-details dialog, with one instance per button chosen by action.
 * DISMISS closes the dialog. VALIDATION_HISTORY switches the dialog into its history view, fills
 * the title and subtitle, and posts a validation-history request for the selected grid cell. Any
 * other action, RESTORE_VALUE included, switches back to the value view. The listener works on
 * views that TextGridValueDialog assigns in onCreate, so it must be attached only after those
 * lateinit fields are set, as that dialog does.
 */
package app.online.dialog

import android.view.View
import android.widget.TextView
import app.archive.Logger2
import app.collections.ViewUtils
import app.diary.model.WidgetParameterConfig
import app.callbacks.ObjectCallback
import app.online.pages.ApiResponseListener
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.online.OLActivity
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.KeyForDataDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.ValidationHistoryDataItemDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.ValidationHistoryRequestDTO
import com.dorsaza.commonlib.exception.CodedError

class TextGridDialogClickListener(private val dialog: TextGridValueDialog, private val action: Int) : View.OnClickListener {
    companion object {
        const val DISMISS = 0
        const val VALIDATION_HISTORY = 1
        const val RESTORE_VALUE = 2
    }

    override fun onClick(v: View?) {
        when (action) {
            DISMISS -> dialog.let {
                Logger2.verbose(it.logTag, "dismiss")
                it.dismiss()
            }

            VALIDATION_HISTORY -> {
                val context = dialog.validationHistoryContainer.context

                // Hides the history trigger and the small background icon, shows the back control
                // and loading panel, then swaps the chart shadows for chart_holder. The restore
                // branch below reverses most of these, so a change to one list of views must be
                // matched in the other.
                dialog.validationHistoryContainer.visibility = View.GONE
                dialog.bkgIcon.visibility = View.GONE

                dialog.validationBackContainer.visibility = View.VISIBLE
                dialog.loadingPanel.visibility = View.VISIBLE
                dialog.findViewById<View>(R.id.chart_shadow_upper).visibility = View.GONE
                dialog.findViewById<View>(R.id.chart_shadow_lower).visibility = View.GONE
                dialog.findViewById<View>(R.id.chart_shadow_left).visibility = View.GONE
                dialog.findViewById<View>(R.id.chart_shadow_right).visibility = View.GONE
                dialog.findViewById<View>(R.id.chart_shadow).visibility = View.GONE
                dialog.findViewById<View>(R.id.chart_holder).visibility = View.VISIBLE

                // imposto il titolo della scheramata
                dialog.findViewById<TextView>(R.id.listHint).apply {
                    text = context.getString(R.string.title_validation_history)
                }

                // imposto il sottotitolo della schermata
                dialog.findViewById<TextView>(R.id.listSubHint).let {
                    // recupero delle informazioni per le differenti stringhe
                    val timeTitle = context.getString(R.string.timestamp)
                    // dateText is the local date string computed in the dialog's onCreate. The
                    // value line uses the label's hint, not timedValue.value.
                    val timeString = dialog.dateText
                    val paramTitle = context.getString(R.string.param)
                    val paramName = dialog.item.label.label
                    val valueTitle = context.getString(R.string.value)
                    val valueString = dialog.item.label.hint

                    // The six strings fill three "title: value" lines, one each for time,
                    // parameter name and value.
                    ViewUtils.setFormattedText(arrayOf(timeTitle, timeString, paramTitle, paramName, valueTitle, valueString), 6,
                            "%s: %s\n%s: %s\n%s: %s", it)
                }

                // Throws NullPointerException when the label has no source, and again below when
                // createParameter finds no parameter or the patient has no id. The cast requires
                // the widget's filter to be a WidgetParameterConfig.
                dialog.item.label.source!!.let {
                    val request = ValidationHistoryRequestDTO()
                    val parameterConfig = dialog.widget.patientFilter as WidgetParameterConfig
                    val parameter = parameterConfig.createParameter(it.parameterId, it.queryId)!!

                    // impostazione dei dati per la richiesta al server
                    request.dateTimeClinicalUTC = dialog.item.timedValue.formattedTimestamp

                    // The key joins ids from the label's source with the driver, query, device and
                    // channel fields of the parameter built from the widget config.
                    val kFDRequest = KeyForDataDTO(it.parameterId, it.typeId, parameter.driverId, parameter.queryId,
                            parameter.actualDeviceId, parameter.actualDeviceChannel)
                    request.keyForData =  kFDRequest

                    // The cast fails unless the dialog's activity is an OLActivity.
                    val activity = (dialog.activity as OLActivity)
                    val patientId = dialog.patient.getPatientId()!!.toInt()

                    // When olModule is null, nothing is requested or logged, so the loading panel
                    // stays visible. The same holds after the log-only branches for a missing
                    // apiService or a missing olModule on it.
                    activity.olModule?.let { module ->
                        val apiService = module.apiService
                        if (apiService != null) {
                            if (apiService.olModule == null) {
                                Logger2.verbose(apiService.logTag, "getValidationHistory: IOLApiListener is null")
                            } else {
                                val httpClient = apiService.httpClient
                                if (httpClient != null) {
                                    // Example: apiName A and patient id 42 give
                                    // /api/A/validation/history/42, with the request built above
                                    // as the body.
                                    val url = String.format("/api/%s/validation/history/%d", apiService.apiName, patientId)
                                    Logger2.debug(apiService.logTag, String.format("getValidationHistory: requesting url %s", url))
                                    // The reply is parsed as an array of
                                    // ValidationHistoryDataItemDTO and passed to
                                    // ApiResponseListener with code 0. What happens with the
                                    // result is decided there, not in this class.
                                    val responseListener = ApiResponseListener(apiService, 0)
                                    val handler = ObjectCallback(Array<ValidationHistoryDataItemDTO>::class.java, 2)
                                    handler.handler = responseListener
                                    httpClient.post(url, request, handler)
                                } else {
                                    Logger2.warn(apiService.logTag, "getValidationHistory: _httpClient is null")
                                    // Without an HTTP client, the module still receives a history
                                    // response, as null data plus a 500 CodedError, in place of a
                                    // network reply.
                                    apiService.olModule?.onValidationHistoryResponse(null, CodedError("Http not configured", 500, null))
                                }
                            }
                        } else {
                            Logger2.warn(module.logTag, "getValidationHistory::WARN: mobjApiService is null ")
                        }
                    }
                }
            }

            else -> {
                // Restores the value view and puts the item's label back as the title. Views are
                // only shown or hidden, so the listeners attached in onCreate keep working after
                // switching back and forth.
                dialog.let {
                    val context = dialog.validationHistoryContainer.context

                    dialog.validationHistoryContainer.visibility = View.VISIBLE
                    dialog.bkgIcon.visibility = View.VISIBLE

                    dialog.validationBackContainer.visibility = View.GONE
                    dialog.findViewById<View>(R.id.chart_shadow_upper).visibility = View.VISIBLE
                    dialog.findViewById<View>(R.id.chart_shadow_lower).visibility = View.VISIBLE
                    dialog.findViewById<View>(R.id.chart_shadow_left).visibility = View.VISIBLE
                    dialog.findViewById<View>(R.id.chart_shadow_right).visibility = View.VISIBLE
                    dialog.findViewById<View>(R.id.chart_shadow).visibility = View.VISIBLE
                    dialog.findViewById<View>(R.id.chart_holder).visibility = View.GONE

                    // imposto il titolo della scheramata
                    dialog.findViewById<TextView>(R.id.listHint).apply {
                        text = dialog.item.label.label
                    }
                }
            }
        }
    }
}
