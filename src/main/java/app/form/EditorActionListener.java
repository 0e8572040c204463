/*
 * Turns keyboard confirm actions in a ParamInputPage's editor into a dataset refresh on the host's
 * listener. Both mode branches run the same test, so the mode does not change behaviour.
 */
package app.form;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final ParamInputPage owner;

    public EditorActionListener(ParamInputPage owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    public final int mode;

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        boolean out;
        switch (mode) {
            case 0x00:
                // Search, Done and Next IME actions trigger the refresh, and so does a hardware
                // Enter key. Only the key-down event counts, so one Enter press refreshes once
                // rather than on both down and up. The event is null for plain IME actions, hence
                // the null check.
                if(
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                                actionId == EditorInfo.IME_ACTION_DONE ||
                                actionId == EditorInfo.IME_ACTION_NEXT ||
                                ( event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                ){
                    EditorActionListener.this.owner.getHost().listener.refreshDatasets();
                    // Returning true consumes the action; returning false leaves it to the
                    // editor's default handling.
                    out = true;
                }
                else {
                    out = false;
                }
                break;

            default:
                if(
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                                actionId == EditorInfo.IME_ACTION_DONE ||
                                actionId == EditorInfo.IME_ACTION_NEXT ||
                                ( event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                ){
                    EditorActionListener.this.owner.getHost().listener.refreshDatasets();
                    out = true;
                }
                else {
                    out = false;
                }
        }
        return out;
    }
}
