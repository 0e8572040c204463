/*
 * WebChromeClient whose mode selects its behaviour. Mode 0 logs each page console message under
 * the HtmlTextEditor debug tag, while other modes just defer to the default handler.
 */
package app.web;

import android.net.Uri;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final public class ConsoleChromeClient extends WebChromeClient {
    public final int mode;

    public ConsoleChromeClient(int mode) { this.mode = mode; }

    @Override
    public boolean onConsoleMessage(ConsoleMessage v) {
        switch (this.mode) {
            case 0: {
                StringBuilder builder = new StringBuilder();
                builder.append(v.message());
                builder.append(" -- From line ");
                builder.append(v.lineNumber());
                builder.append(" of ");
                builder.append(v.sourceId());
                Log.d("HtmlTextEditor", builder.toString());

                return super.onConsoleMessage(v);
            }
            default: {
                return super.onConsoleMessage(v);
            }
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> l, FileChooserParams c) {
        // Every mode returns true, claiming the file chooser request.
        switch (this.mode) {
            case 0: {
                return true;
            }
            default: {
                return true;
            }
        }
    }
}
