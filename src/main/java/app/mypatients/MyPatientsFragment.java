/*
 * Shows the patients screen as a vertical RecyclerView of domain items grouped under text headers.
 * onCreateView builds the tabs, the list and a DiaryNoteListAdapter around displayItems.
 * updateDomainItems refills that list from the activity's domain module and notifies the adapter;
 * it runs on creation, on resume, on onClear and on refreshData. What is listed depends on
 * showAllPatients and the activity's patients mode, and in filtered mode the first tab shows the
 * patient count.
 */
package app.mypatients;

import app.backpress.InsetsListener;

import app.collections.ListViewsKt;

import app.vitalsigns.dataset.TabSelectionListener;


import app.access.PatientFilter;

import app.archive.Logger2;

import app.diary.adapter.DiaryNoteListAdapter;

import core.DomainItem;

import core.SimpleDomainItem;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity;

import java.util.ArrayList;

public class MyPatientsFragment extends PatientsBaseFragment {
   public static final int DEFAULT_MODE = 0;
   public RecyclerView recyclerView = null;
   public DiaryNoteListAdapter adapter = null;
   public LinearLayoutManager layoutManager = null;
   /**
    * First tab; in filtered mode its text shows the number of listed patients, headers excluded.
    */
   public TabLayout.Tab summaryView = null;
   public TabLayout tabLayout = null;
   /**
    * When true every group is listed; onResume sets it back to false.
    */
   public boolean showAllPatients = false;
   /**
    * The same list instance the adapter holds, so clearing and refilling it changes what the
    * adapter shows.
    */
   public ArrayList displayItems = null;

   @Override
   public final void setShowAllPatients(boolean showAll) {
      DiaryNoteListAdapter adapter = this.adapter;
      adapter.hidePatientInfo = showAll;
      adapter.notifyDataSetChanged();
   }

   @Override
   public final void onClear() {
      Logger2.verbose("e", "onMyBedsUpdated: error=null");
      updateDomainItems();
   }

   @Override
   public final void refreshData() {
      updateDomainItems();
   }

