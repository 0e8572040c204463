/*
 * Shows an empty patients screen: it inflates the blank layout and clears the action bar title
 * when attached to an activity. From VANILLA_ICE_CREAM on, it gives the persistent bottom bar an
 * insets listener if the layout has one.
 */
package app.mypatients;

import app.backpress.InsetsListener;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import app.archive.Logger2;

import com.dorsaza.app.digistatmobile.R;

public class BlankListFragment extends PatientsBaseFragment {

   public static final int DEFAULT_MODE = 0;

   @Override
   public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                            final Bundle savedInstanceState) {
      Logger2.debug("d", "onCreateView");
      // The base result is ignored; the view returned is the one inflated below.
      super.onCreateView(inflater, container, savedInstanceState);
      View root = inflater.inflate(R.layout.activity_mypatients__blank, container, false);
      if (activity != null) {
         activity.setActionBarTitle("");
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
         View bottomBar = root.findViewById(R.id.persistent_bottom_bar);
         if (bottomBar != null) {
            ViewCompat.setOnApplyWindowInsetsListener(bottomBar, new InsetsListener(0));
         }
      }
      return root;
   }
}
