package app.backpress

import android.webkit.WebView
import android.webkit.WebViewClient
import app.archive.Logger2
import com.dorsaza.app.digistatmobile.NLoginActivity

/**
 * Keeps the address of each page the identity provider shows and runs the token script on it,
 * so a page that carries the token hands it to the activity.
 */
class LoginWebViewClient(val activity: NLoginActivity) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        Logger2.verbose("NLoginActivity", "onPageFinished: url=$url")
        activity.pendingLoginUrl = url
        view.loadUrl(activity.tokenScript)
    }
}
