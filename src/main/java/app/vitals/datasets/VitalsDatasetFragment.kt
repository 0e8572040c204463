/*
 * Shows one vitals dataset of the current patient as a list of editable rows and runs its server
 * calls for structure, save, score, media and OCR. onCreateView either renders the items already
 * held in actualDataset or fetches them. The fetch responses keep the answer in standardDataset
 * and a deep copy in actualDataset, and renderDataset builds a DatasetController with one
 * ParameterRow per item. Saving goes from saveDatasetAsync to saveDatasetToServer to
 * onVTSavePatientDatasetResponse, which makes the saved values the new baseline and closes. Most
 * methods dereference datasetAdapter with !!, so they need renderDataset to have run first.
 */
package app.vitals.datasets

import app.analytics.recorder.EventRecorder
import app.analytics.recorder.Recorder
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import okhttp3.Request
import app.dataset.ValueHolder
import app.dataset.details.AudioPlayerDialog
import com.dorsaza.commonlib.network.http.ResponseCallback
import app.cynelio.domain.DomainClickListener
import app.collections.KindComparator
import com.squareup.moshi.Types
import app.collections.ViewUtils
import com.google.android.material.textfield.TextInputLayout
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.modules.ocr.OCRModule
import com.dorsaza.app.digistatmobile.modules.resource.ResourceModule
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetBaseDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatedDefaultValueItemDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.SavingDatasetDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.ScoreCalculationResultDTO
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.commonlib.analytics.schema.Tag
import com.dorsaza.commonlib.exception.CodedError as ApiException
import com.dorsaza.commonlib.network.http.HttpClient
import com.dorsaza.commonlib.ui.fabmenu.FABUIUtils
import app.vitals.dataset.DatasetController
import dialogs.DismissClickListener
import app.chart.DispatchListener
import app.error.ErrorInfo
import app.analytics.AnalyticsCounter
import app.tracking.EventType
import files.ValidationUtils
import handlers.ApiResponseHandler
import handlers.ScoreResponseHandler
import app.util.DatasetHolder
import okhttp3.RequestBody.Companion.toRequestBody
import app.clicks.ClickDispatcher
import app.archive.Logger2
import app.model4.MeasurementItem
import app.model4.PlaybackSession
import app.model4.RemoteInfo
import app.model4.SelectOption
import app.dispatch2.CommandDispatcher
import app.model.parameter.ParameterResult
import core.DomainItemContainer
import requests.DatasetSaveRequest
import app.callbacks.ObjectCallback
import app.validation.ValidationResult
import app.vitals.row.DateRangeRow
import app.vitals.row.DropdownRow
import app.vitals.row.MediaRowView
import app.vitals.row.EditTextRow
import app.vitals.row.OcrImageRow
import app.vitals.row.PanelRow
import app.vitals.row.ParameterRow
import app.vitals.row.VitalItemRow
import app.vitals.row.VitalRow
import settings.SettingsHolder
import app.cdss.DispatchTask
import types.DatasetType
import types.MediaType
import utils.ToastUtils
import app.validation2.toSavingDatasetItemDTOs
import app.validation2.TextFieldValidator
import vitalsevents.DatasetEvent
import model.datasource.DataSource
import vitals.VitalsDateFormats
import vitals.VitalsDismissListener
import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

/**
 * actualMode chooses between editing a saved dataset (true) and entering a new one (false). It
 * picks the fetch path, the permission name, the save flow, the title, and whether the delete and
 * send-OCR menu items appear.
 */
class VitalsDatasetFragment : BaseDatasetFragment() {
  /**
   * Log tag for the fragment's own messages, taken from the simple class name.
   */
  val TAG: String = VitalsDatasetFragment::class.java.simpleName
  /**
   * Replaced by a new DatasetController on every renderDataset call, which drops the earlier rows.
   * Until the first render it is null, and the many !! uses below throw, so callbacks that touch
   * rows must arrive after rendering.
   */
  var datasetAdapter: DatasetController? = null
  /**
   * Menu item for viewing the OCR image, looked up in onPrepareOptionsMenu. processOCRResults
   * dereferences it with !!, so OCR results must not be processed before the menu has been
   * prepared.
   */
  var viewOcrMenuItem: MenuItem? = null
  /**
   * Menu item that starts an OCR capture. It is shown only for a new dataset whose ocrDeviceId is
   * set, and only on API level Build.VERSION_CODES.O or later.
   */
  var ocrMenuItem: MenuItem? = null
  /**
   * Inflated layout, kept so renderDataset can find the row container R.id.lvVList; renderDataset
   * throws if it runs before onCreateView.
   */
  var rootView: View? = null

  /**
   * Header and score views bound in onCreateView. Every use goes through ?., so header updates
   * made before binding are skipped instead of failing.
   */
  var dateView: TextView? = null
  var infoButton: View? = null
  var titleView : TextView? = null
  var scoreIconView : AppCompatImageView? = null
  var editPanel: View? = null
  var infoPanel: View? = null
  var scoreBackground: View? = null
  var scoreValueView: TextView? = null
  var scoreNoteView: TextView? = null
  var loadingContainer: View? = null
  var contentContainer: View? = null
  var errorView: View? = null
  /**
   * Id returned by the OCR image upload. A non-empty value marks an OCR capture made in this
   * session: it makes the view-OCR menu item visible and prefixes the text built by
   * getOcrParamValues.
   */
  var ocrText: String = ""
  /**
   * Result of the last OCR capture, parsed in onActivityResult. Its receivers map is keyed by OCR
   * parameter id as Int and holds ParameterResult values, which are matched against each item's
   * ocrParameterId.
   */
  var ocrResults: CommandDispatcher? = null
  /**
   * Replaced in onCreateView by the first locale of the resource configuration. It is used to
   * format the score, so the decimal separator follows that configuration.
   */
  var locale: Locale = Locale.getDefault()
  companion object {
    const val MODE_NONE = 0
  }



  /**
   * Returns true if any row started with a non-empty originalValue and now holds a different
   * lastValue, compared ignoring case. Example: originalValue "80" with lastValue "85" counts;
   * originalValue "" with lastValue "85" does not, so rows without a default never trigger it.
   * return@forEach only leaves the current lambda call, but once hasChanged is true it stays true,
   * so the result is the same.
   */
  fun hasDefaultValueChanged(): Boolean {
    var hasChanged = false

    datasetAdapter!!.components.forEach { dsrowtmp ->
        if(dsrowtmp.originalValue.isNotEmpty() && !dsrowtmp.lastValue.equals(dsrowtmp.originalValue, ignoreCase = true)) {
          hasChanged = true
          return@forEach
        }
    }

    Logger2.verbose(TAG, String.format("isDefaultValueChanged: %s", hasChanged))
    return hasChanged
  }

/**
 * Builds a log text from the trimmed OCR text, followed by one "{id=name, label=label,
 * value=value} " group per item whose ocrParameterId has a result carrying both parameterId and
 * confidenceLevel. Nothing separates the text from the first group: ocrText " X1 " plus item HR /
 * Heart rate / 72 gives "X1{id=HR, label=Heart rate, value=72} ". The id shown is the item's name,
 * not its OCR id. ocrResults must be non-null.
 */
fun getOcrParamValues():String{
  Logger2.verbose(TAG,"getActualOCRParamValues")
  val outputStr = StringBuilder()
    outputStr.append(ocrText.trim())
  val results = ocrResults!!.receivers

for (i in 0 until getDatasetItems().size) {
  val dtItem = getDatasetItems().get(i)
  try {
    val id = dtItem.ocrParameterId
    if (id != null) {
      if (results.containsKey(id.toInt())) {
        val resultObj = results[id.toInt()] as ParameterResult?
        if (resultObj != null && resultObj.parameterId != null && resultObj.confidenceLevel != null) {
          outputStr.append(String.format("{id=%s, label=%s, value=%s} ", dtItem.name, dtItem.label, dtItem.value))
        }
      }
    }
  } catch (ex: Exception) {
    // A failure for one item is logged, and the loop continues with the next item.
    ViewUtils.logFormatted("getActualOCRParamValues: exception=%s", 1, TAG, arrayOf<Any?>(ex.message))
  }

}


  return outputStr.toString()
}
  /**
   * Starts saving the given rows and stops analytics tracking of the dataset. Each missing
   * prerequisite (module, DTO mapping, user id, api service, HTTP client) is reported through an
   * onSaveResponse call with an error and ends the request part early. The tracking stop after the
   * let block runs in every case, including when vtActivity is null. The request is asynchronous:
   * its answer goes to ApiResponseHandler, not back to this method.
   */
  fun saveDatasetToServer(items: ArrayList<*>, isEditMode: Boolean) {
    showProgress()
    val obj = DatasetSaveRequest(2)
    obj.items = items
    obj.actualId = actualDataset!!.actualId
    obj.standardId = actualDataset!!.standardId
    vtActivity?.let { act ->
      val vtPatientId = currentPatient!!.patientId
      Logger2.debug(act.logTag, "saveVTPatientDataset:: call")
      val module = act.vtModule
      if (module == null) {
        Logger2.warn(act.logTag, "saveVTPatientDataset:: WARN: apiService is null")
        act.onSaveResponse(vtPatientId, obj, ValidationResult("Module not available", -999))
        return@let
      }
      val moduleTag = module.logTag
      Logger2.warn(moduleTag, "saveVTPatientDataset:: call")
      // The mapping into the transfer DTO runs inside try. Any exception from
      // toSavingDatasetItemDTOs or the setters leaves dto null, and that is then reported as
      // "Dataset is null" instead of escaping.
      var dto: SavingDatasetDTO?
      try {
        dto = SavingDatasetDTO()
        dto.StandardId = obj.standardId
        dto.ActualId = obj.actualId
        dto.Items = toSavingDatasetItemDTOs(obj.items)
        dto.UserId = obj.userId
        dto.ClientIdentifier = obj.clientIdentifier
        dto.UnsupportedTypes = obj.unsupportedTypes
      } catch (ex: Exception) {
        ViewUtils.logFormatted("mapSavingDatasetDTO:: exception %s", 1, "a", arrayOf<Any?>(ex.message))
        dto = null
      }
      if (dto == null) {
        module.onSaveResponse(vtPatientId, null, ApiException("Dataset is null", -999, "Dataset is null"))
        Logger2.warn(moduleTag, "saveVTPatientDataset::ERR: savingDataset is null")
        return@let
      }
      // The module's user id replaces the userId copied from the request above. An empty id stops
      // the save with "User not found" before any network call.
      val userId = module.getUserId()
      if (userId.length == 0) {
        module.onSaveResponse(vtPatientId, dto, ApiException("User not found", -999, "User not found"))
        Logger2.warn(moduleTag, "saveVTPatientDataset::ERR: user ID is empty")
        return@let
      }
      dto.UserId = userId
      val apiService = module.apiService
      if (apiService == null) {
        Logger2.warn(moduleTag, "saveVTPatientDataset:: WARN: apiService is null")
        module.onSaveResponse(vtPatientId, dto, ApiException("ApiService not available", -999, "ApiService not available"))
        return@let
      }
      // Without a listener the method returns with no onSaveResponse call at all for this save.
      if (apiService.listener == null) {
        Logger2.verbose(apiService.logTag, "savePatientDataset: IVTApiListener is null")
        return@let
      }
      val httpClient = apiService.httpClient
      if (httpClient == null) {
        Logger2.verbose(apiService.logTag, "savePatientDataset: httpClient is null")
        apiService.listener?.onSaveResponse(vtPatientId, dto, ApiException("Http not configured", 500, null))
        return@let
      }
      // Example: patient id "P1" gives the path "/dataset/P1/save", sent with the DTO as body and
      // with the service's headers.
      val path = String.format("/dataset/%s/save", vtPatientId)
      Logger2.verbose(apiService.logTag, String.format("savePatientDataset: requesting url %s", path))
      val headers = apiService.headers()
      // The response body is read as a String, because the ObjectCallback is built with
      // String::class.java. It is handed to ApiResponseHandler together with the patient id and
      // the DTO.
      val handler = ApiResponseHandler(apiService, vtPatientId, dto, 1)
      val callback = ObjectCallback(String::class.java, 1)
      callback.handler = handler
      httpClient.postWithParamsCallback(path, dto, headers, callback)
    }

    // The flag tells whether an edit or a new save ended the "DATASET" tracking started when the
    // dataset was loaded. It is sent even when the request above was never issued.
    val paramsMap = HashMap<String, Any>()
    if(isEditMode) {
      paramsMap["DATASET_EDIT"] = 1
    } else {
      paramsMap["DATASET_SAVE"] = 1
    }

    EventRecorder.stopTrackingFor("DATASET", paramsMap)
  }

