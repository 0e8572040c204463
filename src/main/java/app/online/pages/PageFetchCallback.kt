/*
 * Takes the page list returned by an earlier request, picks the page whose id equals pageId, and
 * sends a GET for that page's full content, with the reply going to a PageResponseHandler. The URL
 * in urlRef is built from the session's apiSegment and the page id, and the query in queryRef is
 * appended when it is not empty. Any exception is logged and reported to the session's olModule as
 * a "Page not found" error with code 500.
 */
package app.online.pages

import app.callbacks.ObjectCallback
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PageDTO
import com.dorsaza.commonlib.exception.CodedError
import com.dorsaza.commonlib.network.http.HttpClient
import androidx.savedstate.SavedStateHelpers
import functions.Function2
import kotlin.jvm.internal.Ref

class PageFetchCallback(
    val urlRef: Ref.ObjectRef<String>,
    val session: OnlineSession,
    val queryRef: Ref.ObjectRef<String>,
    val httpClient: HttpClient,
    val requestTag: String,
    val pageId: Int,
) : Function2<Array<PageDTO>?, CodedError?, Unit?> {

    override fun invoke(pages: Array<PageDTO>?, error: CodedError?): Unit? {
        try {
            // The !! throws on a null list, and first throws when no page matches; both cases end
            // in the catch below.
            val matchingPage = pages!!.first { it.id == pageId }
            urlRef.element = "/api/%s/online/pagesFull/%s".format(session.apiSegment, matchingPage.id)
            if (queryRef.element.length > 0) {
                urlRef.element = "%s%s".format(urlRef.element, queryRef.element)
            }
            val handler = PageResponseHandler(session, requestTag, 1)
            val callback = ObjectCallback(PageDTO::class.java, 2)
            callback.handler = handler
            httpClient.get(urlRef.element, callback)
            return Unit
        } catch (e: Exception) {
            SavedStateHelpers.logWarn("getPatientPage: err %s", 1, session.tag, arrayOf<Any?>(e.message))
            return session.olModule?.onPageResponse(requestTag, null, CodedError("Page not found", 500, null))
        }
    }
}
