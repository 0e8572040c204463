/*
 * Compound view that inflates a layout into itself and holds a retry button, an error text and a
 * progress view. Clicks on the retry button go through a ClickDispatcher built with this layout,
 * and setErrorMsg reveals the error text.
 */
package com.dorsaza.app.digistatmobile.ui;

import app.clicks.ClickDispatcher;
import app.archive.Logger2;

import app.events.DiaryEventListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorsaza.app.digistatmobile.R;

public class DGMRetryButtonLayout  extends LinearLayout {
    public final String tag="DGMRetryButtonLayout";
    public DiaryEventListener  clickListener;
    public final View      retryButton;
    public final TextView  errorText;
    public final View      progressView;

    public DGMRetryButtonLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(2131493349,this);

        retryButton=findViewById(R.id.retryButton);
        errorText=findViewById(R.id.errorText);
        progressView=findViewById(R.id.progressBar);

        // The click handler is wired only when both the button and the error text were found;
        // otherwise a warning is logged and the button gets no click handling.
        if ( retryButton != null && errorText != null ) {
            retryButton.setOnClickListener( new ClickDispatcher( 25, DGMRetryButtonLayout.this ) );
        } else {
            Logger2.warn(tag, "constructor: WARN: missing some views!!!!");
        }
    }



    //
    // PUBLIC METHODS
    //
    public void setErrorMsg(String msg) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(msg);
    }

    /**
     * Takes a DiaryEventListener, so it overloads View.setOnClickListener rather than overriding
     * it, and only stores the listener in the public field.
     */
    public void setOnClickListener(DiaryEventListener listener) {
        clickListener = listener;
    }
}
