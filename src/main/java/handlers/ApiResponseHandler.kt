package handlers

import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetBaseDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.SavingDatasetDTO
import com.dorsaza.commonlib.exception.CodedError
import functions.Function2
import vitals.dataset.ApiService

/**
 * Hands a vitals web service answer to the service's module. Kind 1 is the answer to a dataset
 * save, with the saved dataset as payload; kind 2 the structure of a standard dataset, with the
 * bed id as payload.
 */
class ApiResponseHandler(
    val apiService: ApiService,
    val patientId: String,
    val payload: Any?,
    val kind: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(result: Any?, error: Any?): Any? {
        val module = apiService.module ?: return null
        when (kind) {
            1 -> module.onSaveResponse(patientId, payload as SavingDatasetDTO?, error as CodedError?)
            else -> module.onStructureResponse(patientId, payload as String?, result as DatasetBaseDTO?, error as CodedError?)
        }
        return Unit
    }
}
