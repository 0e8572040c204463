/*
 * Moves input focus to the given text field as soon as the dialog it is attached to is shown.
 */
package app.backpress;

import android.content.DialogInterface;
import android.widget.EditText;

public final class FocusOnShowListener implements DialogInterface.OnShowListener {
   public final EditText input;

   public FocusOnShowListener(EditText input) {
      this.input = input;
   }

   @Override
   public final void onShow(DialogInterface dialog) {
      this.input.requestFocus();
   }
}
