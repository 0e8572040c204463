/*
 * Editor action listener whose kind, fixed at construction, decides how target is cast and what a
 * confirm key does. Kind 0 logs in on a LoginActivityBase, and kind 1 finishes selection on a
 * ParamInputPage host. Kind 2 validates a LocationSelectionFragment and asks for confirmation, and
 * any other kind clicks a View. The target must have the type its kind expects, or the cast throws
 * ClassCastException.
 */
package app.backpress;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.archive.Logger2;
import app.form.ParamInputPage;
import app.vitals.row.CallbackHandler;
import identity.ui.LocationSelectionFragment;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.LoginActivityBase;
import com.dorsaza.app.digistatmobile.R;

public final class MultiActionEditorListener implements TextView.OnEditorActionListener {
    public final int kind;
    public final Object target;

    public MultiActionEditorListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        Object obj = this.target;
        switch (this.kind) {
            case 0:
                LoginActivityBase loginActivityBase = (LoginActivityBase) obj;
                // A confirm key means IME action 4 (send), or an Enter (66) key-down with action
                // id 0; keyEvent is only read when the action id is 0.
                if (i != 4 && (i != 0 || keyEvent.getAction() != 0 || keyEvent.getKeyCode() != 66)) {
                    return false;
                }
                loginActivityBase.makeLogin();
                return true;
            case 1:
                ParamInputPage paramInputPage = (ParamInputPage) obj;
                // Action ids 3, 6 and 5 are EditorInfo search, done and next; each one finishes
                // the selection without looking at the key event.
                if (i == 3 || i == 6 || i == 5) {
                    paramInputPage.getHost().finishSelected();
                    return true;
                } else if (keyEvent == null || keyEvent.getAction() != 0 || keyEvent.getKeyCode() != 66) {
                    return false;
                } else {
                    paramInputPage.getHost().finishSelected();
                    return true;
                }
            case 2:
                if (i != 4 && (i != 0 || keyEvent.getAction() != 0 || keyEvent.getKeyCode() != 66)) {
                    return false;
                }
                Logger2.debug("d", "CLICK");
                LocationSelectionFragment locationSelectionFragment = (LocationSelectionFragment) obj;
                locationSelectionFragment.activity.hideKeyboard();
                // The dialog shows only for valid input and an attached activity, but true is
                // returned either way, so the key is consumed even when nothing appears.
                if (locationSelectionFragment.isInputValid()) {
                    BaseActivity baseActivity = locationSelectionFragment.activity;
                    if (baseActivity != null) {
                        baseActivity.connectionHelper.showConfirmDialog(locationSelectionFragment.getString(R.string.msg_default_server_location_error), new CallbackHandler(21, locationSelectionFragment));
                    }
                }
                return true;
            default:
                View view = (View) obj;
                if (i != 4 && (i != 0 || keyEvent.getAction() != 0 || keyEvent.getKeyCode() != 66)) {
                    return false;
                }
                // Passes the confirm key on to the view's click handling.
                view.performClick();
                return true;
        }
    }
}
