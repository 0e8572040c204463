package com.dorsaza.app.digistatmobile.modules.vitals

import app.archive.Logger2
import app.model4.RemoteInfo
import app.model4.SelectOption
import app.model4.SettingsState
import app.validation.ValidationResult
import app.modules2.ModuleBase
import app.model6.StateModel
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import app.dataset.ValueHolder
import app.validation2.mapActualDatasetHistories
import app.validation2.mapDataset
import app.validation2.mapPatientDatasets
import app.settings2.PropertyEntry
import app.common.CallbackHandler
import app.vitals.datasets.VitalsBaseFragment
import util.StringUtils
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.AvailableDatasetPatientDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetBaseDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetConfigurationDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetItemMediaDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetPatientDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetSubItemDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatedDefaultValueItemDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.SavingDatasetDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.ScoreCalculationResultDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.ShortActualDatasetPagedListDTO
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.commonlib.exception.CodedError
import app.model4.PlaybackSession
import moduleinfo.ModuleInfo
import vitals.VitalsDialogRunnable
import vitals.VitalsListRunnable
import vitals.VitalsRefreshRunnable
import app.dataset.NameRecord
import app.dataset.TripleRecord
import app.dataset.ActualDatasetEditedRecord
import xml.ParsedMessage
import vitals.VitalsUpdateRunnable
import vitals.VitalsValueRunnable
import java.io.File
import java.io.InputStream
import vitals.dataset.ApiService

/**
 * The vitals module: receives the answers of the vitals web services and hands each one, on the
 * UI thread, to the visible fragments of the attached [VTActivity].
 */
class VTModule : ModuleBase() {

    val logTag = "VTModule"

    companion object {
        const val PERMISSION_GROUP_NAME = "VITALSMOBILE"
    }

    /**
     * Set while a [VTActivity] is between onServiceBound and onPause; answers that arrive without
     * it are dropped.
     */
    var activity: VTActivity? = null

    /** Client of the vitals web services, made once the server names their base URL. */
    var apiService: ApiService? = null

    /** The web services' user, from the WebModulesUser option. */
    var username: String? = null
    var password: String? = null

    /** The module's web API configuration, as last received. */
    var config: ModuleInfo? = null

    /** Last answers kept for a screen that attaches later. */
    var patientDatasets: ArrayList<DatasetPatientDTO>? = null
    var availableDatasets: Array<AvailableDatasetPatientDTO>? = null
    val actualDatasets = HashMap<String, DatasetBaseDTO>()
    val pagedDatasets = HashMap<String, ShortActualDatasetPagedListDTO>()
    val subItems = HashMap<String, DatasetSubItemDTO>()

    /** The logged-in user's id, or "" when nobody is logged in. */
    /** The domain's beds with a patient, one row each, as the patient list shows them. */
    val patientAlarms: ArrayList<StateModel?>
        get() {
            val rows = ArrayList<StateModel?>()
            val domain = this.serviceHolder?.getModule("Domain") as? DomainModule ?: return rows
            for (item in domain.buildDomainItems(true)) {
                val row = StateModel()
                row.item = item
                rows.add(row)
            }
            return rows
        }

    fun getUserId(): String {
        val userModule = this.serviceHolder?.getModule("User") as? UserModule ?: return ""
        return userModule.session?.userId ?: ""
    }

    override fun onDataUpdated(propertyEntry: PropertyEntry) {
        if (propertyEntry.name == "WebModulesUser") {
            val value = StringUtils.decodeBase64(propertyEntry.value)
            this.username = app.util.ToastUtils.decode(value.optString("Username"))
            this.password = app.util.ToastUtils.decode(value.optString("Password"))
            this.apiService?.setUserCredential(this.username, this.password)
        }
    }

    override fun onWebApiConfiguration(moduleInfo: ModuleInfo) {
        super.onWebApiConfiguration(moduleInfo)
        this.config = moduleInfo
        val baseUrl = moduleInfo.baseUrl
        if (baseUrl.isNullOrEmpty()) {
            Logger2.debug(logTag, "onWebApiConfiguration::service endpoint is empty")
            return
        }
        Logger2.debug(logTag, "onWebApiConfiguration::service endpoint: " + baseUrl)
        this.apiService = ApiService(this.username, this.password).apply {
            module = this@VTModule
            setBaseUrl(baseUrl)
        }
    }

    fun uploadDatasetMedia(patientId: String, itemId: String, mediaId: String, file: File, media: PlaybackSession) {
        Logger2.verbose(logTag, String.format("uploadDatasetMedia: mediaId=%s, name=%s", mediaId, media.name))
        val service = this.apiService
        if (service == null) {
            onUploadMediaItemResponse(mediaId, file, itemId, patientId, null,
                CodedError("ApiService not available", -999, "ApiService not available"))
            return
        }
        service.uploadDatasetMedia(patientId, itemId, mediaId, file)
    }