  /**
   * Writes the OCR results into the dataset items and their rows. Items with no ocrParameterId or
   * no matching result keep their values. A result missing parameterId, confidenceLevel or value
   * clears the item's value but leaves its row untouched. Otherwise the value is formatted and
   * pushed into the row, which is marked fromOcr. Confidence below 100 shows the row warning; 100
   * or more hides it and marks the row changed.
   */
  private fun processOCRResults() {
    Logger2.verbose(TAG, "processOCRResults")

    // Needs the menu prepared and ocrResults set; both are dereferenced with !! and throw
    // otherwise.
    viewOcrMenuItem!!.isVisible = true
    val results = ocrResults!!.receivers
    for (i in 0 until getDatasetItems().size) {
      val dtItem = getDatasetItems().get(i)

      try {
        val id = dtItem.ocrParameterId ?: continue

        if (!results.containsKey(id.toInt())) {
          continue
        }
        val resultObj = results[id.toInt()] as ParameterResult?
        if (resultObj == null || resultObj.parameterId == null || resultObj.confidenceLevel == null) {
          dtItem.value = ""
          continue
        }

        if (resultObj.value == null) {
          dtItem.value = ""
          continue
        }

        var intConfidence = 0

        // DecimalFormat("#.#") keeps at most one decimal, uses half-even rounding and uses the
        // default locale's separator. So 72.46 becomes "72.5", 72.0 becomes "72", and under an
        // Italian default locale 72.46 becomes "72,5".
        dtItem.value = DecimalFormat("#.#").format(resultObj.value)

        // retrieve confidence
        if(resultObj.value != null) {
          intConfidence = resultObj.confidenceLevel!!.toInt()
        }

        try {
          // The row is looked up by its item. An item that produced no row throws here, and the
          // catch below logs it for this item only.
          val row = datasetAdapter!!.components.first { it.item === dtItem }
          row.fromOcr = true
          row.setValue(dtItem.value)
          // Show rejection message if confidence under 100
          if (intConfidence < 100) {
            // ocrAccepted records on the item whether the OCR value was taken without reservation;
            // only accepted values also mark the row changed.
            dtItem.ocrAccepted = false
            row.setWarningVisible(true)
          } else {
            dtItem.ocrAccepted = true
            row.setWarningVisible(false)
            row.setChanged(true)
          }
        } catch (ex: Exception) {
          Logger2.error(TAG, String.format("processOCRResults: FATAL ERROR: %s", ex.message))
        }
      } catch (ex: NumberFormatException) {
        // Only NumberFormatException is handled here, for example from toInt on the parameter id.
        // Other exceptions raised before the inner try leave the method and skip the remaining
        // items.
        ViewUtils.logFormatted("processOCRResults: FATAL ERROR: ex=%s", 1, TAG, arrayOf<Any?>(ex.message))
      }
    }

  }

  /**
   * Records the uploaded OCR image on the dataset. The first row whose item is OCR_IMAGE receives
   * strid as its value, which is copied back into its item. Then every OCR_IMAGE item gets its
   * history replaced by one PlaybackSession named "OCRImage.jpg", labelled with the local file
   * path and carrying strid as its remote id. A null filePath gives an empty label. Every row must
   * have an item, which renderDataset assigns, or the !! throws.
   */
  private fun saveOCRImageResult(filePath: String?, strid: String) {
    val internalFilePath = filePath ?: ""
    androidx.savedstate.SavedStateHelpers.logInfo("saveOCRImageResult: strID=%s", 1, TAG, arrayOf<Any?>(strid))

    for (dtItem in datasetAdapter!!.components) {
      val ocrImg = dtItem.item

      if (ocrImg!!.displayType == MediaType.OCR_IMAGE) {
        dtItem.setValue(strid)
        // ocrImg and mdI are the same item object, so both assignments store the row's lastValue
        // on that one item.
        val mdI = dtItem.item!!
        ocrImg.value = dtItem.lastValue
        mdI.value = dtItem.lastValue
        break
      }
    }

    val ocrImgs: MutableList<MeasurementItem> = ArrayList<MeasurementItem>()
    for (item in getDatasetItems()) {
      if (item.displayType == MediaType.OCR_IMAGE) {
        ocrImgs.add(item)
      }
    }

    for (li in ocrImgs) {
      li.history.clear()
      val newRes = PlaybackSession()
      newRes.label = internalFilePath
      val dateFormat = VitalsDateFormats.isoDateTimeFormat
      newRes.name = "OCRImage.jpg"
      newRes.displayType = MediaType.OCR_IMAGE
      val ri = RemoteInfo()
      ri.id = strid
      ri.itemId = li.id
      ri.fileName = "OCRImage.jpg"
      newRes.updateRemoteInfo(ri)
      li.history.add(newRes)
    }
    // The controller renders again with this fragment after the item values and histories were
    // changed above.
    datasetAdapter!!.renderDataset(this)
  }

  /**
   * Requests the dataset to show. In actualMode it asks the activity for the saved dataset by
   * standardDataset's actualId, and does nothing while standardDataset is null. Otherwise it GETs
   * the structure of the dataset whose id is datasetItem.id and reads the body as DatasetBaseDTO.
   * Each missing prerequisite is reported through an onStructureResponse call with a null dataset
   * and an error. A null vtActivity ends the method at once.
   */
  fun fetchDatasetStructure() {
    val act = vtActivity ?: return
    var IDactualDataset = ""
    if(actualMode) {
      standardDataset?.let {
        val vtPatientId = currentPatient!!.patientId
        val datasetId = it.actualId
        // In actual mode IDactualDataset is still empty here, so a null actualId requests an empty
        // id.
        act.requestPatientActualDataset(vtPatientId, datasetId ?: IDactualDataset)
      }
      return
    }

    val vtPatientId = currentPatient!!.patientId
    datasetItem!!.id?.let { IDactualDataset = it }
    val bedID = currentPatient!!.bedId
    Logger2.debug(act.logTag, "getVTPatientStandardDatasetStructure:: call")
    val module = act.vtModule
    if (module == null) {
      Logger2.warn(act.logTag, "getVTPatientStandardDatasetStructure:: WARN: module is null")
      act.onStructureResponse(vtPatientId, bedID, null, ValidationResult("Module not available", -999))
      return
    }
    Logger2.warn(module.logTag, "getVTPatientStandardDatasetStructure:: call")
    val apiService = module.apiService
    if (apiService == null) {
      Logger2.warn(module.logTag, "getVTPatientStandardDatasetStructure:: WARN: apiService is null")
      module.onStructureResponse(vtPatientId, bedID, null, ApiException("ApiService not available", -999, "ApiService not available"))
      return
    }
    if (apiService.listener == null) {
      Logger2.verbose(apiService.logTag, "getPatientStandardDataset: IVTApiListener is null")
      return
    }
    val httpClient = apiService.httpClient
    if (httpClient == null) {
      Logger2.verbose(apiService.logTag, "getPatientStandardDataset: httpClient is null")
      apiService.listener?.onStructureResponse(vtPatientId, bedID, null, ApiException("Http not configured", 500, null))
      return
    }
    // Example: patient "P1", dataset "S7" and bed "B2" give "/dataset/P1/structure/S7?bedId=B2";
    // an empty bed id leaves out the query.
    var path = String.format("/dataset/%s/structure/%s", vtPatientId, IDactualDataset)
    if (bedID.length != 0) {
      path = String.format("%s?bedId=%s", path, bedID)
    }
    Logger2.verbose(apiService.logTag, String.format("getPatientStandardDataset: requesting url %s", path))
    val headers = apiService.headers()
    val handler = ApiResponseHandler(apiService, vtPatientId, bedID, 2)
    val callback = ObjectCallback(DatasetBaseDTO::class.java, 1)
    callback.handler = handler
    httpClient.getWithParams(path, headers, callback)
  }

