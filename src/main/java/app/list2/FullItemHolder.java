/*
 * View holder for the full dataset rows, view types 1, 2 and 4 in DatasetAdapter. The header,
 * footer and icon all open history, the body adds, and the icon is hidden when there is no
 * history.
 */
package app.list2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsaza.app.digistatmobile.R;

public final class FullItemHolder extends BaseItemHolder {
        public final View headerView;
        public final View bodyView;
        public final View footerView;
        public final ImageView iconView;
        public final TextView titleView;
        public final TextView subtitleView;

        public FullItemHolder(View itemView) {
            super(itemView);
            headerView = itemView.findViewById(R.id.ll_data);
            bodyView = itemView.findViewById(R.id.rv_pagingLayout);
            footerView = itemView.findViewById(R.id.treating_providers);
            // looked up but not kept
            itemView.findViewById(R.id.gallery_icon);
            // The icon field comes from R.id.gallery, the same id the compact holder looks up
            // without keeping.
            iconView = itemView.findViewById(R.id.gallery);
            titleView = itemView.findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.subtitle);
        }
    }
