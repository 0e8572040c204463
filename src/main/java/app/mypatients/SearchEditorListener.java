/*
 * Runs the owner's patient search when the keyboard sends the Send action, or when the Enter key
 * is pressed down. The two mode branches perform the same check.
 */
package app.mypatients;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class SearchEditorListener implements TextView.OnEditorActionListener
{
    public final PatientSearchFragment owner;

    public final int mode;

    @SuppressWarnings("SameParameterValue")
    public SearchEditorListener(PatientSearchFragment owner, int mode)
    {
        this.owner  = owner;
        this.mode   = mode;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
    {
        switch (mode)
        {
        case 0:
            // With IME_NULL the event carries the Enter key. Only ACTION_DOWN passes, so the
            // matching key-up does not start a second search. Returning true consumes the action.
            if ((actionId == EditorInfo.IME_ACTION_SEND) || ((actionId == EditorInfo.IME_NULL) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
            {
                owner.performSearch();
                return true;
            }
            return false;
        default:
            if ((actionId == EditorInfo.IME_ACTION_SEND) || ((actionId == EditorInfo.IME_NULL) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
            {
                owner.performSearch();
                return true;
            }
            return false;
        }
    }
}