    fun uploadOcrImage(file: File) {
        Logger2.verbose(logTag, String.format("uploadOcrImage: file=%s", file))
        val service = this.apiService
        if (service == null) {
            onUploadOcrImageResponse(file, null, CodedError("ApiService not available", -999, "ApiService not available"))
            return
        }
        service.uploadOcrImage(file)
    }

    fun onUploadOcrImageResponse(file: File?, response: String?, error: CodedError?) {
        Logger2.verbose(logTag, String.format("onUploadOcrImageResponse: file=%s, error=%s", file, error))
        this.activity?.onUploadOcrImageResponse(file?.absolutePath, response, toValidation(error))
    }

    private fun toValidation(error: CodedError?): ValidationResult? =
        if (error == null) null else ValidationResult(error.message, error.code)

    private fun post(build: (VTActivity) -> Runnable) {
        val target = this.activity ?: return
        target.runOnUiThread(build(target))
    }

    fun onGetPatientDatasetsResponse(patientId: String?, datasets: ArrayList<DatasetPatientDTO>?, error: CodedError?) {
        Logger2.verbose(logTag, String.format("onGetPatientDatasetsResponse: patientId=%s, error=%s", patientId, error))
        if (error == null) {
            this.patientDatasets = datasets
        }
        post { VitalsListRunnable(it, mapPatientDatasets(datasets) { list -> (list as List<*>).iterator() }, toValidation(error), 0) }
    }

    fun onGetAvailablePatientDatasetsResponse(patientId: String?, datasets: Array<AvailableDatasetPatientDTO>?, error: CodedError?) {
        Logger2.verbose(logTag, String.format("onGetAvailablePatientDatasetsResponse: patientId=%s, error=%s", patientId, error))
        if (error == null) {
            this.availableDatasets = datasets
        }
        post { VitalsListRunnable(it, mapPatientDatasets(datasets?.toList()) { list -> (list as List<*>).iterator() }, toValidation(error), 1) }
    }

    fun onGetPatientActualDatasetResponse(actualDatasetId: String?, dataset: DatasetBaseDTO?, error: CodedError?) {
        Logger2.verbose(logTag, String.format("onGetPatientActualDatasetResponse: id=%s, error=%s", actualDatasetId, error))
        if (actualDatasetId != null && dataset != null) {
            this.actualDatasets[actualDatasetId] = dataset
        }
        val holder = mapDataset(dataset)
        this.activity?.onActualDatasetResponse(actualDatasetId, holder, toValidation(error))
    }

    fun onSaveResponse(patientId: String?, dataset: SavingDatasetDTO?, error: CodedError?) {
        Logger2.verbose(logTag, String.format("onSaveResponse: patientId=%s, actualId=%s, error=%s", patientId, dataset?.ActualId, error))
        this.activity?.onSaveResponse(patientId, null, toValidation(error))
    }

    fun onStructureResponse(patientId: String?, bedId: String?, dataset: DatasetBaseDTO?, error: CodedError?) {
        Logger2.verbose(logTag, String.format("onStructureResponse: patientId=%s, error=%s", patientId, error))
        this.activity?.onStructureResponse(patientId, bedId, mapDataset(dataset), toValidation(error))
    }

    fun onScoreResponse(patientId: String?, standardId: String?, items: LinkedHashMap<String, String>?,
                        score: ScoreCalculationResultDTO?, error: CodedError?) {
        Logger2.verbose(logTag, String.format("onScoreResponse: standardId=%s, error=%s", standardId, error))
        val result = score?.let { dto ->
            ValueHolder(1).apply {
                value = dto.CalculatedValue?.toString() ?: ""
                desc = dto.Description ?: ""
                color = dto.ColorCode ?: ""
            }
        }
        this.activity?.onScoreResponse(patientId, standardId, items, result, toValidation(error))
    }

    fun onGetPatientActualDatasetPagedResponse(patientId: String?, page: ShortActualDatasetPagedListDTO?, error: CodedError?) {
        Logger2.verbose(logTag, String.format("onGetPatientActualDatasetPagedResponse: patientId=%s, error=%s", patientId, error))
        if (patientId != null && page != null) {
            this.pagedDatasets[patientId] = page
        }
        val result = page?.let { CallbackHandler(mapActualDatasetHistories(it.Items), it.IsFirstPage, 0, it.HasNextPage) }
        post { activity ->
            Runnable {
                for (fragment in activity.fragments2)
                    if (fragment is VitalsBaseFragment && fragment.isVisible)
                        fragment.onVTSettingsResponse(patientId, result, toValidation(error))
            }
        }
    }

