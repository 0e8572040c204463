/*
 * Button listener that reads the text from the dialog's input field and passes it to the
 * callback's onSuccess.
 */
package app.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dorsaza.app.digistatmobile.R;
import app.vitals.datasets.CallbackHandler;

public final class TextInputConfirmListener implements DialogInterface.OnClickListener {

    public final CallbackHandler callback;

    public TextInputConfirmListener(CallbackHandler callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The cast fails unless the listener is attached to an androidx AlertDialog.
        AlertDialog dialogInput = (AlertDialog) dialog;
        EditText textInput = (EditText) dialogInput.findViewById(R.id.EditText_confirmInput);
        // If the dialog has no view with that id, the click is ignored and the callback is not
        // called.
        if (textInput != null) {
            String inputText = textInput.getText().toString();
            callback.onSuccess(inputText);
        }
    }
}
