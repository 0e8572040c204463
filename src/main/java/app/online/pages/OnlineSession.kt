package app.online.pages

import app.base.ApiClient
import com.dorsaza.app.digistatmobile.modules.online.OLModule

class OnlineSession(username: String, password: String) : ApiClient(username, password) {

    val apiSegment: String = ""
    var olModule: OLModule? = null

    init {
        tag = OnlineSession::class.java.simpleName
    }
}