  /**
   * Asks the server for the score of a SCORE dataset from the current row values; any other
   * dataset type returns at once. An empty value map means a mandatory value is missing or nothing
   * could be sent. The toast then appears only when isForced is true, so a call with isForced
   * false returns without a message. Otherwise the map is POSTed as JSON to
   * "/dataset/<patientId>/score/<standardId>", and the ScoreCalculationResultDTO answer goes to
   * ScoreResponseHandler.
   */
  fun forceCalculateScore(isForced: Boolean) {
    Logger2.verbose(TAG, "forceCalculateScore: call")
    val dataset = actualDataset
    if(dataset == null || dataset.type != DatasetType.SCORE) {
      return
    }
    val items = generateItemsForScoreCalculation()

    if(items.isEmpty()) {
      Logger2.verbose(TAG, "forceCalculateScore: missing some values needed to calculate score")
      if(isForced) {
        vtActivity?.let {
          ToastUtils.show(it, getString(2131952719))
        }
      }
      return
    }

    // VitalsRunnable(this, 2) is posted to the main looper before the request is built, so it runs
    // on the UI thread after the current message, not inline.
    Handler(Looper.getMainLooper()).post(VitalsRunnable(this, 2))

    val act = vtActivity ?: return
    val vtPatientId = currentPatient!!.patientId
    // standardId must be set on a score dataset; a null one throws here, before any error
    // callback.
    val standardDatasetId = dataset.standardId!!
    Logger2.debug(act.logTag, "getVTPatientStandardDatasetStructure:: call")
    val module = act.vtModule
    if (module == null) {
      Logger2.warn(act.logTag, "getVTPatientStandardDatasetStructure:: WARN: module is null")
      act.onScoreResponse(vtPatientId, standardDatasetId, items, null, ValidationResult("Module not available", -999))
      return
    }
    Logger2.warn(module.logTag, "getVTPatientStandardDatasetStructure:: call")
    val apiService = module.apiService
    if (apiService == null) {
      Logger2.warn(module.logTag, "getVTPatientStandardDatasetStructure:: WARN: apiService is null")
      module.onScoreResponse(vtPatientId, standardDatasetId, items, null, ApiException("ApiService not available", -999, "ApiService not available"))
      return
    }
    if (apiService.listener == null) {
      Logger2.verbose(apiService.logTag, "getDatasetScoreResult: IVTApiListener is null")
      return
    }
    val httpClient = apiService.httpClient
    if (httpClient == null) {
      Logger2.verbose(apiService.logTag, "getDatasetScoreResult: httpClient is null")
      apiService.listener?.onScoreResponse(vtPatientId, standardDatasetId, items, null, ApiException("Http not configured", 500, null))
      return
    }
    // Example: patient "P1" and standard dataset "S7" give "/dataset/P1/score/S7".
    val path = String.format("/dataset/%s/score/%s", vtPatientId, standardDatasetId)
    Logger2.verbose(apiService.logTag, String.format("getDatasetScoreResult: requesting url %s", path))
    val headers = apiService.headers()
    val handler = ScoreResponseHandler(apiService, vtPatientId, standardDatasetId, items)
    val callback = ObjectCallback(ScoreCalculationResultDTO::class.java, 1)
    callback.handler = handler
    // The request is assembled by hand: the URL comes from the instance's baseUrl, the body from
    // its Moshi, the call from the shared HttpClient.httpClient, and tracking goes into the
    // instance's pendingCalls.
    try {
      val url = httpClient.baseUrl + path
      val mediaType = HttpClient.JSON_MEDIA_TYPE
      "".toRequestBody(mediaType)
      val mapType = Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)
      // Moshi encodes the LinkedHashMap with a Map<String, String> adapter, and the keys keep row
      // order. Items HR=72 then RR=16 give {"HR":"72","RR":"16"}.
      val body = httpClient.moshi.adapter<Any>(mapType, emptySet(), null).toJson(items)
      val requestBody = body.toRequestBody(mediaType)
      Logger2.debug("e", "post: url=" + url + ", body=" + body)
      val builder = Request.Builder()
      builder.url(url)
      builder.method("POST", requestBody)
      if (!headers.isEmpty()) {
        for (key in headers.keys) {
          // Every header value must be a String; any other type throws ClassCastException, which
          // the catch below turns into an error result on the callback.
          builder.addHeader(key, headers[key] as String)
        }
      }
      val request = builder.build()
      val call = HttpClient.httpClient.newCall(request)
      // The call is added to the client's pendingCalls under that list's own lock before it is
      // queued.
      synchronized(httpClient.pendingCalls) {
        httpClient.pendingCalls.add(call)
      }
      call.enqueue(ResponseCallback(httpClient, callback, 1))
    } catch (e: Throwable) {
      // Any failure while building or queueing the request is passed to the callback with a -999
      // error, the same way a failed request result is delivered.
      callback.onResult(null, ApiException(e.message, -999, ""))
      ViewUtils.logConcat("post #3: ", e.message, "e")
    }
  }

  /**
   * Ends a dataset request, using a failure to keep the screen open. On error it hides the loading
   * state, shows the error text and returns. On success it shows the message from a string
   * resource, closes the dataset and goes back.
   */
  override fun onActualDatasetResponse(vtPatientId: String?, actualDatasetID: String, bedId: String?, error: ValidationResult?) {
    super.onActualDatasetResponse(vtPatientId, actualDatasetID, bedId, error)
    Logger2.verbose(TAG, String.format("onVTDeleteDatasetResponse: error=%s", error))
    val msg = error?.formatMessage() ?: vtActivity?.getString(2131952671)

    error?.let {
      hideLoading()
      vtActivity?.let { act ->
        ToastUtils.show(act, msg)
        return
      }
    }

    hideLoading()
    vtActivity?.let {
      ToastUtils.show(it, msg)
    }
    vtActivity?.closeDataset()
    vtActivity?.onBackPressed()
  }

  /**
   * Validation failures are only logged; saving is blocked by the rows' valid flags, which
   * saveDatasetAsync checks.
   */
  override fun onInvalid(validator: TextFieldValidator) {
    Logger2.debug(TAG, "onValidationFailed")
  }

  /**
   * Handles a finished media file download. An error is shown but does not stop the update. If the
   * row for itemID is a MediaRowView, it rebuilds its media grid on the UI thread, and the
   * controller is refreshed in either case.
   */
  override fun onVTDownloadActualDatasetMediaFileResponse(vtPatientId: String?, actualDatasetID: String, itemID: String, mediaId: String?, localFileId: String?, error: ErrorInfo?) {
    super.onVTDownloadActualDatasetMediaFileResponse(vtPatientId, actualDatasetID, itemID, mediaId, localFileId, error)

    Logger2.verbose(TAG, String.format("onVTDownloadActualDatasetMediaFileResponse: itemID=%s, actualDatasetID=%s, mediaID=%s, error=%s", itemID, actualDatasetID, mediaId, error))

    error?.let {
      vtActivity?.let {
        ToastUtils.show(it, error.formatMessage())
      }
    }

    // datasetAdapter must already exist; a download answer that arrives before the first render
    // throws here.
    val controller = datasetAdapter!!
    val obj = controller.findComponent(itemID)
    if (obj is MediaRowView) {
      val dispatchListener = controller.getActivity()
      dispatchListener?.let {
        // The row's media grid is rebuilt from its history, which now holds the downloaded file.
        val dispatchTask = Runnable { obj.initMediasView() }
        dispatchListener.runOnUiThread(dispatchTask)
      }
    }

    controller.refresh()
  }

  /**
   * Aligns the two OCR menu items with the data. The view-OCR item is turned on when some row's
   * OCR_IMAGE item has a non-empty value; this method never turns it off. The send-OCR item
   * follows the same rule as in onPrepareOptionsMenu, but without the toast.
   */
  fun updateMenuItems() {

    if(datasetAdapter != null && viewOcrMenuItem != null) {
      for (r in datasetAdapter!!.components) {
        val parameter = r.item

        if (parameter != null && parameter.displayType == MediaType.OCR_IMAGE) {
          val value = parameter.value
          if (value!=null && value.isNotEmpty()) {
            viewOcrMenuItem!!.isVisible = true
          }
        }
      }
    }


    // Send-OCR needs a new dataset (not actualMode) that has an ocrDeviceId, and API level
    // Build.VERSION_CODES.O or later.
    var showSendOcr = (!actualMode && actualDataset != null && actualDataset!!.ocrDeviceId != null)
    if (showSendOcr && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
      showSendOcr = false
    }

    ocrMenuItem?.isVisible = showSendOcr
  }

  /**
   * Handles a finished media upload the same way as a download. The error is shown, then, if the
   * row for dsItem is a MediaRowView, a DispatchTask with the media GUID and error runs on the UI
   * thread. A null dsItem is looked up as an empty id. The controller is refreshed last.
   */
  fun onVTUploadMediaItemResponse(vtPatientId: String?, dsItem: String?, mediaGUID: String, localMediaId: String?, error: ErrorInfo?) {
    Logger2.verbose(TAG, String.format("onVTUploadMediaItemResponse: itemID=%s, mediaGUID=%s, remoteFileID=%s, error=%s", dsItem, mediaGUID, localMediaId, error))

    error?.let {
      vtActivity?.let {
        ToastUtils.show(it, error.formatMessage())
      }
    }

    val controller = datasetAdapter!!
    val obj = controller.findComponent(dsItem ?: "")
    if (obj is MediaRowView) {
      val dispatchListener = controller.getActivity()
      dispatchListener?.let {
        val dispatchTask = DispatchTask(obj, dsItem, mediaGUID, error)
        dispatchListener.runOnUiThread(dispatchTask)
      }
    }

    controller.refresh()
  }

  /**
   * Handles the save answer; a non-null result is the error. On error it shows the message and
   * keeps the screen open with the entered values. On success it logs clinical events, makes every
   * row's lastValue its new originalValue, sets initialized, shows the success text, closes the
   * dataset and goes back. Exceptions while building the log texts are caught, so they never stop
   * the close.
   */
  fun onVTSavePatientDatasetResponse(vtPatientId: String?, client: DatasetSaveRequest?, result: ValidationResult?) {
    Logger2.verbose(TAG, String.format("onVTSavePatientDatasetResponse: error=%s", result))
    val msg = result?.formatMessage() ?: vtActivity?.getString(2131952675)

    if(result != null) {
      hideLoading()
      vtActivity?.let {
        ToastUtils.show(it, msg)
      }
      androidx.savedstate.SavedStateHelpers.logInfo("onVTSavePatientDatasetResponse:: %s", 1, TAG, arrayOf<Any?>(result.desc))
      return
    }

    // Is edit mode
    if(actualMode) {
      // Editing a saved dataset sends one VITALS_EDITED clinical event with the dataset name,
      // patient code and parameter summary.
      try {
        val edAcDatasetName = getDisplayValue()
        val params = actualParamsSummary()

        Logger2.debug(TAG,String.format("onVTSavePatientDatasetResponse: (editmode) params=%s", params))
        DGMClinicalLogHelper.sendClinicalEvent(vtActivity?.vtModule, DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VITALS_EDITED, String.format("datasetname: %s, patient code: %s, params: %s",
          edAcDatasetName, currentPatient!!.item.patient.codeText, params))
      }
      catch (ex:Exception) {
        ViewUtils.logFormatted("onVTSavePatientDatasetResponse: (editmode) exception=%s", 1, TAG, arrayOf<Any?>(ex.message))
      }
    } else {
      try {
        val acDatasetName = getDisplayValue()
        // For a new dataset, the OCR events are sent only when a capture happened in this session.
        // OCR_RECEIVED and OCR_SAVED both carry the same details text, built from
        // ocrResults.toString().
        val ocr = ocrResults
        if(ocr != null) {
          val ocrParam = ocr.toString()

          val logDetails = String.format("datasetname: %s, patient code: %s, ocr: %s", acDatasetName, currentPatient!!.item.patient.codeText, ocrParam)
          Logger2.debug(TAG,String.format("onVTSavePatientDatasetResponse: ocr=%s", ocrParam))

          DGMClinicalLogHelper.sendClinicalEvent(vtActivity?.vtModule, DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_OCR_RECEIVED, logDetails)
          Logger2.debug(TAG,String.format("onVTSavePatientDatasetResponse: actual=%s", getOcrParamValues()))

          DGMClinicalLogHelper.sendClinicalEvent(vtActivity?.vtModule, DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_OCR_SAVED, logDetails)
        }

        // This is checked before the loop below copies lastValue into originalValue; after that
        // copy no row would differ, and the event would never be recorded.
        if(hasDefaultValueChanged()) {
          val ev = AnalyticsCounter(EventType.VITALSMOBILE, DataSource.DS_EDIT_DEVICE_PARAMS)
          ev.addTag(Tag.TYPE, "SINGLE")
          EventRecorder.recordEvent(ev)
        }
        val params = actualParamsSummary()

        Logger2.debug(TAG,String.format("onVTSavePatientDatasetResponse: datasetname: %s, patient code: %s, params: %s", acDatasetName, currentPatient!!.item.patient.codeText, params))
      }
      catch (ex:Exception) {
        ViewUtils.logFormatted("onVTSavePatientDatasetResponse: exception=%s", 1, TAG, arrayOf<Any?>(ex.message))
      }
    }

    initialized = true
    // From here on the saved values are the baseline that hasDefaultValueChanged compares against.
    for (r in datasetAdapter!!.componentIterator()) {
      Logger2.verbose(r.TAG, String.format("saveValue: try saving lastValue=%s on originalValue=%s", r.lastValue, r.originalValue))
      r.setOriginalValue(r.lastValue)
      androidx.savedstate.SavedStateHelpers.logInfo("saveValue: saved lastValue=%s, originalValue=%s", 2, r.TAG, arrayOf<Any?>(r.lastValue, r.originalValue))
    }

    hideLoading()
    vtActivity?.let {
      ToastUtils.show(it, msg)
    }

    vtActivity?.closeDataset()
    vtActivity?.onBackPressed()
  }

  override fun onStandardDatasetResponse(bedId: String?, standardDatasetID: String, items: LinkedHashMap<*, *>?, scoreResult: ValueHolder?, error: ValidationResult?) {
    hideLoading()
    if(error != null) {
      vtActivity?.let {
        ToastUtils.show(it, error.formatMessage())
      }

      if(isScoreDataset) {
        editPanel?.visibility = View.VISIBLE
        errorView?.visibility = View.GONE
      }

      updateScoreHeader()
      return
    }

    actualDataset?.let {
      it.scoreColorCode = scoreResult?.color
      it.scoreDescription = scoreResult?.desc
      it.scoreResult = scoreResult?.value?.let { n -> n.toDoubleOrNull() }
    }
    val controller = datasetAdapter!!
    Logger2.verbose(controller.logTag, String.format("updateScoreValue"))
    controller.refresh()

    // Remove loader and show elements
    if(isScoreDataset) {
      editPanel?.visibility = View.VISIBLE
      errorView?.visibility = View.GONE
    }
    updateScoreHeader()
  }

  /**
   * The error view is visible exactly while hasError is true.
   */
  override fun refreshViews() {
    errorView?.visibility = if (hasError) View.VISIBLE else View.GONE
  }

  /**
   * Makes both the loading container and the row list visible again, undoing the GONE set by
   * showProgress, before the base class finishes hiding the loading state.
   */
  override fun hideLoading() {
    loadingContainer?.visibility = View.VISIBLE
    contentContainer?.visibility = View.VISIBLE
    super.hideLoading()
  }

  /**
   * Passes the display mode to the controller; without a rendered dataset the call does nothing.
   */
  fun onDisplayModeChanged(mode: Int) {
    datasetAdapter?.setPriority(mode)
  }

  /**
   * Opens the media list for a gallery. The list is cast unchecked to PlaybackSession elements,
   * and missing dataset or item ids become empty strings.
   */
  override fun showImageGallery(vtPatientId: String?, photoGalleryItems: ArrayList<*>, datasetItemGUID: String?, currentGalleryItemIndex: Int) {
    super.showImageGallery(vtPatientId, photoGalleryItems, datasetItemGUID, currentGalleryItemIndex)

    val actDataset = actualDataset
    vtActivity?.let { act ->
      @Suppress("UNCHECKED_CAST")
      act.showMediaList(currentPatient, actDataset?.actualId ?: "", datasetItemGUID ?: "", getDisplayValue(), photoGalleryItems as List<PlaybackSession>, currentGalleryItemIndex)
    }
  }

  /**
   * Plays an audio note only if the file named by the item's label exists locally; the dialog is
   * kept on the activity as audioDialog. A missing file shows a message instead. currentPatient
   * must be set.
   */
  override fun showPlayAudio(vtPatientId: String?, item: PlaybackSession) {
    super.showPlayAudio(vtPatientId, item)

    vtActivity?.let { act ->
        val sd = currentPatient!!

        Logger2.verbose(act.logTag, String.format("showPlayAudioDialog: audioNote=", item))

      if (ValidationUtils.fileExists(item!!.label)) {
          val dialog = AudioPlayerDialog(act, item)
          dialog.setOnDismissListener(VitalsDismissListener(act, 2))
          dialog.show()
          act.audioDialog = dialog
          return

      }
      ToastUtils.show(act, act.getString(2131952781))
    }

  }

  /**
   * Collects the values of the rows that are needed to calculate the score.
   */
  private fun generateItemsForScoreCalculation(): LinkedHashMap<String, String> {
    // Rules per row: read-only rows, image and audio rows, and rows whose item is not primary are
    // skipped. A row with a last value or a non-empty lastIndex maps its item id to its lastValue.
    // A primary row with no value is only logged, unless its item has hasThreshold true. The
    // LinkedHashMap keeps row order, which is also the key order of the JSON body.
    val itemsForScore = LinkedHashMap<String, String>()

    for (row in datasetAdapter!!.componentIterator()) {
      if(row.isReadOnly) {
        continue
      }

      val param = row.item

      if(param != null && (param.displayType == MediaType.IMAGE || param.displayType == MediaType.AUDIO)) {
        continue
      }

      if(row.item?.isPrimary != true) {
        continue
      }
      // param cannot be null here, because a primary item was required above. Its id must also be
      // set, or the !! throws.
      val name = param!!.id
      // When only lastIndex is set, the value sent is still lastValue, whatever the row holds
      // there.
      if (row.hasLastValue() || row.lastIndex.isNotEmpty()) {
        itemsForScore[name!!] = row.lastValue
        continue
      }
      androidx.savedstate.SavedStateHelpers.logWarn("generateItemsForScoreCalculation: cannot value from use item: %s", 1, "a", arrayOf<Any?>(row))
      if(row.item!!.hasThreshold == true) {
        // a mandatory item has no value, so no score can be calculated
        itemsForScore.clear()
        break
      }
    }
    val locale = Locale.getDefault()
    androidx.savedstate.SavedStateHelpers.logInfoLocalized(arrayOf<Any?>(itemsForScore.size), 1, locale, "generateItemsForScoreCalculation: items=%d", "a")

    return itemsForScore
  }

  /**
   * Applies a dated default value to the row of itemId. The error is shown and also passed on to
   * the row; a missing row is only logged. The controller is refreshed in every case.
   */
  override fun onDefaultValueResponse(patientId: String?, itemId: String?, referenceId: String?, defaultValue: DatedDefaultValueItemDTO?, error: ValidationResult?) {
    Logger2.verbose(TAG, String.format("onVTGetDefaultDatedValueForDatasetItemItemResponse: itemID=%s, defaultValue=(%s), error=%s", itemId, defaultValue ?: "", error))
    error?.let {
      vtActivity?.let {
        ToastUtils.show(it, error.formatMessage())
      }
    }
    /* Update the dataset with new score value */
    val controller = datasetAdapter!!
    val controllerTag = controller.logTag
    Logger2.verbose(controllerTag, String.format("updateScoreValue: datasetItemID=%s", itemId))
    val row = controller.findComponent(itemId ?: "")
    if (row != null) {
      row.updateItemWithDefaultValue(itemId, referenceId, defaultValue, error)
    } else {
      androidx.savedstate.SavedStateHelpers.logWarn("onVSGetParameterValue: WARN: row not found! id=%s", 1, controllerTag, arrayOf<Any?>(itemId))
    }
    /* Refresh the contents */
    controller.refresh()
  }


  /**
   * Each time the fragment starts, every row restores its own saved state; before the first render
   * there are no rows to restore.
   */
  override fun onStart() {
    super.onStart()
    datasetAdapter?.let {
      for (r in it.components) {
        r.restoreState()
      }
    }
  }

  /**
   * Handles the OCR image upload. An error shows a message and stops. With an id, ocrText is set
   * first, then processOCRResults fills items and rows from ocrResults, then saveOCRImageResult
   * stores the image. This order means the render at the end of saveOCRImageResult runs after the
   * OCR values are already in the items. A null id with no error only logs.
   */
  fun onVTUploadOCRImageResponse(fullStr: String?, strID: String?, error: ValidationResult?) {
    Logger2.verbose(TAG, String.format("onVTUploadOCRImageResponse: fileID=%s", strID))
    error?.let { e ->
      androidx.savedstate.SavedStateHelpers.logInfo("onVTUploadOCRImageResponse: error=%s", 1, TAG, arrayOf<Any?>(e.formatMessage()))
      vtActivity?.let { act ->
        ToastUtils.show(act, getString(2131952068))
        return
      }
    }

    androidx.savedstate.SavedStateHelpers.logInfo("onImageUploadOK: %s", 1, TAG, arrayOf<Any?>(strID))
    strID?.let { s ->
      ocrText = s
      processOCRResults()
      saveOCRImageResult(fullStr, s)
    }
  }

  /**
   * Applies a chosen sub item to the row of itemID, with the same error display, row lookup and
   * refresh as onDefaultValueResponse.
   */
  override fun onVTPatientUpdate(vtPatientId: String?, itemID: String, scaleid: String?, subItemId: String?, subItem: SelectOption?, error: ValidationResult?) {
    val msg = String.format("onVTGetSubitemFromItemResponse: itemID=%s, subItem=(%s), error=%s", itemID, subItem ?: "", error)
    Logger2.verbose(TAG, msg)

    error?.let {
      vtActivity?.let {
        ToastUtils.show(it, error.formatMessage())
      }
    }

    /* Update the dataset with new score value */
    val controller = datasetAdapter!!
    val controllerTag = controller.logTag
    Logger2.verbose(controllerTag, String.format("updateScoreValue: datasetItemID=%s", itemID))
    val row = controller.findComponent(itemID)
    if (row != null) {
      row.updateItemFromSubItem(itemID, scaleid, subItemId, subItem, error)
    } else {
      androidx.savedstate.SavedStateHelpers.logWarn("onVSGetParameterValue: WARN: row not found! id=%s", 1, controllerTag, arrayOf<Any?>(itemID))
    }

    /* Refresh the contents */
    controller.refresh()
  }

  /**
   * Builds the dataset screen. vtActivity, its service helper and module registry, and
   * currentPatient must be present, or the !! calls throw. The Resource module's upload queue is
   * checked only to log whether uploads are running. Views are bound before the dataset is shown,
   * because renderDataset needs rootView and the header views. The title joins two strings as
   * "title - subtitle", with the subtitle depending on actualMode.
   */
  override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
    super.onCreateView(inflater, group, bundle)
    val mainActivity =vtActivity!!

    var alreadyUploadingMedia = false
    val dgmService = mainActivity.serviceHelper!!.service

    val mod = dgmService.moduleRegistry!!.getModule("Resource") as ResourceModule?
    if(mod != null) {
      if(mod.uploadQueue.isNotEmpty()) {
        alreadyUploadingMedia = true
      }
    }
    Logger2.debug(TAG, String.format("onCreateView: hasUploadsRunning=%s", alreadyUploadingMedia))

    // configuration.locales exists from Build.VERSION_CODES.N; older versions read the single
    // locale field.
    val currentLocale: Locale? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      requireContext().resources.configuration.locales[0]
    } else {
      context!!.resources.configuration.locale
    }
    locale = currentLocale!!

    val rootView = inflater.inflate(2131493174, group, false)

    val menuMore  = rootView.findViewById<View>(R.id.menuMore)
    menuMore.setOnClickListener(ClickDispatcher(23, this))
    loadingView = rootView.findViewById(R.id.pbLoading)
    val lv = rootView.findViewById<View>(R.id.lvAds)

    val md = rootView.findViewById<TextView?>(R.id.btSaveDataset)
    md?.setOnClickListener(ButtonClickListener(this, 0))

    val back = rootView.findViewById<ImageView?>(R.id.btBack)
    back?.setOnClickListener(ButtonClickListener(this, 1))

    notifier = com.google.android.material.datepicker.PatientHeader(rootView)

    // With a connected service the header shows the patient item directly; otherwise showPatient
    // receives the activity's patientFormat and a DomainItemContainer around the item.
    if(vtActivity?.serviceHelper?.service?.isConnected() == true) {
      notifier!!.showItem(currentPatient!!.item, vtActivity?.serviceHelper?.service?.isConnected() == true)
    } else {
      notifier!!.showPatient(context, vtActivity?.patientFormat, DomainItemContainer(currentPatient!!.item))
    }

    titleView = rootView.findViewById(R.id.pageTitle)
    scoreIconView = rootView.findViewById(R.id.scoreResultDatasetIcon)
    editPanel = rootView.findViewById(R.id.editPanel)
    infoPanel = rootView.findViewById(R.id.infoPanel)
    scoreBackground = rootView.findViewById(R.id.scoreBackground)
    scoreValueView = rootView.findViewById(R.id.scoreResultValue)
    scoreNoteView = rootView.findViewById(R.id.scoreResultNote)
    loadingContainer = rootView.findViewById(R.id.rlLoadingView)
    contentContainer = rootView.findViewById(R.id.lvVList)
    errorView = rootView.findViewById(R.id.errorView)
    infoButton = rootView.findViewById(R.id.infoButton)
    dateView = rootView.findViewById(R.id.pageDate)
    // Stored on the field after all lookups and before rendering, because renderDataset reads
    // rootView.
    this.rootView = rootView


    // A dataset that already holds items is rendered at once. An empty or missing one triggers
    // fetchDatasetStructure, and rendering waits for its response.
    if(actualDataset != null) {
      val items = actualDataset!!.items

      if(items != null && items.isNotEmpty()) {
        renderDataset(actualMode)
        updateMenuItems()
      } else {
        fetchDatasetStructure()
      }
    } else {
      fetchDatasetStructure()
    }


    if(actualMode){
      vtActivity?.let { activity ->
        val title= context?.getString(2131952668) ?: ""
        val subTitle= context?.getString(2131952771) ?: ""

        activity.setTitle( String.format("%s - %s", title, subTitle))
      }

    }
    else{
      vtActivity?.let { activity ->
        val title= context?.getString(2131952668) ?: ""
        val subTitle= context?.getString(2131952673) ?: ""

        activity.setTitle( String.format("%s - %s", title, subTitle))
      }

    }

    return rootView
  }

  /**
   * Paints the header from actualDataset, and does nothing without it. The title prefers the
   * translated name. The info button shows only for a non-blank helpLink, and its listener is
   * replaced on each call so it holds the current dataset. Score views show only for SCORE
   * datasets; other types hide them and clear their texts.
   */
  fun updateScoreHeader() {
    val dataset = actualDataset ?: return

    titleView?.text = dataset.nameTranslated ?: dataset.name ?: ""

    val notes = dataset.helpLink
    if (notes != null && !notes.isBlank()) {
      infoButton?.visibility = View.VISIBLE
      infoButton?.setOnClickListener(null)
      infoButton?.setOnClickListener(DomainClickListener(25, this, dataset))
    } else {
      infoButton?.visibility = View.GONE
    }

    val date = dataset.dateTimeClinicalUTC
    if (date != null) {
      val dateFormat = VitalsDateFormats.isoDateTimeFormat
      // The clinical UTC date is parsed, converted from milliseconds to seconds and formatted by
      // ToastUtils. The format resource receives it as its first argument, with "%1S" used when
      // the activity is gone.
      val seconds = ToastUtils.parseDate(date).time / 1000
      val formattedDate = ToastUtils.formatDate(vtActivity!!, seconds)
      dateView?.visibility = View.VISIBLE
      dateView?.let { view ->
        val format = vtActivity?.getString(2131952780) ?: "%1S"
        ViewUtils.setFormattedText(arrayOf<Any?>(formattedDate), 1, format, view)
      }
    } else {
      dateView?.visibility = View.GONE
    }

    if (dataset.type == DatasetType.SCORE) {
      scoreIconView?.visibility = View.VISIBLE
      scoreIconView?.setOnClickListener(null)
      scoreIconView?.setOnClickListener(ButtonClickListener(this, 2))
      editPanel?.visibility = View.VISIBLE
      infoPanel?.visibility = View.VISIBLE
      scoreBackground?.visibility = View.VISIBLE
      try {
        // mutate gives this view its own drawable state, so changing the color does not recolor
        // other views that share the same background resource.
        val background = scoreBackground?.background as GradientDrawable?
        background?.mutate()
        if ((dataset.scoreColorCode ?: "").length > 0 && background != null) {
          // Color.parseColor throws IllegalArgumentException for text it cannot read; the catch
          // logs it, and the background keeps its earlier color. An empty or null code also leaves
          // the color unchanged.
          background.setColor(Color.parseColor(dataset.scoreColorCode))
        }
      } catch (ex: Exception) {
        ViewUtils.logConcat("Unknown Color: ", dataset.scoreColorCode, "i")
      }
      scoreValueView?.let { view ->
        val score = dataset.scoreResult
        // The score is formatted in the configured locale without grouping: 1234.5 shows as
        // "1234.5" in English and "1234,5" in Italian. A null score makes NumberFormat.format
        // throw, so the text becomes empty.
        val numberFormat = NumberFormat.getInstance(locale)
        numberFormat.isGroupingUsed = false
        val scoreText = try {
          numberFormat.format(score)
        } catch (ex: Exception) {
          ex.printStackTrace()
          ""
        }
        view.text = scoreText
      }
      scoreNoteView?.text = dataset.scoreDescription ?: ""
    } else {
      scoreIconView?.setOnClickListener(null)
      scoreIconView?.visibility = View.GONE
      editPanel?.visibility = View.GONE
      infoPanel?.visibility = View.GONE
      scoreBackground?.visibility = View.GONE
      scoreValueView?.text = ""
      scoreNoteView?.text = ""
    }
  }

  /**
   * Validates the dataset and starts saving; it returns result, which is true when
   * saveDatasetToServer was called directly. The activity must grant DATASET_EDIT in actualMode,
   * or DATASET_ADD otherwise, and must allow editing the patient. Any invalid row stops the save
   * with a message. An edit first checks that something changed, and closes when nothing did. With
   * pending data a confirmation dialog comes first, and the save starts in onConfirm.
   */
  fun saveDatasetAsync(): Boolean {
    Logger2.verbose(TAG, String.format("saveDatasetAsync: editMode=%s", actualMode))
    var result = false

    val permission = if (actualMode) "DATASET_EDIT" else "DATASET_ADD"
    // currentPatient must be set; a missing activity counts as not allowed.
    val allowed = vtActivity?.hasPermission(permission) == true && vtActivity?.canEditPatient(currentPatient!!) == true
    if (!allowed) {
      vtActivity?.let {
        ToastUtils.show(it, getString(2131952728))
      }
      return result
    }

    var isValid = true
    // The first invalid row ends the scan; the save is refused if any row reports valid false.
    for (row in datasetAdapter!!.componentIterator()) {
      if (!row.valid) {
        isValid = false
        break
      }
    }
    androidx.savedstate.SavedStateHelpers.logInfo("getValidationStatus: %s", 1, "a", arrayOf<Any?>(isValid))
    if (!isValid) {
      Logger2.warn(TAG, "saveDatasetAsync: getValidationStatus failed")
      vtActivity?.let {
        ToastUtils.show(it, getString(2131952674))
      }
      hideLoading()
      updateScoreHeader()
      return result
    }

    if (!actualMode) {
      val list = datasetAdapter!!.generateItemsForSave()
      androidx.savedstate.SavedStateHelpers.logInfoLocalized(arrayOf<Any?>(list.size, list), 2, Locale.getDefault(), "saveDatasetAsync: items: %d --- %s", TAG)
      // An empty list chooses the message shown: score datasets get their own text, then missing
      // required values, then the general nothing-to-save text.
      if (!list.isEmpty()) {
        if (datasetAdapter!!.hasPendingData()) {
          vtActivity?.dialogHelper?.showConfirmDialog(getString(2131951949), object : app.dialog.ConfirmCallback {
            override fun onConfirm() {
              result = true
              saveDatasetToServer(list, actualMode)
            }

            // Errors from the confirmation dialog are ignored, and the save does not start.
            override fun onError(error: com.dorsaza.commonlib.exception.UMSError?) {}
          })
        } else {
          result = true
          saveDatasetToServer(list, actualMode)
        }
      } else {
        hideLoading()
        updateScoreHeader()
        val dataset = actualDataset
        if (dataset != null && dataset.type == DatasetType.SCORE) {
          vtActivity?.let {
            ToastUtils.show(it, getString(2131952720))
          }
        } else if (datasetAdapter!!.hasMissingRequired()) {
          vtActivity?.let {
            ToastUtils.show(it, getString(2131952719))
          }
        } else {
          vtActivity?.let {
            ToastUtils.show(it, getString(2131952726))
          }
        }
      }
    } else {
      // When nothing changed in a saved dataset, the user is told, the rows are marked unchanged,
      // and the screen closes through closeOK without a request.
      if (!datasetAdapter!!.isDatasetChanged()) {
        androidx.savedstate.SavedStateHelpers.logInfo("saveDatasetAsync: no change detected on ActualId: %s", 1, TAG, arrayOf<Any?>(actualDataset?.actualId))
        vtActivity?.let {
          ToastUtils.show(it, getString(2131952727))
        }
        closeOK()
        return result
      }
      val list = datasetAdapter!!.generateItemsForSave()
      Logger2.verbose(TAG, String.format("saveDatasetAsync: savingItems size: %s", list.size))
      if (list.size > 0) {
        if (datasetAdapter!!.hasPendingData()) {
          vtActivity?.dialogHelper?.showConfirmDialog(getString(2131951949), object : app.dialog.ConfirmCallback {
            override fun onConfirm() {
              result = true
              saveDatasetToServer(list, actualMode)
            }

            override fun onError(error: com.dorsaza.commonlib.exception.UMSError?) {}
          })
        } else {
          result = true
          saveDatasetToServer(list, actualMode)
        }
      } else {
        if (datasetAdapter!!.hasMissingRequired()) {
          vtActivity?.let {
            ToastUtils.show(it, getString(2131952719))
          }
        } else {
          vtActivity?.let {
            ToastUtils.show(it, getString(2131952726))
          }
        }
        result = false
      }
    }
    return result
  }

  /**
   * Hides the loading container and the row list and shows loadingView. Without loadingView only a
   * warning is logged, and nothing shows progress.
   */
  fun showProgress() {
    loadingContainer?.visibility = View.GONE
    contentContainer?.visibility = View.GONE
    val view = loadingView
    if (view != null) {
      view.visibility = View.VISIBLE
      return
    }
    Logger2.warn("d", "showProgress: WARN: no view!")
  }

  /**
   * Picks the row class from the ordinal of the item's displayType. The mapping therefore follows
   * the declaration order of MediaType: adding or reordering its constants changes which row an
   * item gets. Each row gets the controller's current row count as its index, which is the
   * position it takes when renderDataset appends it next. Ordinal 0, any ordinal above 11, and a
   * null item give null. Example: ordinals 1, 0, 8 yield EditTextRow(0), no row, VitalRow(1).
   */
  private fun generateRowFromItemType(dtItem: MeasurementItem?): ParameterRow? {
    val controllerTag = datasetAdapter!!.logTag
    var type2Return: ParameterRow? = null
    if (dtItem != null) {
      when (dtItem.displayType.ordinal) {
        1 -> type2Return = EditTextRow(datasetAdapter!!.components.size)
        2 -> type2Return = EditTextRow(datasetAdapter!!.components.size)
        3 -> {
          type2Return =
            EditTextRow(datasetAdapter!!.components.size).also { it.layoutResId = 2131493442 }
        }

        4 -> type2Return =
          VitalItemRow(datasetAdapter!!.components.size, 1).also { it.layoutResId = 2131493446 }

        5 -> {
          type2Return = PanelRow(datasetAdapter!!.components.size)
        }

        6 -> {
          type2Return = EditTextRow(datasetAdapter!!.components.size).also { it.layoutResId = 2131493448 }
        }

        7 -> type2Return =
          OcrImageRow(datasetAdapter!!.components.size)

        8 -> {
          type2Return =
            VitalRow(datasetAdapter!!.components.size)
        }

        9 -> type2Return =
          DropdownRow(datasetAdapter!!.components.size).also { it.layoutResId = 2131493451 }

        10 -> type2Return =
          DateRangeRow(datasetAdapter!!.components.size).also {
            // A date range row starts from the current date and time.
            it.calendar = Calendar.getInstance()
            it.layoutResId = 2131493444
          }

        11 -> type2Return =
          VitalItemRow(datasetAdapter!!.components.size, 0).also {
            // This row gets a Calendar set to now as its valueHolder.
            it.valueHolder = Calendar.getInstance()
            it.layoutResId = 2131493443
          }

        else -> Logger2.warn(controllerTag, "generateRowFromItemType: WARN: Param type unsupported!")
      }
    } else {
      Logger2.warn(controllerTag, "generateRowFromItemType: WARN: dtItem is null!")
    }
    if (type2Return == null) {
      Logger2.warn(
        controllerTag,
        "generateRowFromItemType: WARN: objRet is null!"
      )
    }
    return type2Return
  }

  /**
   * Rebuilds the rows from getDatasetItems. A new controller is created on every call, so the rows
   * and values of a previous render are dropped. The controller takes the module's display mode (0
   * without a config), the stored display preference, the edit flag and the container in rootView,
   * so onCreateView must have run. Each row is wired to the controller, its item and its settings,
   * and its values are reset to empty. The posted VitalsRunnable runs after the current
   * main-thread message, not inline.
   */
  fun renderDataset(isEditMode: Boolean) {
    Logger2.verbose(TAG, String.format("_renderDataset: is edit mode? %s", isEditMode))
    showProgress()
    updateScoreHeader()

    datasetAdapter = DatasetController().also { datasetAdapter = it }
    datasetAdapter!!.setPriority(vtActivity?.vtModule?.config?.displayMode ?: 0)
    // vtActivity must be present; its application context is used to read the stored display
    // preference.
    datasetAdapter!!.userSetting = SettingsHolder.getInstance(vtActivity!!.applicationContext).displayPreference
    datasetAdapter!!.rendered = isEditMode
    datasetAdapter!!.fragment = this
    datasetAdapter!!.container = rootView!!.findViewById<ViewGroup>(R.id.lvVList)



    for (c in getDatasetItems()) {
      Logger2.verbose(datasetAdapter!!.logTag, String.format("dataset type %s", c?.displayType ?: "null"))
      val objRet = generateRowFromItemType(c)
      if (objRet == null) {
        Logger2.warn(datasetAdapter!!.logTag, "addItem: WARN: Type not found!")
        continue
      }
      objRet.builder = datasetAdapter!!
      objRet.editMode = datasetAdapter!!.rendered
      objRet.userSetting = datasetAdapter!!.userSetting
      // c cannot be null here: generateRowFromItemType returns null for a null item, and the loop
      // has already skipped that case.
      objRet.item = c!!

      // Reset the row values
      objRet.originalValue = ""
      objRet.lastValue = ""
      objRet.displayValue = ""
      objRet.extraValue = ""
      datasetAdapter!!.components.add(objRet)
    }

    // set listener
    datasetAdapter!!.renderCallback = DispatchListener(5, this)
    Handler(Looper.getMainLooper()).post(VitalsRunnable(this, 0))
  }

  /**
   * Handles the dataset menu; without actualDataset every item goes to the base class. Every
   * dataset action below returns true (consumed), whatever its outcome.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val dsTmp = actualDataset ?: return super.onOptionsItemSelected(item)
    if (item.itemId == R.id.action_ocr) {
      // action_ocr: the OCR module starts a capture for the dataset's ocrDeviceId converted to
      // Int. handled becomes non-null after a start or after a failure toast, which prevents the
      // second toast below. A null module or a null ocrDeviceId leaves it null, so the general
      // failure message shows.
      val moduleOCR = vtActivity?.serviceHelper?.service?.moduleRegistry?.getModule("OCR") as OCRModule?

      if(moduleOCR != null) {
        var handled: Unit? = null
        try {
          val measureUnitId = dsTmp.ocrDeviceId
          if (measureUnitId != null) {
            handled = if (moduleOCR.startOcrCapture(this, measureUnitId.toInt())) {
              Unit
            } else {
              vtActivity?.let {
                ToastUtils.show(it, getString(2131952380))
              }
            }
          }
        }
        catch (ex:Exception) {
          handled = vtActivity?.let {
            ToastUtils.show(it, getString(2131952380))
          }
        }
        if (handled != null) {
          return true
        }
      }

      vtActivity?.let {
        ToastUtils.show(it, getString(2131952380))
      }
      return true
    }
    else if(item.itemId == R.id.action_ocr_photo) {

      // action_ocr_photo after a capture in this session: shows the first history entry of the
      // first OCR_IMAGE item. first throws NoSuchElementException when there is no such item; the
      // catch swallows it, and the final return true ends the handler without showing anything.
      if (ocrResults != null && ocrText.isNotEmpty()) {
        try {
          val mdIs = getDatasetItems().first { it.displayType == MediaType.OCR_IMAGE }
          if (mdIs.history.size > 0) {
            val pbT = mdIs.history[0]
            vtActivity?.let { act ->
              act.showMediaList(currentPatient, dsTmp.actualId ?: "", mdIs.id ?: "", mdIs.label ?: "", listOf(pbT), 0)
              return true
            }
          }
        } catch (exception: Exception) {
          // no OCR image item to show
        }
      } else {
        // With no capture in this session, the image comes from the saved dataset's OCR_IMAGE
        // items. The return inside forEach is a non-local return from onOptionsItemSelected,
        // because forEach is inline, so the first item with history ends the whole handler.
        Logger2.verbose(TAG, "viewOCRImage")
        val dataset = actualDataset
        dataset?.items?.let { datasetItems ->
          datasetItems.forEach { mdI ->
            if (mdI.displayType == MediaType.OCR_IMAGE) {
              if (mdI.history.size > 0) {
                val pbT = mdI.history[0]
                vtActivity?.let { act ->
                  act.showMediaList(currentPatient, dataset.actualId ?: "", mdI.id ?: "", mdI.label ?: "", listOf(pbT), 0)
                }
                return true
              }
              // Without history, the value must split on ':' into exactly two parts: the remote id
              // and the file name. Example: "ab12:OCR.jpg" gives id "ab12" and file "OCR.jpg";
              // "ab12" or "a:b:c" splits into 1 or 3 parts and shows an error instead.
              if(mdI.value != null && mdI.value!!.isNotEmpty()) {
                val split = mdI.value!!.split(":")
                if (split.size != 2) {
                  androidx.savedstate.SavedStateHelpers.logInfo(
                    "action_ocr_photo:: error on parsing ocr image value %s",
                    1,
                    TAG,
                    arrayOf<Any?>(mdI.value)
                  )
                  vtActivity?.let { act ->
                    ToastUtils.show(act, context?.getString(2131952781))
                  }
                  return true
                }

                val guid = split[0]
                val fileLoc = split[1]
                val ri = PlaybackSession()
                ri.displayType = MediaType.OCR_IMAGE
                ri.name = fileLoc
                val riR = RemoteInfo()
                riR.itemId = mdI.id
                riR.id = guid
                riR.fileName = fileLoc
                ri.updateRemoteInfo(riR)

                // refresh
                mdI.history.clear()
                mdI.history.add(ri)

                vtActivity?.let { act ->
                  act.showMediaList(currentPatient, dataset.actualId ?: "", mdI.id ?: "", mdI.label ?: "", listOf(ri), 0)
                }
              }
            }
          }
          return true
        }
      }
      return true
    } else if(item.itemId == R.id.action_delete) {
    // action_delete needs a connected service and the DATASET_DELETE permission; each failure ends
    // with a message. The reason field is multi-line, showing six lines and allowing three to
    // twenty. Without a dialogHelper nothing opens, yet the item is still consumed.
    val tmpDataSet = standardDataset
    androidx.savedstate.SavedStateHelpers.logInfo("deletePressed: dataset id=%s", 1, TAG, arrayOf<Any?>(tmpDataSet?.actualId))
    vtActivity?.let { act ->
      if (act.serviceHelper?.service?.isConnected() != true) {
        ToastUtils.show(act, getString(2131952752))
        return true
      }
      if (!act.hasPermission("DATASET_DELETE")) {
        ToastUtils.show(act, getString(2131952728))
        return true
      }

      if (act.dialogHelper != null) {
        val context = requireContext()
        val title = getString(2131952697)
        // The positive button runs the deletion, with the reason typed, through this callback. The
        // dialog can only be closed with its buttons, not with back or an outside tap.
        val callback = CallbackHandler(3, this)
        val positiveText = ContextCompat.getString(requireContext(), 2131951871)
        val negativeText = ContextCompat.getString(requireContext(), 2131952670)
        val builder = AlertDialog.Builder(context)
        builder.setCancelable(false)
        builder.setTitle(title)
        val layout = TextInputLayout(context, null)
        val text = EditText(context)
        text.setId(2131296855)
        text.setHint(2131951765)
        text.setInputType(131073)
        text.setSingleLine(false)
        text.setImeOptions(1073741824)
        text.setVerticalScrollBarEnabled(true)
        text.setMovementMethod(ScrollingMovementMethod.getInstance())
        text.setScrollBarStyle(16777216)
        text.setLines(6)
        text.setMinLines(3)
        text.setMaxLines(20)
        val group = FrameLayout(context)
        // The margins are 20 dp on the sides, 10 dp above and 4 dp below, converted with
        // FABUIUtils.dpToPx.
        val params = FrameLayout.LayoutParams(-1, -2)
        params.setMargins(FABUIUtils.dpToPx(context, 20.0f), FABUIUtils.dpToPx(context, 10.0f),
          FABUIUtils.dpToPx(context, 20.0f), FABUIUtils.dpToPx(context, 4.0f))
        layout.setLayoutParams(params)
        layout.addView(text)
        group.addView(layout)
        builder.setView(group)
        builder.setPositiveButton(positiveText) { _, _ -> callback.onSuccess(text.text.toString()) }
        builder.setNegativeButton(negativeText, DismissClickListener())
        builder.show()
        return true
      }
    }
    return true
      } else if(item.itemId == R.id.action_cancel) {
        // action_cancel: the pending "DATASET" analytics event, if there is one, is taken from the
        // recorder, tagged with REASON CANCEL and an abort count of 1, and recorded. Then the
        // dataset closes, and navigation goes back through the back-pressed dispatcher.
        val msg = "cancelPressed"
        Logger2.verbose(TAG, msg)
        val rec = (EventRecorder.instance.get() as Recorder).takeEvent("DATASET")
        if (rec != null) {
          rec.addTag(Tag.REASON, "CANCEL")
          rec.addMeasure("DATASET_ABORTED_CNT", 1)
          EventRecorder.recordEvent(rec)
        }
        vtActivity?.closeDataset()
        vtActivity?.onBackPressedDispatcher?.onBackPressed()
        return true
      }
    return super.onOptionsItemSelected(item)
  }

  /**
   * Asks the activity to download one media file for the current patient and actualDataset's
   * actualId, passing patId on. A missing dataset or activity only logs a warning.
   */
  override fun downloadMediaRequest(playbackSession: PlaybackSession, patId: String?, bedId: String?) {
    super.downloadMediaRequest(playbackSession, patId, bedId)
    val actualDataset = actualDataset
    if (actualDataset != null) {
      vtActivity?.let { act ->
        act.downloadDatasetMedia(currentPatient!!.patientId, actualDataset.actualId ?: "", patId ?: "", playbackSession)
        return
      }
    }
    Logger2.warn(TAG, "downloadMediaRequest:: WARN: dataset is null")
  }

  /**
   * Receives the dataset structure for a new entry. An error shows its message and leaves the
   * screen. Otherwise the response becomes standardDataset, and a deep copy becomes actualDataset,
   * so edits never change the received lists. The rows are rendered, and "DATASET" tracking starts
   * as DATASET_SAVE, tagged with the standard id. listItems must be non-null when there is no
   * error, or the !! throws after rendering.
   */
  fun onVTGetPatientStandardDatasetStructureResponse(
    bedId: String?,
    standardDatasetId: String?,
    listItems: DatasetHolder?,
    error: ValidationResult?
  ) {
    val itemsSize = listItems?.items?.size ?: "null"
    val msg = String.format("onVTGetPatientStandardDatasetStructureResponse: error=%s, dataset items size=%s", error, itemsSize)
    Logger2.debug(TAG, msg)
    error?.let {
        ToastUtils.show(activity, error.formatMessage())

      if (activity != null) {
        activity!!.onBackPressed()
      }
      return
    }

    standardDataset = listItems
    actualDataset = copyDataset(listItems)
    renderDataset(actualMode)
    updateMenuItems()

    val rec = DatasetEvent().addTag(Tag.TYPE, "SINGLE")
    EventRecorder.startTrackingFor("DATASET", "DATASET_SAVE", rec.addTag(Tag.ID, listItems!!.standardId))
  }

  fun onVTGetPatientActualDatasetResponse(vtPatientId: String?, response: DatasetHolder?, error: ValidationResult?) {
    Logger2.verbose(TAG, "onVTGetPatientActualDatasetResponse")
    // On error the screen is left and nothing is rendered. Otherwise response must be non-null for
    // the event below.
    error?.let {
      ToastUtils.show(activity, error.formatMessage())
      activity?.onBackPressed()
      return
    }
    standardDataset = response
    // As with the structure response, the rows edit a deep copy while standardDataset keeps the
    // answer as received. Tracking starts as DATASET_EDIT, tagged with the actual id.
    actualDataset = copyDataset(response)
    renderDataset(actualMode)
    this.updateMenuItems()

    val rec = DatasetEvent().addTag(Tag.TYPE, "SINGLE")
    EventRecorder.startTrackingFor("DATASET", "DATASET_EDIT", rec.addTag(Tag.ID, response!!.actualId))
  }

  /**
   * Marks every row unchanged first, so no row still reports a change when the base class close
   * runs.
   */
  override fun closeOK() {
    Logger2.verbose(TAG, "closeOK")

    /* Set the list unchanged */
    val controller = datasetAdapter!!
    val locale = Locale.getDefault()
    val rows = controller.components
    Logger2.verbose(controller.logTag, String.format(locale, "setRowsUnchanged: rows: %d", rows.size))
    for (i in rows) {
      i.setChanged(false)
    }
    super.closeOK()
  }

  /**
   * Handles the OCR capture answer for request code 49374; other codes go straight to the base
   * class. With RESULT_OK, data and an OCR module, the result is parsed into ocrResults, replacing
   * any earlier capture even when parsing gives null. If parsing worked and OCR.jpg exists in the
   * module's OUTPUT_CACHE_DIR, the image is uploaded. A failure or a missing module is reported to
   * onUploadOcrImageResponse with a -999 error. A missing image file ends without a message.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    val logStr = String.format(
      Locale.getDefault(),
      "onActivityResult: requestCode=%d, resultCode=%d, data=%s",
      requestCode,
      resultCode,
      data
    )
    Logger2.verbose(TAG, logStr)
    if(requestCode == 49374) {
      if(resultCode == Activity.RESULT_OK && data != null) {
        val moduleOCR = vtActivity?.serviceHelper?.service?.moduleRegistry?.getModule("OCR") as OCRModule?
        moduleOCR?.let {
          ocrResults = OCRModule.parseOcrResult(data)
          val locale = Locale.getDefault()
          androidx.savedstate.SavedStateHelpers.logInfoLocalized(arrayOf<Any?>(ocrResults), 1, locale, "onActivityResult: OCRResult=%s", TAG)
          if(ocrResults != null) {

            val ocrImagePath = File(moduleOCR.preferences.getStringPref("OUTPUT_CACHE_DIR"), "OCR.jpg")
            if (ocrImagePath.exists()) {

              vtActivity?.let { act ->
                val activityTag = act.logTag
                Logger2.debug(activityTag, "uploadVTDatasetMedia:: call")
                val module = act.vtModule
                if (module != null) {
                  try {
                    module.uploadOcrImage(ocrImagePath)
                  } catch (ex: Exception) {
                    ToastUtils.show(act, act.getString(2131951989))
                    Logger2.error(activityTag, "uploadVTDatasetMedia: ERROR: " + ex.message)
                    val errorMessage = act.getString(2131951989)
                    act.onUploadOcrImageResponse(null, null, ValidationResult(errorMessage, -999))
                  }
                } else {
                  Logger2.warn(activityTag, "getVTPatientActualDataset:: WARN: module is null")
                  act.onUploadOcrImageResponse(null, null, ValidationResult("Module not available", -999))
                }
              }

            }
          }
        }
      } else {
        Logger2.info(TAG, "No ocr results")
      }
    }


    super.onActivityResult(requestCode, resultCode, data)
  }

/**
 * Sets menu visibility each time the menu is prepared. Cancel is always shown, and delete only
 * when editing a saved dataset. The send-OCR rule matches updateMenuItems, but on versions before
 * Build.VERSION_CODES.O a message is shown each time. The item lookups come first, because
 * updateMenuItems, called last, works on the stored item fields.
 */
