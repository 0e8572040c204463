/*
 * Starts a patient search from the search field's keyboard action; both kinds run the same test
 * and call.
 */
package identity.ui;

import android.view.KeyEvent;
import android.widget.TextView;

public final class SearchSubmitListener implements TextView.OnEditorActionListener {
   public final int kind;
   public final PatientSearchFragment fragment;

   public SearchSubmitListener(PatientSearchFragment fragment, int kind) {
      this.kind = kind;
      this.fragment = fragment;
   }

   @Override
   public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      boolean handled;
      switch(this.kind) {
      case 0:
         // search on the IME "search" action or on an Enter key press
         if (actionId != 4 && (actionId != 0 || event.getAction() != 0 || event.getKeyCode() != 66)) {
            handled = false;
         } else {
            this.fragment.performSearch();
            handled = true;
         }

         return handled;
      // Any non-zero kind repeats the kind 0 test and search unchanged.
      default:
         if (actionId != 4 && (actionId != 0 || event.getAction() != 0 || event.getKeyCode() != 66)) {
            handled = false;
         } else {
            this.fragment.performSearch();
            handled = true;
         }

         return handled;
      }
   }
}
