package app.diary

import app.base.ApiClient
import com.dorsaza.app.digistatmobile.modules.diary.DRModule

class DiaryUserStore(userName: String?, password: String?) : ApiClient(userName, password) {
    @JvmField
    var userId: String? = null
    @JvmField
    var label: String? = null
    @JvmField
    var diaryModule: DRModule? = null

    /**
     * userId is assigned before addHeader, so the "ums-user-id" header carries the new value.
     */
    fun setUserId(userID: String) {
        userId = userID
        androidx.savedstate.a_2.o("setUserID: %s", 1, tag, arrayOf<Any?>(userID))
        addHeader("ums-user-id", userId)
    }
}
