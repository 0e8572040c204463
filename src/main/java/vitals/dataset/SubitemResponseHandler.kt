package vitals.dataset

import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetSubItemDTO
import com.dorsaza.commonlib.exception.CodedError
import functions.Function2

/**
 * Hands the sub item that the server picked for a list item's value to the service's module.
 */
class SubitemResponseHandler(
    val apiService: ApiService,
    val patientId: String,
    val itemId: String,
    val datasetId: String,
    val subItemId: String
) : Function2<Any?, Any?, Any?> {

    override fun invoke(result: Any?, error: Any?): Any? {
        val module = apiService.module ?: return null
        module.onGetSubitemFromItemResponse(datasetId, itemId, patientId, subItemId, result as DatasetSubItemDTO?, error as CodedError?)
        return Unit
    }
}