   @Override
   public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                            final Bundle savedInstanceState) {
      Logger2.debug("e", "onCreateView");
      super.onCreateView(inflater, container, savedInstanceState);
      View root = inflater.inflate(R.layout.activity_mypatients___main, container, false);

      // Layout references
      tabLayout = root.findViewById(R.id.activity_mypatients__main_tablayout);
      tabLayout.setOnTabSelectedListener(new TabSelectionListener(15, this));

      // Handle window insets for the bottom bar
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
         View bottomBar = root.findViewById(R.id.persistent_bottom_bar);
         if (bottomBar != null) {
            ViewCompat.setOnApplyWindowInsetsListener(bottomBar, new InsetsListener(1));
         }
      }
      summaryView = tabLayout.getTabAt(0);
      tabLayout.getTabAt(1);
      recyclerView = (RecyclerView) root.findViewById(R.id.mypatients__listview);
      // Created before the adapter so both share one list; updateDomainItems returns early while
      // it is still null.
      displayItems = new ArrayList();
      adapter = new DiaryNoteListAdapter(displayItems);
      layoutManager = new LinearLayoutManager(getActivity());
      layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
      // Auto-measure with a non-fixed size lets the list change height as rows are added or
      // removed.
      layoutManager.setAutoMeasureEnabled(true);
      recyclerView.setLayoutManager(layoutManager);
      ListViewsKt.setupListView(recyclerView);
      recyclerView.setHasFixedSize(false);
      recyclerView.setAdapter(adapter);
      // Without an attached activity, the title, anonymization flag and first fill are skipped
      // until onResume.
      if (activity != null) {
         activity.setActionBarTitle(getString(R.string.mypatients__title));
         adapter.hidePatientInfo = activity.anonymized;
         updateDomainItems();
      }
      return root;
   }

   @Override
   public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      // Added without an id, so onOptionsItemSelected recognizes it by its title text.
      MenuItem item = menu.add(getString(R.string.bedlist__select_patient));
      item.setIcon(R.drawable.ic_select_pt);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
   }

   @Override
   public final boolean onOptionsItemSelected(MenuItem item) {
      final String text = item.getTitle().toString();
      // Compares titles ignoring case; any other item goes to the base handling.
      if (text.equalsIgnoreCase(getString(R.string.bedlist__select_patient))) {
         if (activity != null) {
            activity.startPatientSearchFragment(MyPatientsActivity.defaultTab);
         }
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public final void onResume() {
      super.onResume();
      Logger2.verbose("e", "onResume");
      // Each resume returns to the filtered view and rereads the anonymization flag; activity is
      // used unchecked here, so it must be attached.
      showAllPatients = false;
      adapter.hidePatientInfo = activity.anonymized;
      updateDomainItems();
   }

   /**
    * Rebuilds displayItems from scratch: a header with my assigned patients, then either every
    * other group in show-all mode or the groups chosen by the patients mode. A group and its
    * header are added only if the group is non-empty. Returns early when the activity, list or
    * adapter is missing.
    */
   public final void updateDomainItems() {
      if (activity == null) {
         Logger2.warn("e", "updateDomainItems: WARN: activity is null. Cannot update.");
         return;
      }
      ArrayList arrDomainItems = activity.serviceHelper.getDomainModule().buildDomainItems(false);
      Logger2.verbose("e", String.format("updateDomainItems: showAllPatients: %s, MyPatientsMode: %s, arrDomainItems=%s", showAllPatients, (PatientFilter) activity.getMyPatientsMode().getTarget(), arrDomainItems));
      // Fetch patients to show for the current mode
      if (displayItems == null || adapter == null) {
         Logger2.warn("e", "updateDomainItems: WARN: patients or adapter is null");
         return;
      }
      // Cleared in place so the adapter keeps the same list instance.
      displayItems.clear();
      // The call with null is used only for its size, so a header appears only for a non-empty
      // group; the same filter then runs again with displayItems passed in.
      if (DomainItem.filterAssignedToMe(arrDomainItems, null).size() > 0) {
         displayItems.add(new SimpleDomainItem(getString(R.string.mypatients__tab_mypatients)));
         DomainItem.filterAssignedToMe(arrDomainItems,
               displayItems);
      }
      // Show-all order: mine, others, unassigned, disconnected.
      if (showAllPatients) {
         if (DomainItem.filterAssignedToOthers(arrDomainItems, null).size() > 0) {
            displayItems.add(new SimpleDomainItem(getString(R.string.mypatients__tab_others)));
            DomainItem.filterAssignedToOthers(arrDomainItems,
                  displayItems);
         }
         if (DomainItem.filterUnassigned(arrDomainItems, null).size() > 0) {
            displayItems.add(new SimpleDomainItem(getString(R.string.mypatients__tab_unassigned)));
            DomainItem.filterUnassigned(arrDomainItems,
                  displayItems);
         }
         if (DomainItem.filterDisconnected(arrDomainItems, null).size() > 0) {
            displayItems.add(new SimpleDomainItem(getString(R.string.mypatients__tab_disconnected)));
            DomainItem.filterDisconnected(arrDomainItems,
                  displayItems);
         }
         adapter.items = displayItems;

      } else {
         // Add further categories depending on the patients mode
         PatientFilter mode = (PatientFilter) activity.getMyPatientsMode().getTarget();
         // Mode ordinal 2 adds unassigned, 3 adds disconnected, 4 adds both in that order; any
         // other ordinal lists only my patients.
         switch (mode.ordinal()) {
            case 2:
               if (DomainItem.filterUnassigned(arrDomainItems, null).size() > 0) {
                  displayItems.add(new SimpleDomainItem(getString(R.string.mypatients__tab_unassigned)));
                  DomainItem.filterUnassigned(arrDomainItems,
                        displayItems);
               }
               break;

            case 3:
               if (DomainItem.filterDisconnected(arrDomainItems, null).size() > 0) {
                  displayItems.add(new SimpleDomainItem(getString(R.string.mypatients__tab_disconnected)));
                  DomainItem.filterDisconnected(arrDomainItems,
                        displayItems);
               }
               break;

            case 4:
               if (DomainItem.filterUnassigned(arrDomainItems, null).size() > 0) {
                  displayItems.add(new SimpleDomainItem(getString(R.string.mypatients__tab_unassigned)));
                  DomainItem.filterUnassigned(arrDomainItems,
                        displayItems);
               }
               if (DomainItem.filterDisconnected(arrDomainItems, null).size() > 0) {
                  displayItems.add(new SimpleDomainItem(getString(R.string.mypatients__tab_disconnected)));
                  DomainItem.filterDisconnected(arrDomainItems,
                        displayItems);
               }
               break;

            default:
               break;
         }
         adapter.items = displayItems;
         String format = getString(R.string.mypatients__tab_my_m_patients);
         int size = displayItems.size();
         // Section headers are not counted as patients
         int headers = 0;
         for (DomainItem item : (ArrayList<DomainItem>) adapter.items) {
            if (item instanceof SimpleDomainItem) {
               headers++;
            }
         }
         // The tab text changes only in this branch; in show-all mode the previous count stays.
         summaryView.setText(String.format(format, size - headers));
      }
      adapter.notifyDataSetChanged();
   }
}
