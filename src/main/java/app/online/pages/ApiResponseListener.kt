package app.online.pages

import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientDataAsRowDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientDeviceEventDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientLabDataDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientMicroDataDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientMicroDetailsDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.ValidationHistoryDataItemDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.ValidationHistoryResponseDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.WidgetDTO
import com.dorsaza.commonlib.exception.CodedError
import functions.Function2

/**
 * Hands the answer of an online web service request to the online module's handler for it. The
 * kind names the request: 0 validation history, 1 device events, 2 patient data as rows, 3 page
 * widgets, 4 microbiology details, 5 microbiology data, 6 laboratory data, 7 unformatted value.
 */
class ApiResponseListener(val session: OnlineSession, val kind: Int) : Function2<Any?, CodedError?, Unit?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: Any?, error: CodedError?): Unit? {
        val module = session.olModule ?: return null
        when (kind) {
            0 -> module.onValidationHistoryResponse(
                (result as Array<ValidationHistoryDataItemDTO>?)?.let { ValidationHistoryResponseDTO(it) }, error)
            1 -> module.onPatientDeviceEventsResponse(result as Array<PatientDeviceEventDTO>?, error)
            2 -> module.onPatientDataRowResponse(result as PatientDataAsRowDTO?, error)
            3 -> module.onPageWidgetsResponse(result as Array<WidgetDTO>?, error)
            4 -> module.onPatientMicroDetailsResponse(result as PatientMicroDetailsDTO?, error)
            5 -> module.onPatientMicroDataResponse(result as PatientMicroDataDTO?, error)
            6 -> module.onPatientLabDataResponse(result as PatientLabDataDTO?, error)
            7 -> module.onUnformattedValue(result as String?, error)
        }
        return Unit
    }
}