override fun onPrepareOptionsMenu(menu: Menu) {
  val cancelItem: MenuItem? = menu.findItem(R.id.action_cancel)
  cancelItem?.isVisible = true
  var isDeleteItemVisible=false
        isDeleteItemVisible = if(actualMode){
          true
        }else{
          false
        }
        menu.findItem(R.id.action_delete)?.isVisible = isDeleteItemVisible

    var showSendOcr = (!actualMode && actualDataset != null && actualDataset!!.ocrDeviceId != null)
    if (showSendOcr && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
        this.vtActivity?.let {
          ToastUtils.show(it, getString(2131952378))
        }
        showSendOcr = false
      }

  ocrMenuItem = menu.findItem(R.id.action_ocr)
  ocrMenuItem?.isVisible = showSendOcr

    viewOcrMenuItem = menu.findItem(R.id.action_ocr_photo)
    // Visible after a capture in this session; updateMenuItems may also turn it on for a stored
    // OCR image value.
    viewOcrMenuItem?.isVisible = ocrText.isNotEmpty()

    updateMenuItems()
    super.onPrepareOptionsMenu(menu)
  }

  override fun onValid(validator: TextFieldValidator) {
    Logger2.debug(TAG, "onValidationSuccess")
  }

  /**
   * Rebuilds one item's media history from the server's file list. The item is matched by id
   * ignoring case; no match throws NoSuchElementException, which is caught and logged, leaving the
   * history untouched. A null file list clears the history and leaves it empty. Each file becomes
   * a PlaybackSession with the item's display type and the local path from the activity, or an
   * empty path. An error is shown, but the update still runs through to the row rebuild and
   * refresh.
   */
  override fun onVTGetActualDatasetMediasResponse(mobilePlatformID: String?, actualDatasetID: String, itemID: String, remoteFiles: Array<RemoteInfo>?, error: ValidationResult?) {
    super.onVTGetActualDatasetMediasResponse(mobilePlatformID, actualDatasetID, itemID, remoteFiles, error)
    val msg = String.format("onVTGetActualDatasetMediasResponse: itemID=%s, actualDatasetID=%s, mediaSize=%s, error=%s", itemID, actualDatasetID, remoteFiles?.size ?: "0", error)
    Logger2.verbose(TAG, msg)
    error?.let {
      vtActivity?.let {
        ToastUtils.show(it, error.formatMessage())
      }
    }

    val mediaItems = ArrayList<PlaybackSession>()

    try {
      val dsItem =
        getDatasetItems().first { it.id?.equals(itemID, ignoreCase = true) == true }
      dsItem.history.clear()

      remoteFiles?.let {
        for (ri in remoteFiles) {
          val res = PlaybackSession()
          res.name = ri.fileName
          res.displayType = dsItem.displayType
          res.lastItemId = dsItem.id

          res.updateRemoteInfo(ri)
          res.label = vtActivity?.localPathFor(res) ?: ""
          mediaItems.add(res)
        }
      }

      dsItem.history.addAll(mediaItems)
    } catch (ex: Exception) {
      androidx.savedstate.SavedStateHelpers.logInfo("onVTGetActualDatasetMediasResponse:: ERR: %s", 1, TAG, arrayOf<Any?>(ex.message))
    }

    val controller = datasetAdapter!!
    val obj = controller.findComponent(itemID)
    if (obj is MediaRowView) {
      val dispatchListener = controller.getActivity()
      dispatchListener?.let {
        // The row's media grid is rebuilt from the history just refilled.
        val dispatchTask = Runnable { obj.initMediasView() }

        dispatchListener.runOnUiThread(dispatchTask)
      }
    }

    controller.refresh()
  }

  /**
   * Deep-copies a dataset and prepares it for editing. Items, their options and their media
   * history go into new lists, so changes to the copy's items and lists leave the original as it
   * was. Fields not assigned here keep MeasurementItem's defaults. A null original gives null, and
   * a null items list gives an empty one. Categories are then normalized, list values resolved and
   * items sorted.
   */
  fun copyDataset(original: DatasetHolder?): DatasetHolder? {
    if (original == null) {
      return null
    }
    val result = DatasetHolder(1)
    result.actualId = original.actualId
    result.dateTimeClinicalUTC = original.dateTimeClinicalUTC
    result.standardId = original.standardId
    result.name = original.name
    result.nameTranslated = original.nameTranslated
    result.type = original.type
    result.items = ArrayList<MeasurementItem>()

    if(original.items != null) {
        for (c in original.items!!) {
          result.items?.apply {
            val newC = MeasurementItem()
            newC.id = c.id
            newC.name = c.name
            newC.label = c.label
            newC.unit = c.unit
            newC.description = c.description
            newC.displayType = c.displayType
            newC.value = c.value
            newC.category = c.category
            newC.format = c.format
            newC.sortOrder = c.sortOrder
            newC.hasThreshold = c.hasThreshold
            newC.minValue = c.minValue
            newC.maxValue = c.maxValue
            newC.labelTranslated = c.labelTranslated
            newC.subtitle = c.subtitle


            newC.dataSource = c.dataSource
            newC.group = c.group
            newC.isVisible = c.isVisible
            newC.lastUpdated = c.lastUpdated
            newC.ocrParameterId = c.ocrParameterId
            newC.isPrimary = c.isPrimary

            // A null option list becomes an empty list on the copy, never null.
            newC.options = ArrayList<SelectOption>()
            c.options?.let { sourceOptions ->
              for (s in sourceOptions) {
                newC.options?.apply {
                  val newS = SelectOption()
                  newS.selected = s.selected
                  newS.value = s.value
                  newS.label = s.label
                  newS.defaultLabel = s.defaultLabel
                  newS.id = s.id
                  newS.colorCode = s.colorCode
                  add(newS)
                }
              }
            }
            newC.history = ArrayList<PlaybackSession>()
            for (m in c.history) {
              newC.history.apply {
                val newM = PlaybackSession()
                newM.lastItemId = m.lastItemId
                newM.name = m.name
                newM.label = m.label
                newM.displayType = m.displayType
                m.remoteInfo?.run {
                  newM.updateRemoteInfo(this)
                }

                add(newM)
              }
            }
            add(newC)
          }

        }
      }


    result.helpLink = original.helpLink
    result.ocrDeviceId = original.ocrDeviceId
    result.scoreResult = original.scoreResult
    result.scoreDescription = original.scoreDescription
    result.scoreColorCode = original.scoreColorCode

    result.items?.forEach {

      // An empty category becomes "999.999", and a category without a dot gets ".000" appended, so
      // "12" becomes "12.000". "999.999" already has a dot and passes the second check unchanged;
      // a null category stays null.
      if(it.category?.isEmpty() == true) {
        it.category = "999.999"
      }

      if(it.category != null && !it.category!!.contains('.')) {
        it.category = String.format("%s.%s", (it.category ?: "999"), "000")
      }

      // For LIST items the value arrives as the id of the default option. It is replaced by that
      // option's value only if the option is also selected; otherwise it becomes empty. Example:
      // value "3" with option id "3", selected, value "Normal" gives "Normal"; the same option
      // unselected gives "".
      if(it.displayType == MediaType.LIST) {
        val defaultID = it.value

        it .value = ""

        var found = false
        it.options?.forEach { option ->
          if(option.selected == true && !found && defaultID == option.id) {
            it.value = option.value
            found = true
          }
        }
      } else if(it.displayType == MediaType.OCR_IMAGE) {
        Logger2.debug(TAG, "onVTGetPatientStandardDatasetStructureResponse: media")
      }

    }

    // Sorting happens after normalization, so the comparator sees the rewritten categories; an
    // empty list is left as it is.
    if(result.items?.isNotEmpty() == true) {
      val sortedItems = result.items!!.sortedWith(KindComparator(19))
      result.items = sortedItems as MutableList<MeasurementItem>
    }

    return result
  }

}
