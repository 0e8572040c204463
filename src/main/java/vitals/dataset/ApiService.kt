package vitals.dataset

import app.archive.Logger2
import app.base.ApiClient
import app.callbacks.ObjectCallback
import app.callbacks.StreamCallback
import app.model4.PlaybackSession
import app.model4.SettingsState
import com.dorsaza.app.digistatmobile.modules.vitals.VTModule
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetBaseDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetConfigurationDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetItemMediaDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetPatientDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.ShortActualDatasetPagedListDTO
import com.dorsaza.commonlib.exception.CodedError
import com.dorsaza.commonlib.network.http.HttpClient
import functions.Function2
import java.io.File

/**
 * Client of the vitals web services: sends each dataset request to the module's base URL and hands
 * the answer to the [VTModule] through the dataset actions.
 */
class ApiService(userName: String?, password: String?) : ApiClient(userName, password) {

    @JvmField
    var module: VTModule? = null

    val logTag: String
        get() = tag
    val listener: VTModule?
        get() = module
    val apiListener: VTModule?
        get() = module
    val httpClient: HttpClient?
        get() = client

    init {
        tag = ApiService::class.java.simpleName
    }

    /** Points the client at the vitals web services at [baseUrl]. */
    fun setBaseUrl(baseUrl: String) {
        initHttpClient(baseUrl)
    }

    /** The headers of every request, with the logged-in user's id. */
    fun buildHeaders(): HashMap<String, String> {
        val result = HashMap(headers)
        val userId = module?.getUserId() ?: ""
        if (userId.isNotEmpty()) {
            result["ums-user-id"] = userId
        }
        return result
    }

    fun getHeaders(): HashMap<String, String> = buildHeaders()

    fun headers(): HashMap<String, String> = buildHeaders()

    private fun callback(type: Class<*>, action: Function2<Any?, Any?, Any?>): ObjectCallback {
        val handler = ObjectCallback(type, 1)
        handler.handler = action
        return handler
    }

    private fun unavailable(name: String, respond: (CodedError) -> Unit): HttpClient? {
        if (module == null) {
            Logger2.verbose(logTag, "$name: IVTApiListener is null")
            return null
        }
        val client = httpClient
        if (client == null) {
            Logger2.verbose(logTag, "$name: httpClient is null")
            respond(CodedError("Http not configured", 500, null))
        }
        return client
    }

    fun getPatientDatasets(patientId: String) {
        val client = unavailable("getPatientDatasets") { module?.onGetPatientDatasetsResponse(patientId, null, it) } ?: return
        val url = String.format("/datasets/%s", patientId)
        Logger2.verbose(logTag, String.format("getPatientDatasets: requesting url %s", url))
        client.getWithParams(url, buildHeaders(), callback(Array<DatasetPatientDTO>::class.java, DatasetFetchAction(this, patientId, 2)))
    }

    fun getPatientActualDataset(patientId: String, actualDatasetId: String) {
        val client = unavailable("getPatientActualDataset") { module?.onGetPatientActualDatasetResponse(actualDatasetId, null, it) } ?: return
        val url = String.format("/dataset/%s/actual/%s", patientId, actualDatasetId)
        Logger2.verbose(logTag, String.format("getPatientActualDataset: requesting url %s", url))
        client.getWithParams(url, buildHeaders(), callback(DatasetBaseDTO::class.java, DatasetFetchAction(this, actualDatasetId, 0)))
    }

    fun getPatientStandardDatasetPaged(patientId: String, standardDatasetId: String, pageNumber: Int, pageSize: Int, reloadPending: Boolean) {
        val client = unavailable("getPatientStandardDatasetPaged") { module?.onGetPatientActualDatasetPagedResponse(patientId, null, it) } ?: return
        val url = String.format("/datasets/%s/standard/%s?pageNumber=%d&pageSize=%d&reloadPending=%s",
            patientId, standardDatasetId, pageNumber, pageSize, reloadPending)
        Logger2.verbose(logTag, String.format("getPatientStandardDatasetPaged: requesting url %s", url))
        client.getWithParams(url, buildHeaders(),
            callback(ShortActualDatasetPagedListDTO::class.java, DatasetFetchAction(this, patientId, 1)))
    }

    fun getActualDatasetMedias(patientId: String, actualDatasetId: String, itemId: String) {
        val client = unavailable("getActualDatasetMedias") {
            module?.onGetActualDatasetMediasResponse(actualDatasetId, itemId, patientId, null, it)
        } ?: return
        val url = String.format("/dataset-item/%s/medias/%s/%s", patientId, actualDatasetId, itemId)
        Logger2.verbose(logTag, String.format("getActualDatasetMedias: requesting url %s", url))
        client.getWithParams(url, buildHeaders(),
            callback(Array<DatasetItemMediaDTO>::class.java, DatedDefaultValueAction(this, actualDatasetId, itemId, patientId, 1)))
    }

    fun downloadActualDatasetMediaFile(patientId: String, actualDatasetId: String, itemId: String, mediaId: String, fileName: String?) {
        val client = unavailable("downloadActualDatasetMediaFile") {
            module?.onDownloadActualDatasetMediaFileResponse(actualDatasetId, patientId, itemId, mediaId, fileName, null, it)
        } ?: return
        val url = String.format("/dataset-item/%s/media/%s/file", patientId, mediaId)
        Logger2.verbose(logTag, String.format("downloadActualDatasetMediaFile: requesting url %s", url))
        val handler = StreamCallback(1)
        handler.handler = DatasetMediaUploadAction(this, actualDatasetId, patientId, itemId, mediaId, fileName)
        client.download(url, buildHeaders(), handler)
    }

    fun uploadDatasetMedia(patientId: String, itemId: String, mediaId: String, file: File) {
        val client = unavailable("uploadDatasetMedia") { module?.onUploadMediaItemResponse(mediaId, file, itemId, patientId, null, it) } ?: return
        val url = String.format("/dataset-item/%s/media/%s", patientId, itemId)
        Logger2.verbose(logTag, String.format("uploadDatasetMedia: requesting url %s", url))
        client.upload(url, file, buildHeaders(), callback(String::class.java, DatasetUploadAction(this, file, mediaId, itemId, patientId)))
    }

    fun uploadOcrImage(file: File) {
        val client = unavailable("uploadOcrImage") { module?.onUploadOcrImageResponse(file, null, it) } ?: return
        val url = "/ocr/image"
        Logger2.verbose(logTag, String.format("uploadOcrImage: requesting url %s", url))
        client.upload(url, file, buildHeaders(), callback(String::class.java, Function2 { response, error ->
            module?.onUploadOcrImageResponse(file, response as String?, error as CodedError?)
        }))
    }

    fun updatePatientDatasetConfiguration(patientId: String, state: SettingsState, enabled: Boolean) {
        val dto = DatasetConfigurationDTO().apply {
            StandardId = state.value
            Reminder = state.originalFlag
            Enabled = state.flag
            Interval = state.originalCount
            UserId = module?.getUserId()
        }
        val client = unavailable("updatePatientDatasetConfiguration") {
            module?.onUpdatePatientDatasetConfigurationResponse(patientId, dto, enabled, null, it)
        } ?: return
        val url = String.format("/datasets/%s/configuration", patientId)
        Logger2.verbose(logTag, String.format("updatePatientDatasetConfiguration: requesting url %s", url))
        client.postWithParamsCallback(url, dto, buildHeaders(),
            callback(String::class.java, DatasetConfigurationAction(this, patientId, dto, enabled)))
    }
}
