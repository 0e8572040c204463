/*
 * View holder for the compact dataset rows, view types 0, 3 and 5 in DatasetAdapter. It holds the
 * title, the subtitle and the two clickable areas that the adapter fills.
 */
package app.list2;

import android.view.View;
import android.widget.TextView;

import com.dorsaza.app.digistatmobile.R;

public final class CompactItemHolder extends BaseItemHolder {
        public final View bodyView;
        public final View footerView;
        public final TextView titleView;
        public final TextView subtitleView;
        public CompactItemHolder(View itemView) {
            super(itemView);
            // Each id must exist in the compact layouts, because DatasetAdapter calls methods on
            // these fields without null checks.
            bodyView = itemView.findViewById(R.id.rv_pagingLayout);
            footerView = itemView.findViewById(R.id.treating_providers);
            titleView = itemView.findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.subtitle);
            // looked up but not kept
            itemView.findViewById(R.id.gallery);
        }
    }
