/*
 * WebView that loads a local page from the app's assets and puts HTML into its htmlbasecontent
 * element through jQuery calls sent with loadUrl. setContent skips the reload when the text is
 * unchanged. Each content change installs a fresh PageFinishedClient with the text, then empties
 * and appends in that order. Releasing a touch calls the click listener.
 */
package com.dorsaza.commonlib.html;

import app.web.ConsoleChromeClient;
import app.web.PageFinishedClient;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;

public class HtmlView extends WebView {

	public static final int INITIAL_STATE = 0x00000000;
	/**
	 * Starts empty, so setContent("") on a new view does nothing.
	 */
	public String content = "";
    public OnClickListener clickListener = null;

	public HtmlView(Context ctx, AttributeSet attrs){
		super(ctx, attrs);
		Log.v("HtmlView", "initPage");

		getSettings().setJavaScriptEnabled(true);
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
		loadUrl("file:///android_asset/textview.html");
		setWebChromeClient(new ConsoleChromeClient(1));
		setHardwareAccelerationEnabled(true);
	}

	/**
	 * Goes straight to setText, so the content field is not updated and the unchanged-text check
	 * is bypassed.
	 */
	public static void setTextOn(HtmlView view, String text) {
		view.setText(text);
	}
	
	private void setText(String text) {
		Log.v("HtmlView", "setText");
		
		setWebViewClient(new PageFinishedClient(this, text, 1));
		loadUrl("javascript:$('#htmlbasecontent').empty();");

		Log.v("HtmlView", "setText:: html=[" + text + "]");
		// The text is escaped so it stays inside the single-quoted JavaScript string literal.
		loadUrl("javascript:$('#htmlbasecontent').append('" + toJsStringContent(text) + "');");

	}

	private static String toJsStringContent(String text) {
		// Sixteen characters of slack leave room for a few escapes before the builder grows.
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '%': sb.append("\\x25"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
	

	@Override
	public final boolean onTouchEvent(MotionEvent event){
		
		Log.v("HtmlView", "onTouchEvent");
		
		// ACTION_MASK removes the pointer-index bits so multi-touch actions match the plain
		// constants.
		switch(event.getAction() & MotionEvent.ACTION_MASK){
		// Fires on every release, including one that ends a scroll or drag.
		case MotionEvent.ACTION_UP:
			Log.d("HtmlView", "onClick");
			if (clickListener != null) {
				clickListener.onClick(this);
			}
			break;
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_CANCEL:
		default:
            break;
		}
		// The event is still handed to WebView so scrolling and links keep working.
		return super.onTouchEvent(event);
	}
	

	public void setContent(String html) {
		
		if(!content.equals(html)) {
			
			content = html;
			setText(html);
		}
	}

	public void setHardwareAccelerationEnabled(boolean enable) {

		// Only logs; the hardware layer is still set below.
		if (enable && isHardwareAccelerated()) {
			Log.i("HtmlView", "setHardwareAccelerationEnabled: WARN: already accelerated!");
		}
		if (enable) {
			setLayerType(LAYER_TYPE_HARDWARE, null);
		}
        else {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	public void setOnClickListener(@Nullable OnClickListener l) {
        Log.v("HtmlView", "setOnClickListener");

        clickListener = l;
        // The listener is kept for the ACTION_UP call above and also registered with the base
        // view.
        super.setOnClickListener(l);
	}
}
