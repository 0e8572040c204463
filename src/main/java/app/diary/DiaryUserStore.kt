/*
 * Extends ApiClient with diary state: a user id sent as the ums-user-id header, a label, a client
 * id and the DRModule that receives results. Several properties are alternate read paths over the
 * same tag, diaryModule and client fields.
 */
package app.diary

import app.base.ApiClient
import com.dorsaza.commonlib.network.http.HttpClient
import com.dorsaza.app.digistatmobile.modules.diary.DRModule

class DiaryUserStore(userName: String?, password: String?) : ApiClient(userName, password) {
    @JvmField
    var userId: String? = null
    @JvmField
    var label: String? = null
    @JvmField
    var diaryModule: DRModule? = null

    val logTag: String
        get() = tag
    val TAG: String
        get() = tag
    /**
     * Setting listener replaces diaryModule, which apiListener and the kind 0 dispatcher also
     * read.
     */
    var listener: DRModule?
        get() = diaryModule
        set(value) {
            diaryModule = value
        }
    @JvmField
    var clientID: String? = null
    val apiListener: DRModule?
        get() = diaryModule
    val httpClient: HttpClient?
        get() = client

    fun setUserId(userID: String) {
        userId = userID
        // The id is logged before the header is added.
        androidx.savedstate.SavedStateHelpers.logInfo("setUserID: %s", 1, tag, arrayOf<Any?>(userID))
        addHeader("ums-user-id", userId)
    }

    /** Points the client at the diary web services at [endpoint]. */
    fun setServiceEndpoint(endpoint: String) {
        initHttpClient(endpoint)
    }
}
