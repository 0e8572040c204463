package app.online.pages

import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PageDTO
import com.dorsaza.commonlib.exception.CodedError
import functions.Function2

/**
 * Hands a patient pages answer to the online module: with kind 0 the list of pages, with kind 1
 * the one page asked for; [requestTag] names the patient the request was made for.
 */
class PageResponseHandler(
    val session: OnlineSession,
    val requestTag: String?,
    val kind: Int,
) : Function2<Any?, CodedError?, Unit?> {

    override fun invoke(result: Any?, error: CodedError?): Unit? {
        val module = session.olModule ?: return null
        @Suppress("UNCHECKED_CAST")
        when (kind) {
            0 -> module.onPagesResponse(requestTag, result as Array<PageDTO>?, error)
            else -> module.onPageResponse(requestTag, result as PageDTO?, error)
        }
        return Unit
    }
}