    fun onGetSubitemFromItemResponse(datasetId: String?, itemId: String?, patientId: String?, subItemId: String?,
                                     subItem: DatasetSubItemDTO?, error: CodedError?) {
        Logger2.verbose(logTag, String.format("onGetSubitemFromItemResponse: itemId=%s, subItemId=%s, error=%s", itemId, subItemId, error))
        if (subItemId != null && subItem != null) {
            this.subItems[subItemId] = subItem
        }
        val option = subItem?.let { dto ->
            SelectOption().apply {
                id = dto.Id
                selected = dto.Checked
                label = dto.LabelTranslated ?: dto.Label
                defaultLabel = dto.Label
                value = dto.Value
                colorCode = dto.ColorCode
            }
        }
        this.activity?.onSubitemFromItem(patientId, itemId, datasetId, subItemId, option, toValidation(error))
    }

    fun onGetDefaultDatedValueResponse(datasetId: String?, itemId: String?, patientId: String?,
                                       value: DatedDefaultValueItemDTO?, error: CodedError?) {
        Logger2.verbose(logTag, String.format("onGetDefaultDatedValueResponse: itemId=%s, error=%s", itemId, error))
        this.activity?.onDefaultDatedValueResponse(patientId, itemId, datasetId, value, toValidation(error))
    }

    fun onGetActualDatasetMediasResponse(datasetId: String?, itemId: String?, patientId: String?,
                                         medias: Array<DatasetItemMediaDTO>?, error: CodedError?) {
        Logger2.verbose(logTag, String.format("onGetActualDatasetMediasResponse: itemId=%s, error=%s", itemId, error))
        val remote = medias?.map { media ->
            RemoteInfo().apply {
                id = media.Id
                this.itemId = media.ItemId
                creationDate = media.CreationDate
                fileName = media.FileName
                hasThumbnail = media.HasThumbnail
            }
        }?.toTypedArray()
        post { VitalsUpdateRunnable(it, patientId, datasetId, itemId, remote, toValidation(error), 1) }
    }

    fun onDownloadActualDatasetMediaFileResponse(datasetId: String?, patientId: String?, itemId: String?, mediaId: String?,
                                                 fileName: String?, stream: InputStream?, error: CodedError?) {
        Logger2.verbose(logTag, String.format("onDownloadActualDatasetMediaFileResponse: mediaId=%s, error=%s", mediaId, error))
        val target = this.activity ?: run { stream?.close(); return }
        var localPath: String? = null
        var failure = toValidation(error)
        if (stream != null && mediaId != null) {
            try {
                val file = target.mediaFile(mediaId, fileName)
                file.parentFile?.mkdirs()
                stream.use { input -> file.outputStream().use { input.copyTo(it) } }
                localPath = file.absolutePath
            } catch (e: Exception) {
                Logger2.error(logTag, "onDownloadActualDatasetMediaFileResponse: ERROR: " + e.message)
                failure = ValidationResult(e.message, -999)
            }
        } else {
            stream?.close()
        }
        target.runOnUiThread(VitalsValueRunnable(target, patientId, datasetId, itemId, mediaId, localPath, failure, 0))
    }

    fun onUploadMediaItemResponse(datasetId: String?, file: File?, itemId: String?, patientId: String?,
                                  response: String?, error: CodedError?) {
        Logger2.verbose(logTag, String.format("onUploadMediaItemResponse: file=%s, error=%s", file, error))
        this.activity?.onUploadMediaItemResponse(patientId, itemId, datasetId, response, toValidation(error))
    }

    fun onUpdatePatientDatasetConfigurationResponse(patientId: String?, configuration: DatasetConfigurationDTO?, enabled: Boolean,
                                                    result: String?, error: CodedError?) {
        Logger2.verbose(logTag, String.format("onUpdatePatientDatasetConfigurationResponse: patientId=%s, enabled=%s, error=%s", patientId, enabled, error))
        val state = configuration?.let { dto ->
            SettingsState().apply {
                value = dto.StandardId
                flag = dto.Enabled
                originalFlag = dto.Reminder
                originalCount = dto.Interval
            }
        }
        post { VitalsDialogRunnable(it, patientId, state, enabled, result, toValidation(error)) }
    }

    /** A record added, edited or deleted at another station, for the visible screens. */
    override fun receive(message: ParsedMessage): Boolean {
        when (message) {
            is ActualDatasetEditedRecord -> post { VitalsRefreshRunnable(it, message.first, message.second, message.third, null, 0) }
            is TripleRecord -> post { VitalsRefreshRunnable(it, message.first, message.second, message.third, null, 1) }
            is NameRecord -> post { VitalsRefreshRunnable(it, message.first, message.second, null, null, 2) }
            else -> return false
        }
        return true
    }

    fun onDatasetDeleted(patientId: String?, actualDatasetId: String?, result: String?, error: CodedError?) {
        Logger2.verbose(logTag, String.format("onDatasetDeleted: patientId=%s, actualDatasetId=%s, error=%s", patientId, actualDatasetId, error))
        this.activity?.onDatasetDeleted(patientId, actualDatasetId, result, toValidation(error))
    }
}
