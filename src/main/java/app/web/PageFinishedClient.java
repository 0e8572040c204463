/*
 * Once the WebView finishes loading a page, pushes the HTML captured at construction into the
 * WebView also captured then, ignoring the callback's own view argument. Mode 0 treats that view
 * as an HtmlTextEditor and calls setText. Other modes log the URL and HTML under the HtmlView tag
 * and use HtmlView.setTextOn.
 */
package app.web;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorsaza.commonlib.html.HtmlTextEditor;
import com.dorsaza.commonlib.html.HtmlView;

public final class PageFinishedClient extends WebViewClient {
    public final int mode;
    public final WebView webView;
    public final String html;

    public PageFinishedClient(WebView v, String e, int mode) {
        this.mode = mode;
        webView = v;
        html = e;
    }

    @Override
    public final void onPageFinished(WebView v, String s) {
        WebView wv = this.webView;
        String h = this.html;

        switch (this.mode) {
            case 0: {
                String message = "onPageFinished::setText: url" + '=' + '[' + s + ']';
                Log.v("HtmlTextEditor", message);

                // In mode 0 the stored WebView must be an HtmlTextEditor, and in other modes an
                // HtmlView, or the cast throws ClassCastException.
                HtmlTextEditor e = (HtmlTextEditor) wv;
                e.setText(h);
                return;
            }
            default: {
                String message = "onPageFinished::setText: url" + '=' + '[' + s + ']';
                Log.v("HtmlView", message);

                message = "onPageFinished::setText: html" + '=' + '[' + h + ']';
                Log.v("HtmlView", message);

                HtmlView.setTextOn((HtmlView) wv, h);
                return;
            }
        }
    }
}
