package app.backpress

import android.webkit.WebView
import android.webkit.WebViewClient
import app.archive.Logger2
import com.dorsaza.app.digistatmobile.NLoginActivity

/**
 * Runs the token script on each page the identity provider shows, so a page that carries the
 * token hands it to the activity.
 */
class LoginWebViewClient(val activity: NLoginActivity) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        Logger2.verbose("NLoginActivity", "onPageFinished: url=$url")
        view.loadUrl(activity.tokenScript)
    }
}
