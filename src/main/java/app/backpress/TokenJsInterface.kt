package app.backpress

import android.webkit.JavascriptInterface
import app.archive.Logger2
import com.dorsaza.app.digistatmobile.NLoginActivity

/**
 * Receives the decoded token from the login page and starts the login with it.
 */
class TokenJsInterface(val activity: NLoginActivity) {

    @JavascriptInterface
    fun tokenReceiver(token: String?) {
        if (token.isNullOrEmpty()) {
            Logger2.warn("NLoginActivity", "tokenReceiver: WARN: empty token")
            return
        }
        Logger2.verbose("NLoginActivity", "tokenReceiver: token received")
        activity.runOnUiThread {
            activity.pendingLoginUrl = token
            activity.makeLogin()
        }
    }
}
