/*
 * Runs one of two deferred UI updates on a PatientSearchFragment. Kind 0 selects the search tab,
 * shows the search panel and hides the keyboard, and any other kind pushes the fragment's stored
 * domain results into its list adapter.
 */
package identity.ui;

import app.diary.adapter.DiaryNoteListAdapter;
import com.dorsaza.app.digistatmobile.BaseActivity;

public final class IdentityUpdateRunnable implements Runnable {
   public final int kind;
   public final PatientSearchFragment fragment;

   public IdentityUpdateRunnable(PatientSearchFragment fragment, int kind) {
      this.kind = kind;
      this.fragment = fragment;
   }

   @Override
   public final void run() {
      PatientSearchFragment target = this.fragment;
      switch(this.kind) {
      case 0:
         target.searchTab.select();
         target.showSearchPanel();
         BaseActivity activity = target.activity;
         if (activity != null) {
            activity.hideKeyboard();
            return;
         }
         break;
      default:
         DiaryNoteListAdapter adapter = target.domainAdapter;
         // The adapter's item list is replaced by the fragment's list, then notifyDataSetChanged
         // redraws every row.
         adapter.items = target.domainResults;
         adapter.notifyDataSetChanged();
      }

   }
}
