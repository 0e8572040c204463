package app.online.pages

import app.base.ApiClient
import com.dorsaza.app.digistatmobile.modules.online.OLModule
import com.dorsaza.commonlib.network.http.HttpClient

class OnlineSession(username: String, password: String) : ApiClient(username, password) {

    var apiSegment: String = ""
    var olModule: OLModule? = null

    /** The API path segment of the online web services, as the request URLs name it. */
    val apiVersion: String
        get() = apiSegment
    val apiName: String
        get() = apiSegment
    val logTag: String
        get() = tag
    val httpClient: HttpClient?
        get() = client

    init {
        tag = OnlineSession::class.java.simpleName
    }

    /** Points the session's HTTP client at the online web services at [baseUrl]. */
    fun setBaseUrl(baseUrl: String) {
        initHttpClient(baseUrl)
    }
}
