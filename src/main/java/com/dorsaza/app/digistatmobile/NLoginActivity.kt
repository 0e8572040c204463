/*
 * Shows a WebView login page at the configured authUrl with a fresh nonce appended, after clearing
 * the WebView cache, history and all cookies. A TokenJsInterface is registered as AndroidReceiver,
 * the receiver that tokenScript calls. makeLogin starts the service login with pendingLoginUrl.
 */
package com.dorsaza.app.digistatmobile

import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ImageView
import app.cynelio.domain.ClickHandler
import app.archive.Logger2
import app.backpress.LoginWebViewClient
import app.backpress.TokenJsInterface
import settings.QuareriaSettings
import java.util.UUID

class NLoginActivity : LoginActivityBase() {
    var pendingLoginUrl: String? = null
    lateinit var authUrl: String
    /**
     * Created once per activity instance and appended to authUrl with no separator.
     */
    val nonce: UUID = UUID.randomUUID()
    lateinit var myWebView: WebView
    lateinit var standardLoginButton: ImageView

    /**
     * Reads the value of the first element named T and Base64-decodes, with atob, its second
     * dot-separated part. It passes the result to AndroidReceiver.tokenReceiver, and sends nothing
     * when there is no such element or the value has no dot.
     */
    val tokenScript =
        "javascript:(function() { " +
                "  if (document.getElementsByName(\"T\").length > 0) { " +
                "      var token = Array.from(document.getElementsByName(\"T\"))[0].value; " +
                "      var base64Encoded = token.split('.')[1]; " +
                "      if (base64Encoded != null) { " +
                "          AndroidReceiver.tokenReceiver(atob(base64Encoded)); " +
                "      } " +
                "  }" +
                "})()"


    public override fun makeLogin() {
        serviceHelper!!.service.startLogin(pendingLoginUrl)
    }

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        Logger2.debug("NLoginActivity", "onCreate")

        setContentView(R.layout.n_login_activity)
        this.myWebView = findViewById(R.id.n_webview)
        this.standardLoginButton = findViewById(R.id.n_standard_login_button)

        // This name must match AndroidReceiver in tokenScript.
        myWebView.addJavascriptInterface(TokenJsInterface(this), "AndroidReceiver")
        myWebView.settings.javaScriptEnabled = true
        authUrl = QuareriaSettings.getInstance(this).authUrl

        myWebView.clearCache(true)
        myWebView.clearHistory()
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()


        myWebView.loadUrl("$authUrl$nonce")
        myWebView.webViewClient = LoginWebViewClient(this)

        standardLoginButton.setOnClickListener(ClickHandler(4, this))
    }


}
