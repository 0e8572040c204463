/*
 * Supplies the pages of a ViewPager hosted by a ThirdPageSwipeable activity. The page count and
 * each page's kind come from ArrayUtils.copyOf(2), and a kind of 1 or 2 selects the title and the
 * layout to inflate. instantiateItem adds the inflated view to the container and returns that
 * view, which is why isViewFromObject compares by identity and destroyItem removes the object as a
 * view. For position 1 it also binds the toolbar, header, module list, buttons and navigation
 * drawer into fields of the activity.
 */
package app.backpress;

import app.collections.ViewUtils;
import app.clicks.ClickDispatcher;
import app.dispatch.CommandDispatcher;
import app.modules2.ModuleListAdapter;
import chart2.ArrayUtils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.navigation.NavigationView;
import com.dorsaza.app.digistatmobile.ThirdPageSwipeable;

public final class MainPagerAdapter extends PagerAdapter {
   public final ThirdPageSwipeable activity;
   /**
    * Used for string lookup and inflation; activity is the one that receives the position-1
    * wiring.
    */
   public final ThirdPageSwipeable context;

   public MainPagerAdapter(ThirdPageSwipeable activity, ThirdPageSwipeable context) {
      this.activity = activity;
      this.context = context;
   }

   @Override
   public final void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View)object);
   }

   @Override
   public final int getCount() {
      return ArrayUtils.copyOf(2).length;
   }

   @Override
   public final CharSequence getPageTitle(int position) {
      // Only kinds 1 and 2 are mapped to a title; no other kind has a title resource.
      int page = ArrayUtils.copyOf(2)[position];
      int titleRes;
      if (page != 1) {
         if (page != 2) {
            throw null;
         }

         titleRes = 2131952574;
      } else {
         titleRes = 2131952573;
      }

      return this.context.getString(titleRes);
   }

   @Override
   public final Object instantiateItem(ViewGroup container, int position) {
      int page = ArrayUtils.copyOf(2)[position];
      LayoutInflater inflater = LayoutInflater.from(this.context);
      int layoutRes;
      if (page != 1) {
         if (page != 2) {
            throw null;
         }

         layoutRes = 2131492917;
      } else {
         layoutRes = 2131493281;
      }

      // Inflated with attachToRoot false so that the view can be added explicitly below and
      // returned as the page key.
      ViewGroup view = (ViewGroup)inflater.inflate(layoutRes, container, false);
      // The wiring depends on the position, not on the kind. Instantiating position 1 again
      // rebinds all these activity fields to the new view.
      if (position == 1) {
         Toolbar toolbar = (Toolbar)view.findViewById(2131297910);
         ThirdPageSwipeable activity = this.activity;
         activity.setSupportActionBar(toolbar);
         activity.panelView = view.findViewById(2131298147);
         com.google.android.material.datepicker.PatientHeader headerHelper = new com.google.android.material.datepicker.PatientHeader(activity.panelView);
         activity.headerPanel = headerHelper;
         ClickDispatcher headerClickListener = new ClickDispatcher(2, activity);
         ImageView headerIcon = headerHelper.infoIcon;
         if (headerIcon != null) {
            headerIcon.setOnClickListener(headerClickListener);
         }

         activity.recyclerView = (RecyclerView)view.findViewById(2131297365);
         // The adapter is built from the activity's current modules and stored as navHelper before
         // the RecyclerView receives it; its context is set afterwards.
         ModuleListAdapter adapter = new ModuleListAdapter(activity.modules);
         activity.navHelper = adapter;
         adapter.compactLayout = true;
         adapter.listener = new CommandDispatcher(8, activity);
         activity.navHelper.context = activity;
         // Auto-measure together with setHasFixedSize(false) lets the list's size follow its
         // content rather than stay fixed.
         activity.layoutManager = new LinearLayoutManager(activity);
         activity.layoutManager.setOrientation(1);
         activity.layoutManager.setAutoMeasureEnabled(true);
         activity.recyclerView.setLayoutManager(activity.layoutManager);
         ViewUtils.setupRecyclerView(activity.recyclerView);
         activity.recyclerView.setHasFixedSize(false);
         activity.recyclerView.setAdapter(activity.navHelper);
         ((ImageView)view.findViewById(2131297030)).setOnClickListener(new ThirdPageActionListener(this, 0));
         activity.placeholderView = view.findViewById(2131297142);
         activity.placeholderView.setVisibility(8);
         View placeholder = activity.placeholderView;
         if (placeholder != null) {
            placeholder.setOnClickListener(new ThirdPageActionListener(this, 1));
         }

         activity.indicatorImage = (ImageView)view.findViewById(2131297029);
         activity.indicatorImage.setVisibility(8);
         activity.indicatorImage.setOnClickListener(new ThirdPageActionListener(this, 2));
         // Only these two buttons and the header icon are null-checked; the other ids are used
         // directly and must exist in the inflated layout.
         View button = view.findViewById(2131297170);
         if (button != null) {
            button.setOnClickListener(new ThirdPageActionListener(this, 3));
         }

         button = view.findViewById(2131297171);
         if (button != null) {
            button.setOnClickListener(new ThirdPageActionListener(this, 4));
         }

         activity.titleView = (TextView)view.findViewById(2131298014);
         ((ImageView)view.findViewById(2131297026)).setOnClickListener(new ThirdPageActionListener(this, 5));
         activity.drawerLayout = (DrawerLayout)view.findViewById(2131296845);
         activity.drawerLayout.setScrimColor(activity.getResources().getColor(2131100077));
         activity.navigationView = (NavigationView)view.findViewById(2131297432);
         activity.navigationView.setNavigationItemSelectedListener(activity);
         TextView headerText = (TextView)activity.navigationView.getHeaderView(0).findViewById(2131297892);
         headerText.setText(activity.getString(2131951686));
         headerText.setOnClickListener(new SwitchClickListener(3, this, headerText));
         activity.anchorView = view.findViewById(2131296464);
      }

      // Added only here, once per instantiation, and removed again in destroyItem.
      container.addView(view);
      return view;
   }

   @Override
   public final boolean isViewFromObject(View view, Object object) {
      boolean same;
      if (view == object) {
         same = true;
      } else {
         same = false;
      }

      return same;
   }
}
