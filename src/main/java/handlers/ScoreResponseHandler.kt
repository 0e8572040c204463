package handlers

import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.ScoreCalculationResultDTO
import com.dorsaza.commonlib.exception.CodedError
import functions.Function2
import vitals.dataset.ApiService

/**
 * Hands the score the server calculated for a standard dataset's values to the service's module.
 */
class ScoreResponseHandler(
    val apiService: ApiService,
    val patientId: String,
    val standardDatasetId: String,
    val items: LinkedHashMap<String, String>
) : Function2<Any?, Any?, Any?> {

    override fun invoke(result: Any?, error: Any?): Any? {
        val module = apiService.module ?: return null
        module.onScoreResponse(patientId, standardDatasetId, items, result as ScoreCalculationResultDTO?, error as CodedError?)
        return Unit
    }
}
