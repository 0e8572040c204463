/*
 * Shows every domain item in a flat vertical RecyclerView, with no headers or grouping.
 * onCreateView builds the adapter around the items list and fills it from the activity's domain
 * module. refreshData refills the list the same way through replaceItems, which copies into the
 * list the adapter already holds and then notifies it.
 */
package app.mypatients;

import app.collections.ListViewsKt;

import app.backpress.GridItemClickListener;

import app.diary.adapter.DiaryNoteListAdapter;

import app.archive.Logger2;

import core.DomainItem;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;

import java.util.ArrayList;

public class PatientListFragment extends PatientsBaseFragment {
   public static final int DEFAULT_MODE = 0;
   public RecyclerView recyclerView = null;
   public DiaryNoteListAdapter adapter = null;
   public LinearLayoutManager layoutManager = null;
   public ArrayList items = null;

   @Override
   public final void setShowAllPatients(boolean showAll) {
      DiaryNoteListAdapter adapter = this.adapter;
      adapter.hidePatientInfo = showAll;
      adapter.notifyDataSetChanged();
   }

   @Override
   public final void refreshData() {
      // Uses activity without a null check, so it must only be called while attached.
      replaceItems(activity.serviceHelper.getDomainModule().buildDomainItems(false));
   }

   @Override
   public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                            final Bundle savedInstanceState) {
      Logger2.debug("a", "onCreateView");
      super.onCreateView(inflater, container, savedInstanceState);
      View root = inflater.inflate(R.layout.activity_mypatients__list, container, false);

      // Handle window insets for the bottom bar
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
         View bottomBar = root.findViewById(R.id.persistent_bottom_bar);
         if (bottomBar != null) {
            ViewCompat.setOnApplyWindowInsetsListener(bottomBar, new GridItemClickListener(29));
         }
      }
      recyclerView = root.findViewById(R.id.mypatients__listview);
      items = new ArrayList();
      adapter = new DiaryNoteListAdapter(items);
      layoutManager = new LinearLayoutManager(getActivity());
      layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
      layoutManager.setAutoMeasureEnabled(true);
      recyclerView.setLayoutManager(layoutManager);
      ListViewsKt.setupListView(recyclerView);
      recyclerView.setHasFixedSize(false);
      recyclerView.setAdapter(adapter);
      // The title, anonymization flag and first fill need the activity and are skipped without
      // one.
      if (activity != null) {
         activity.setActionBarTitle(getString(R.string.mypatients__patient_list));
         adapter.hidePatientInfo = activity.anonymized;
         replaceItems(activity.serviceHelper.getDomainModule().buildDomainItems(false));
      }
      return root;
   }

   /**
    * Copies newItems in order over the old contents of the adapter's own list, so the adapter
    * needs no new reference. Before onCreateView creates the list and adapter, it returns without
    * changes. Each element is read as a DomainItem.
    */
   public final void replaceItems(ArrayList newItems) {
      if (items == null || adapter == null) {
         return;
      }
      items.clear();
      for (final DomainItem item: (ArrayList<DomainItem>) newItems) {
         items.add(item);
      }
      adapter.notifyDataSetChanged();
   }
}
