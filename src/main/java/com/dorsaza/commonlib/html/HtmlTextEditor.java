package com.dorsaza.commonlib.html;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONObject;

import app.web.ConsoleChromeClient;
import app.web.JsBridge;
import app.web.KeyboardVisibilityHelper;
import app.web.PageFinishedClient;

/**
 * Rich text editor: a web view that shows a Summernote page. The page hands the edited text back
 * through the "Android" JavaScript interface into currentText.
 */
public class HtmlTextEditor extends WebView {

	/** The text last set or received from the page. */
	public volatile String currentText = "";
	/** Toolbar variant of the editor page. */
	public int ackOptions = 1;
	/** Language of the editor's labels, the device's language code. */
	public final String language;
	public KeyboardVisibilityHelper keyboardVisibilityHelper = null;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public HtmlTextEditor(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		this.language = Locale.getDefault().getLanguage();
		getSettings().setJavaScriptEnabled(true);
		getSettings().setAllowFileAccess(true);
		addJavascriptInterface(new JsBridge(this), "Android");
		setWebChromeClient(new ConsoleChromeClient(0));
	}

	public final void setEditorType(int editorType) {
		this.ackOptions = editorType;
	}

	/**
	 * Puts text into the editor now, and again once the page has finished loading.
	 */
	public final void setText(String text) {
		this.currentText = text == null ? "" : text;
		Log.v("HtmlTextEditor", "setText");
		setWebViewClient(new PageFinishedClient(this, this.currentText, 0));
		evaluateJavascript("if (window.$) { $('#summernote').summernote('code', "
				+ JSONObject.quote(this.currentText) + "); }", null);
	}
}
