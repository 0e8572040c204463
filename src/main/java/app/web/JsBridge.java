/*
 * Object exposed to page JavaScript: log forwards a message to verbose logcat, and getText stores
 * the page's HTML into the editor's currentText field.
 */
package app.web;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dorsaza.commonlib.html.HtmlTextEditor;

public final class JsBridge {
    public final HtmlTextEditor editor;

    public JsBridge(HtmlTextEditor v) { editor = v; }

    @JavascriptInterface
    public void log(String msg) {
        Log.v("HtmlTextEditor", msg);
    }

    @JavascriptInterface
    public void getText(String html) {
        editor.currentText = html;
    }
}
